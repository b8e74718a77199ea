/*
 * A popup widget that puts caller content inside a fixed inner tree and can grow a bottom bar with
 * two soft-key menu items. The constructor builds contentBox holding menuBox, and addChild and
 * setContent both write into menuBox, so callers never place children beside the popup's own
 * parts. The bottom bar and both menu items are created only when first asked for, by getter or by
 * pseudo-element name. Margins, borders, padding, alignment, spacing and the item info are fixed
 * constants instead of styled values. Being added queues a TimeoutAction once a close delay is
 * set, and being removed may run cleanUp and always clears focus.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class PopupBox extends ActionWidget {

    /**
     * Shared by every popup and handed out as the default "layout-data", so a popup sits in the
     * centre unless a style overrides it.
     */
    private static final ItemInfo layoutData = new ViewLocation(Alignment.CENTER);
    
    /**
     * The value -1 means no auto-close. onAdded tests for -1 exactly, so any other value,
     * including 0 or a negative number, still queues the timeout.
     */
    private int closeDelay = -1;
    
    private final FocusNavigator focusLoop;

    private final Element contentBox;
    private final Element menuBox;
    
    private Element bottomBar;
    
    private boolean cleanupWhenRemoved = false;
    
    /**
     * Read by getLayout on each layout pass. The "barsontop" attribute also calls invalidate, but
     * assigning this public field directly does not.
     */
    public boolean barsOnTop = false; 
    
    private ScreenMenuItem firstMenuItem;
    private ScreenMenuItem secondMenuItem;
    
    public PopupBox() {
        this("popupbox");
    }
    
    private PopupBox(String id) {
        super(id);
        
        // super.addChild is needed here because this class's addChild forwards to menuBox, which
        // is still null at this point and would throw a NullPointerException.
        contentBox = new FooterWidget(this);
        
        super.addChild(contentBox);
        
        menuBox = new ProxyWidget(this);
        contentBox.addChild(menuBox);
        
        // The navigator is owned by the popup and given out by getOwnFocusNavigator; layoutContent
        // and onRemoved reset and clear it.
        focusLoop = new ScreenKeyHandler(this, this, false);
    }
    
    /**
     * Each of the three names builds its part on first use, so styling a pseudo-element is enough
     * to create the bar or a menu item. Any other name goes to the superclass.
     */
    public final Element getInternalChild(String pseudoElement) {
        if ("popupboxbottombar".equals(pseudoElement)) {
            return getBottomBar();
        }
        if ("popupboxfirstmenuitem".equals(pseudoElement)) {
            return getFirstMenuItem();
        }
        if ("popupboxsecondmenuitem".equals(pseudoElement)) {
            return getSecondMenuItem();
        }

        return super.getInternalChild(pseudoElement);
    }
    
    /**
     * Each recognised attribute returns true to mark it handled; unknown names fall through to the
     * superclass.
     */
    public final boolean setAttribute(String attribute, String value) {
        
        if ("focusloop".equals(attribute)) {
            focusLoop.setWrapFocus(Edge.parseBoolean(value));

            return true;
        }
        if ("cleanupwhenremoved".equals(attribute)) {
            setCleanupWhenRemoved(Edge.parseBoolean(value));
            
            return true;
        }
        if ("barsontop".equals(attribute)) {
            barsOnTop = Edge.parseBoolean(value);
            
            invalidate();
            
            return true;
        }
        
        return super.setAttribute(attribute, value);
    }
    
    public final void setCleanupWhenRemoved(boolean cleanupWhenRemoved) {
        this.cleanupWhenRemoved = cleanupWhenRemoved;
    }
    
    /**
     * Added with super.addChild so the bar sits beside contentBox rather than inside menuBox.
     */
    private Element getBottomBar() {
        if (bottomBar == null) {
            bottomBar = new ScreenBottomBar(this, "popupboxbottombar");
            super.addChild(bottomBar);
        }
        return bottomBar;
    }
    
    public final FocusNavigator getOwnFocusNavigator() {
        return focusLoop;
    }
    
    /**
     * The popup itself is never focused; focus moves among its descendants through focusLoop.
     */
    public final boolean isFocusable() {
        return false;
    }
    
    /**
     * Only "layout" and "layout-data" get popup-specific defaults. getLayout is overridden and
     * does not read the "layout" default given here.
     */
    protected final Object getDefaultValue(String name) {
        if ("layout".equals(name)) {
            return GridLayout.DEFAULT;
        }
        if ("layout-data".equals(name)) {
            return layoutData;
        }
        
        return super.getDefaultValue(name);
    }

    /**
     * This getter and the ones after it return fixed Element constants, so these box values do not
     * follow a style sheet.
     */
    public final Bounds getMargin() {
        return Element.DEFAULT_MARGIN;
    }

    public final Bounds getBorder() {
        return Element.DEFAULT_BORDER;
    }

    public final Bounds getPadding() {
        return Element.DEFAULT_PADDING;
    }
    
    public final Alignment getAlignment() { return Element.DEFAULT_ALIGNMENT; }

    public final Point getSpacing() {
        return Element.DEFAULT_SPACING;
    }

    /**
     * barsOnTop picks StackLayout; otherwise LayoutManagerImpl is used.
     */
    public final ItemEventListener getLayout() {
        if (barsOnTop) {
            return StackLayout.INSTANCE;
        } else {
            return LayoutManagerImpl.INSTANCE;
        }
    }

    public final ItemInfo getItemInfo() {
        return ViewLocation.DEFAULT;
    }
    public final Color getBackgroundColor() {
        return null;
    }
    public final Image[] getBackgroundImage() {
        return null;
    }
    
    public final void setCloseDelay(int delay) {
        closeDelay = delay;
    }

    /**
     * The auto-close delay in milliseconds that TimeoutAction waits for.
     */
    static int getCloseDelay(PopupBox box) {
        // Static so TimeoutAction can read the private field; it returns -1 until setCloseDelay
        // has been called.
        return box.closeDelay;
    }
    
    /**
     * menuBox is cleared first, so content replaces what was there. A String is wrapped in a
     * TextAreaWidget and an Element is added as is; null or any other type leaves menuBox empty.
     */
    public final void setContent(Object content) {
        menuBox.clear();
        if (content instanceof String) {
            menuBox.addChild(new TextAreaWidget().setText((String)content));
        } else if (content instanceof Element) {
            menuBox.addChild((Element)content);
        }
    }
    
    /**
     * After the superclass lays out children, focus is reset whenever nothing is focused or the
     * focused element has become hidden.
     */
    protected final void layoutContent() {
        super.layoutContent();
        final Element focused;
        if ((focused = focusLoop.getFocused()) == null || (focused != null && !focused.isVisible())) {
            focusLoop.resetFocus();
        }
    }
    
    /**
     * Redirects every child into menuBox and returns whatever menuBox.addChild returns.
     */
    public final Element addChild(Element child) {
        return menuBox.addChild(child);
    }

    /**
     * Only one key code leads to the first item, and every other code leads to the second. With
     * a_6 false, 64 gives firstMenuItem and 32 gives secondMenuItem. Null is returned when the
     * chosen item is not yet created or is hidden.
     */
    public final MenuItem getMenuItemForKey(int keyCode) {
        // which key code maps to the first item depends on the platform flag
        if (org.kalmeo.kuix.core.f.a_6 && keyCode == 32
           || !org.kalmeo.kuix.core.f.a_6 && keyCode == 64) {
            if (firstMenuItem != null && firstMenuItem.isVisible()) {
                return firstMenuItem;
            }
        } else {
            if (secondMenuItem != null && secondMenuItem.isVisible()) {
                return secondMenuItem;
            }
        }
        return null;
    }
    
    /**
     * Creating an item also creates the bottom bar if needed, so whichever getter runs first
     * decides the order of the items in the bar.
     */
    public final MenuItem getFirstMenuItem() {
        if (firstMenuItem == null) {
            firstMenuItem = new ScreenMenuItem(this, "popupboxfirstmenuitem", true);
            getBottomBar().addChild(firstMenuItem);
        }
        return firstMenuItem;
    }
    
    public final MenuItem getSecondMenuItem() {
        if (secondMenuItem == null) {
            secondMenuItem = new ScreenMenuItem(this, "popupboxsecondmenuitem", false);
            getBottomBar().addChild(secondMenuItem);
        }
        return secondMenuItem;
    }
    
    /**
     * Every call with a delay set queues a new task, so the popup being added more than once
     * queues more than one.
     */
    protected final void onAdded(Element child) {
        // The task is queued only after a delay has been set.
        if (closeDelay != -1) {
            WorkerQueue.INSTANCE.addTask(new TimeoutAction(this));
        }
    }
    
    /**
     * cleanupWhenRemoved defaults to false and is set through setCleanupWhenRemoved or the
     * "cleanupwhenremoved" attribute.
     */
    protected final void onRemoved(Element viewport) {
        if (cleanupWhenRemoved) {
            cleanUp();
        }
        // Focus is released whether or not cleanup ran.
        focusLoop.clearFocus();
        org.kalmeo.kuix.core.f.a_3().b();
    }
}
