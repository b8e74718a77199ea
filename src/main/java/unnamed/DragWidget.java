/*
 * Carries an element being dragged across the desktop. onDrop adopts the element only while this
 * widget has no parent, remembering the element's former parent and centering the owner's base
 * layer on the drop point; adding that child attaches this widget to the desktop's root container.
 * Pointer events keep the base layer centered under the pointer, and removing the child clears the
 * saved parent and disposes the widget. Public addChild ignores its argument, so children arrive
 * only through onDrop.
 */
package unnamed;

final class DragWidget extends Element {
    private Element sourceParent;
    private final Desktop owner;

    private DragWidget(Desktop owner, byte unused) {
        this.owner = owner;
    }

    public final ItemInfo getItemInfo() {
        return Desktop.getBaseLayer(this.owner);
    }

    protected final void onDrop(Element element, int x, int y) {
        if (this.parent == null) {
            // Center the dragged element on the drop point
            Desktop.getBaseLayer(this.owner).x = x - element.getWidth() / 2;
            Desktop.getBaseLayer(this.owner).y = y - element.getHeight() / 2;
            this.sourceParent = element.parent;
            super.addChild(element);
        }

    }

    public final Element addChild(Element element) {
        return this;
    }

    public final Element getSourceParent() {
        return this.sourceParent;
    }

    public final boolean handlePointer(byte action, int x, int y) {
        Desktop.getBaseLayer(this.owner).x = x - this.getWidth() / 2;
        Desktop.getBaseLayer(this.owner).y = y - this.getHeight() / 2;
        this.invalidate();
        return true;
    }

    protected final void onChildAdded(Element child) {
        Desktop.getRootContainer(this.owner).addChild(this);
    }

    protected final void onChildRemoved(Element child) {
        this.sourceParent = null;
        this.dispose();
    }

    DragWidget(Desktop owner) {
        this(owner, (byte) 0);
    }
}
