package unnamed;

/**
 * Focus navigator of a menu popup. The popup is modal: every key counts as handled. Right opens
 * the popup of a focused sub menu, left closes a nested popup, and the soft keys act through the
 * screen's menu items (which select the focused item or close the menu).
 */
final class MenuContainer extends FocusNavigator {

    private final PopupMenu menu;
    private final MenuButton owner;

    MenuContainer(PopupMenu menu, Element root, boolean wrap, MenuButton owner) {
        super(root, wrap);
        this.menu = menu;
        this.owner = owner;
    }

    /**
     * The menu whose popup this is.
     */
    MenuButton getOwner() {
        return owner;
    }

    public final boolean handleKey(byte type, int key) {
        if (type == 10 || type == 12) {
            if (key == 8 && focused instanceof MenuButton) {
                ((MenuButton) focused).showPopup();
                return true;
            }
            if (key == 4 && owner.parent instanceof PopupMenu) {
                owner.hidePopup();
                return true;
            }
        }
        if (super.handleKey(type, key)) {
            return true;
        }
        if (type == 10 && (key == 32 || key == 64)) {
            Desktop desktop = menu.getDesktop();
            MenuItem item = null;
            if (desktop != null && desktop.getCurrentScreen() != null) {
                item = desktop.getCurrentScreen().findMenuItem(key);
            }
            if (item != null) {
                item.fireAction();
            } else {
                owner.hideMenu();
            }
        }
        return true;
    }
}
