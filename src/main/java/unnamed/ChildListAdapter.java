/*
 * Child container of a Desktop that lays its children out as a stack and keeps the desktop's panel
 * stack in step with them. Each added child that has a focus navigator is pushed onto the desktop,
 * and removing it removes that navigator again.
 */
package unnamed;

final class ChildListAdapter extends Element {
    private final Desktop desktop;

    ChildListAdapter(Desktop desktop) {
        this.desktop = desktop;
        this.parent = desktop;
    }

    public final ItemEventListener getLayout() {
        return StackLayout.INSTANCE;
    }

    public final Desktop getItems() {
        return desktop;
    }

    /**
     * Children without a focus navigator are not registered with the desktop.
     */
    protected final void onChildAdded(Element child) {
        FocusNavigator navigator = child.getFocusNavigator();
        if (navigator != null) {
            desktop.pushPanel(navigator);
        }
    }

    protected final void onChildRemoved(Element child) {
        FocusNavigator navigator = child.getFocusNavigator();
        if (navigator != null) {
            desktop.removePanel(navigator);
        }
    }
}
