package unnamed;

/**
 * Placement of a box inside the room it is given, kept as bit flags in value. A side bit pulls
 * the box to that side; no bit on an axis centres it on that axis, so CENTER has no bits. FILL
 * stretches the box and carries the TOP and LEFT bits, so code that only reads the sides puts a
 * filled box at the top left.
 */
public final class Alignment {

    private static final int TOP_BIT = 1;
    private static final int BOTTOM_BIT = 2;
    private static final int LEFT_BIT = 4;
    private static final int RIGHT_BIT = 8;
    private static final int FILL_BIT = 16;

    public static final Alignment TOP = new Alignment(TOP_BIT);
    public static final Alignment BOTTOM = new Alignment(BOTTOM_BIT);
    public static final Alignment LEFT = new Alignment(LEFT_BIT);
    public static final Alignment RIGHT = new Alignment(RIGHT_BIT);
    public static final Alignment CENTER = new Alignment(0);
    public static final Alignment FILL = new Alignment(FILL_BIT | TOP_BIT | LEFT_BIT);
    public static final Alignment TOP_LEFT = new Alignment(TOP_BIT | LEFT_BIT);
    public static final Alignment BOTTOM_LEFT = new Alignment(BOTTOM_BIT | LEFT_BIT);
    public static final Alignment DEFAULT = TOP_LEFT;

    public int value;

    public Alignment(int value) {
        this.value = value;
    }

    /**
     * The bits of both; a null side gives the other one unchanged.
     */
    public static Alignment combine(Alignment a, Alignment b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return new Alignment(a.value | b.value);
    }

    public boolean isTop() {
        return (value & TOP_BIT) != 0;
    }

    public boolean isBottom() {
        return (value & BOTTOM_BIT) != 0;
    }

    public boolean isLeft() {
        return (value & LEFT_BIT) != 0;
    }

    public boolean isRight() {
        return (value & RIGHT_BIT) != 0;
    }

    public boolean isFill() {
        return (value & FILL_BIT) != 0;
    }

    public boolean isCenterHorizontal() {
        return (value & (LEFT_BIT | RIGHT_BIT)) == 0;
    }

    public boolean isCenterVertical() {
        return (value & (TOP_BIT | BOTTOM_BIT)) == 0;
    }

    public boolean isCenter() {
        return isCenterHorizontal() && isCenterVertical();
    }

    /**
     * Offset of a box of the given width inside the available width: 0 on the left, the whole
     * difference on the right, half of it when centred. For example, 60 in 200 centred gives 70.
     */
    public int horizontalOffset(int available, int size) {
        if (isRight() && !isLeft()) {
            return available - size;
        }
        if (isCenterHorizontal()) {
            return (available - size) / 2;
        }
        return 0;
    }

    /**
     * The vertical counterpart of horizontalOffset.
     */
    public int verticalOffset(int available, int size) {
        if (isBottom() && !isTop()) {
            return available - size;
        }
        if (isCenterVertical()) {
            return (available - size) / 2;
        }
        return 0;
    }
}
