/*
 * Mutable rectangle with an optional owning Element and a next link, so boxes can be chained;
 * getPreferredSize uses one to report a size.
 */
package unnamed;

public final class LayoutBox {

    public int x;
    public int y;
    public int width;
    public int height;
    public Element component;
    public LayoutBox next;

    public LayoutBox() {}

    public LayoutBox(final Element component) {

        this.component = component;
    }

    public LayoutBox(final Element component, final int x,
            final int y, final int width, final int height) {

        this(component);
        this.setBounds(x, y, width, height);
    }

    public final boolean isEmpty() {

        // A box with either dimension zero is empty; negative sizes are not.
        return width == 0 || height == 0;
    }

    public final void setBounds(final int x, final int y, final int width,
            final int height) {

        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

}
