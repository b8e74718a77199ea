package unnamed;

/**
 * A menu item that owns at most one popup, created the first time a "menupopup" child is looked
 * up.
 */
public class Element extends MenuItem {
    protected PopupMenu menuPopup;

    public Element() {
        this("menu");
    }

    public Element(String type) {
        super(type);
    }

    /**
     * The popup is created lazily and reused, so repeated lookups return the same instance.
     */
    public final Widget findChild(String type) {
        if ("menupopup".equals(type)) {
            if (menuPopup == null) {
                menuPopup = new PopupMenu(this);
            }
            return menuPopup;
        }
        return super.findChild(type);
    }

    // Nesting level of this menu inside other menus' popups
    private int getDepth() {
        if (activeChild instanceof PopupMenu) {
            return (((PopupMenu) activeChild).getOwner().getDepth() + 1);
        }
        return 0;
    }

    public final Widget findItem(String itemName) {
        Widget item = super.findItem(itemName);
        if (item == null && menuPopup != null) {
            return menuPopup.findItem(itemName);
        }
        return item;
    }

    public final void applyState(Navigable navigable, boolean reset) {
        super.applyState(navigable, reset);
        if (menuPopup != null) {
            menuPopup.applyState(navigable, reset);
        }
    }

    public void showPopup() {
        showAt(getX() + getWidth(), getY() + getHeight());
    }

    public final void showAt(int x, int y) {
        // Only a menu at depth 0 calls registerMenuPopup; menus nested in another popup skip it.
        if (getDepth() == 0) {
            registerMenuPopup();
        }
        if (menuPopup != null) {
            menuPopup.showAt(getDesktop(), x, y);
        }
    }

    public final void hidePopup() {
        if (menuPopup != null) {
            menuPopup.hide();
        }
    }

    public void hideMenu() {
        // Walks up through the owners of enclosing popups so the outermost menu closes. The
        // recursion stops at a menu whose activeChild is not a PopupMenu.
        if (activeChild != null && activeChild instanceof PopupMenu) {
            ((PopupMenu) activeChild).getOwner().hideMenu();
        } else {
            hidePopup();
        }
    }

    protected static void registerMenuPopup() {
        org.kalmeo.kuix.core.f.a_3().a_2().a_28("menupopup");
    }

    public final void onHide() {
        super.onHide();
        hidePopup();
        if (menuPopup != null) {
            menuPopup.onHide();
        }
    }

    public final void dispose2() {
        super.dispose2();
        if (menuPopup != null) {
            menuPopup.dispose2();
            // Clearing the field lets a later findChild("menupopup") build a fresh popup.
            menuPopup = null;
        }
    }

    public boolean fireAction() {
        // With a popup the action is always consumed, but the popup is shown only while its
        // activeChild is null.
        if (menuPopup != null) {
            if (menuPopup.activeChild == null) {
                showPopup();
            }
            return true;
        }
        return super.fireAction();
    }
}
