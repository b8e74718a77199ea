/*
 * Focus navigator for a PopupBox: the superclass handles each key first, and only if it declines
 * do event types 10 and 12 with key codes 32 or 64 fire the menu item that the screen maps to that
 * key.
 */
package unnamed;

final class ScreenKeyHandler extends FocusNavigator
{
    private final PopupBox screen;
    
    ScreenKeyHandler(final PopupBox screen, final Element element, final boolean b) {
        // The boolean argument is ignored; false is always passed on.
        super(element, false);
        this.screen = screen;
    }
    
    public final boolean handleKey(final byte type, final int key) {
        if (!super.handleKey(type, key)) {
            switch (type) {
                case 10:
                case 12: {
                    if (key == 32 || key == 64) {
                        final MenuItem menuItemForKey;
                        if ((menuItemForKey = this.screen.getMenuItemForKey(key)) != null) {
                            menuItemForKey.fireAction();
                        }
                        // The key counts as handled even when no menu item is mapped to it.
                        return true;
                    }
                    break;
                }
            }
        }
        // Every key is reported as handled, whether or not anything acted on it.
        return true;
    }
}
