package unnamed;

public final class ViewLocation implements ItemInfo {

    public static final ViewLocation DEFAULT;

    public Alignment value;
    public int x;
    public int y;
    public int width;
    public int index;

    public ViewLocation(Alignment value) {
        this(value, -1, -1);
    }

    public ViewLocation(Alignment value, int x, int y) {
        this.value = value;
        this.x = x;
        this.y = y;
    }

    static {
        DEFAULT = new ViewLocation(Alignment.DEFAULT, MathUtil.ONE, MathUtil.ONE);
    }
}
