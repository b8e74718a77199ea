package unnamed;

import org.kalmeo.kuix.core.f;

/**
 * A screen: a title bar on top, the content in the middle and a bottom bar with the two soft-key
 * menus. With bars on top they lie over the content instead of taking room from it. Children
 * added to a screen go into its content.
 */
public class XmlScreen extends Element {

    /**
     * Bars over the content ("barsontop").
     */
    public boolean barsOnTop = false;
    /**
     * Clean the screen up when it is taken off the desktop ("cleanupwhenremoved").
     */
    public boolean cleanupWhenRemoved = false;

    private final Element content;
    private StyledLabel topBar;
    private TextSlider titleText;
    private StyledLabel bottomBar;
    private ToggleItem firstToggle;
    private ToggleItem secondToggle;
    private final FocusNavigator navigator;
    private Drawable transition;

    public XmlScreen() {
        this("screen");
    }

    public XmlScreen(String tag) {
        super(tag);
        content = new Content(this);
        super.addChild(content);
        navigator = new BoardMoveHandler(this, this, false);
    }

    public boolean setAttribute(String name, String value) {
        if ("title".equals(name)) {
            setTitle(value);
            return true;
        }
        if ("barsontop".equals(name)) {
            barsOnTop = Edge.parseBoolean(value);
            invalidate();
            return true;
        }
        if ("cleanupwhenremoved".equals(name)) {
            cleanupWhenRemoved = Edge.parseBoolean(value);
            return true;
        }
        if ("focusloop".equals(name)) {
            navigator.setWrapFocus(Edge.parseBoolean(value));
            return true;
        }
        return super.setAttribute(name, value);
    }

    /**
     * A Drawable given as "transition" is played when this screen replaces another one.
     */
    public boolean setAttribute(String name, Object value) {
        if ("transition".equals(name)) {
            transition = value instanceof Drawable ? (Drawable) value : null;
            return true;
        }
        return super.setAttribute(name, value);
    }

    public boolean supportsAttribute(String name) {
        if ("transition".equals(name)) {
            return true;
        }
        return super.supportsAttribute(name);
    }

    public Element getInternalChild(String tag) {
        if ("screentopbar".equals(tag)) {
            return getTopBar();
        }
        if ("screenbottombar".equals(tag)) {
            return getBottomBar();
        }
        if ("screenfirstmenu".equals(tag)) {
            return getFirstMenu();
        }
        if ("screensecondmenu".equals(tag)) {
            return getSecondMenu();
        }
        return super.getInternalChild(tag);
    }

    private StyledLabel getTopBar() {
        if (topBar == null) {
            topBar = new StyledLabel(this, "screentopbar", true);
            super.addChild(topBar);
        }
        return topBar;
    }

    private StyledLabel getBottomBar() {
        if (bottomBar == null) {
            bottomBar = new StyledLabel(this, "screenbottombar", false);
            super.addChild(bottomBar);
        }
        return bottomBar;
    }

    private ToggleItem getFirstMenu() {
        if (firstToggle == null) {
            firstToggle = new ToggleItem(this, "screenfirstmenu", true, true);
            getBottomBar().addChild(firstToggle);
        }
        return firstToggle;
    }

    private ToggleItem getSecondMenu() {
        if (secondToggle == null) {
            secondToggle = new ToggleItem(this, "screensecondmenu", false, false);
            getBottomBar().addChild(secondToggle);
        }
        return secondToggle;
    }

    /**
     * Makes this screen the desktop's current screen.
     */
    public void show() {
        f.a_3().a_2().setCurrentScreen(this);
    }

    /**
     * The title goes into a text at the start of the top bar. null clears it.
     */
    public void setTitle(String title) {
        if (titleText == null) {
            if (title == null) {
                return;
            }
            titleText = new TextSlider();
            getTopBar().insertChild(titleText, null, false);
        }
        titleText.setText(title);
    }

    public Element addChild(Element child) {
        content.addChild(child);
        return this;
    }

    public Element getContentElement() {
        return content;
    }

    /**
     * The transition to play when this screen is shown, or null.
     */
    public Drawable getTransition() {
        return transition;
    }

    public boolean hasBarsOnTop() {
        return barsOnTop;
    }

    public ItemEventListener getLayout() {
        return barsOnTop ? StackLayout.INSTANCE : LayoutManagerImpl.INSTANCE;
    }

    public FocusNavigator getOwnFocusNavigator() {
        return navigator;
    }

    /**
     * The soft-key menu of a key: the first menu sits on key 32 when f.a_6 is set and on key 64
     * otherwise, the second menu on the other key. null when that menu is absent or hidden.
     */
    public MenuItem findMenuItem(int key) {
        ToggleItem item;
        if (f.a_6 && key == 32 || !f.a_6 && key == 64) {
            item = firstToggle;
        } else if (key == 32 || key == 64) {
            item = secondToggle;
        } else {
            return null;
        }
        return item != null && item.isVisible() ? item : null;
    }

    /**
     * Called when a menu closes: both soft-key menus show again.
     */
    public void showMenus() {
        if (firstToggle != null) {
            ToggleItem.setShownByScreen(firstToggle, true);
        }
        if (secondToggle != null) {
            ToggleItem.setShownByScreen(secondToggle, true);
        }
    }

    /**
     * A soft-key menu was fired. While a menu popup is open, the screen's forward menu selects
     * the focused entry and the other one closes the popup. With no popup open, the cancel hook
     * decides; false lets the menu run its own action.
     */
    public boolean toggle(ToggleItem item, boolean forward, boolean own) {
        Desktop desktop = getDesktop();
        FocusNavigator top = desktop != null ? desktop.getTopPanel() : null;
        if (top instanceof MenuContainer) {
            if (own && forward) {
                Element focused = top.getFocused();
                if (focused instanceof MenuItem) {
                    ((MenuItem) focused).fireAction();
                }
            } else {
                ((MenuContainer) top).getOwner().hideMenu();
            }
            return true;
        }
        return onCancel(item, forward, forward);
    }

    /**
     * Hook for a soft-key menu fired with no popup open; true when the screen handled it.
     */
    protected boolean onCancel(MenuButton source, boolean capture, boolean bubble) {
        return false;
    }

    protected void onRemoved(Element parent) {
        if (cleanupWhenRemoved) {
            cleanUp();
        }
    }

    static ToggleItem getFirstToggle(XmlScreen screen) {
        return screen.firstToggle;
    }

    static ToggleItem getSecondToggle(XmlScreen screen) {
        return screen.secondToggle;
    }

    /**
     * The middle part. With bars on top it fills the whole screen under the bars.
     */
    private static final class Content extends Element {
        private static final ItemEventListener CONTENT_LAYOUT = new LinearLayout(false, Alignment.FILL);
        private final XmlScreen screen;

        Content(XmlScreen screen) {
            super("screencontent");
            this.screen = screen;
        }

        public ItemInfo getItemInfo() {
            return screen.barsOnTop ? ViewLocation.DEFAULT : super.getItemInfo();
        }

        protected Object getDefaultValue(String name) {
            if ("layout".equals(name)) {
                return CONTENT_LAYOUT;
            }
            return super.getDefaultValue(name);
        }
    }
}
