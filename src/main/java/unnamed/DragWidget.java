package unnamed;

/**
 * Floating element that follows the pointer. It moves the owner's base layer so the dragged
 * element stays centered under the pointer.
 */
final class DragWidget extends Element {
    private Element child;
    private final Desktop owner;

    private DragWidget(Desktop owner, byte unused) {
        this.owner = owner;
    }

    public final ItemInfo getLayout() {
        return Desktop.getBaseLayer(this.owner);
    }

    protected final void onDrop(Element element, int x, int y) {
        if (this.getParent() == null) {
            // Center the dragged element on the drop point
            Desktop.getBaseLayer(this.owner).x = x - element.getWidth() / 2;
            Desktop.getBaseLayer(this.owner).y = y - element.getHeight() / 2;
            this.child = element.parent;
            super.attachTo(element);
        }

    }

    /**
     * A no-op, so the only attach is the one onDrop makes through super.
     */
    public final Element attachTo(Element element) {
        return this;
    }

    public final Element getChild() {
        return this.child;
    }

    public final boolean onPointerDragged(byte action, int x, int y) {
        Desktop.getBaseLayer(this.owner).x = x - this.getWidth() / 2;
        Desktop.getBaseLayer(this.owner).y = y - this.getHeight() / 2;
        this.invalidate();
        return true;
    }

    protected final void onAttached(Element parent) {
        Desktop.getRootContainer(this.owner).attachTo(this);
    }

    /**
     * Detaching also disposes the widget, so it cannot be reused afterwards.
     */
    protected final void onDetached(Element parent) {
        this.child = null;
        this.dispose();
    }

    DragWidget(Desktop owner) {
        this(owner, (byte) 0);
    }
}
