package unnamed;

/**
 * A menu item that owns at most one popup, created the first time a "menupopup" child is looked
 * up.
 */
public class MenuButton extends MenuItem {
    protected PopupMenu menuPopup;

    public MenuButton() {
        this("menu");
    }

    public MenuButton(String type) {
        super(type);
    }

    /**
     * The popup is created lazily and reused, so repeated lookups return the same instance.
     */
    public final Element getInternalChild(String type) {
        if ("menupopup".equals(type)) {
            if (menuPopup == null) {
                menuPopup = new PopupMenu(this);
            }
            return menuPopup;
        }
        return super.getInternalChild(type);
    }

    // Nesting level of this menu inside other menus' popups
    private int getDepth() {
        if (parent instanceof PopupMenu) {
            return (((PopupMenu) parent).getOwner().getDepth() + 1);
        }
        return 0;
    }

    public final Element findComponent(String itemName) {
        Element item = super.findComponent(itemName);
        if (item == null && menuPopup != null) {
            return menuPopup.findComponent(itemName);
        }
        return item;
    }

    public final void collectFocusables(FocusNavigator navigable, boolean reset) {
        super.collectFocusables(navigable, reset);
        if (menuPopup != null) {
            menuPopup.collectFocusables(navigable, reset);
        }
    }

    public void showPopup() {
        showAt(getX() + getWidth(), getY() + getHeight());
    }

    public final void showAt(int x, int y) {
        // Only a menu at depth 0 calls closeMenuPopups; menus nested in another popup skip it.
        if (getDepth() == 0) {
            closeMenuPopups();
        }
        if (menuPopup != null) {
            menuPopup.showAt(getDesktop(), x, y);
        }
    }

    public final void hidePopup() {
        if (menuPopup != null) {
            menuPopup.hidePopup();
        }
    }

    public void hideMenu() {
        // Walks up through the owners of enclosing popups so the outermost menu closes. The
        // recursion stops at a menu whose parent is not a PopupMenu.
        if (parent != null && parent instanceof PopupMenu) {
            ((PopupMenu) parent).getOwner().hideMenu();
        } else {
            hidePopup();
        }
    }

    protected static void closeMenuPopups() {
        org.kalmeo.kuix.core.f.a_3().a_2().removeByName("menupopup");
    }

    public final void cleanUp() {
        super.cleanUp();
        hidePopup();
        if (menuPopup != null) {
            menuPopup.cleanUp();
        }
    }

    public final void dispose() {
        super.dispose();
        if (menuPopup != null) {
            menuPopup.dispose();
            // Clearing the field lets a later getInternalChild("menupopup") build a fresh popup.
            menuPopup = null;
        }
    }

    public boolean fireAction() {
        // With a popup the action is always consumed, but the popup is shown only while its
        // parent is null.
        if (menuPopup != null) {
            if (menuPopup.parent == null) {
                showPopup();
            }
            return true;
        }
        return super.fireAction();
    }
}
