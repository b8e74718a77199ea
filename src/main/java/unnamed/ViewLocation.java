/*
 * Placement record that holds an alignment, a width and a height, plus public x and y that start
 * at 0. The one-argument constructor sets width and height to -1.
 */
package unnamed;

public final class ViewLocation implements ItemInfo {

    public static final ViewLocation DEFAULT;

    public Alignment alignment;
    public int width;
    public int height;
    public int y;
    public int x;

    public ViewLocation(Alignment alignment) {
        this(alignment, -1, -1);
    }

    public ViewLocation(Alignment alignment, int width, int height) {
        this.alignment = alignment;
        this.width = width;
        this.height = height;
    }

    static {
        DEFAULT = new ViewLocation(Alignment.DEFAULT, MathUtil.ONE, MathUtil.ONE);
    }
}
