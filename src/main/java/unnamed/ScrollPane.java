/*
 * A scrolling viewport along one axis. Children added to the pane go into an inner container laid
 * out by a LinearLayout. Each container layout writes view size, content size and scroll threshold
 * into the pane's fields, clamps the offsets and refreshes the scroll bar and indicators. The
 * offsets shift the container's painting, hit-testing and repaint areas. Pointer drags, the scroll
 * bar's onScrollEnd and scrollToChild all change the offsets only through updateHorizontalOffset
 * and updateVerticalOffset, which keep each offset between 0 and content length minus view length.
 * Optional marker boxes sit inside the container and optional first and last indicator buttons sit
 * beside it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ScrollPane extends Element {

	/**
	 * Holds all content and is the pane's first child; addChild and clear act on it rather than on
	 * the pane.
	 */
	protected final Element container;
	private final ScrollBar scrollBar;
	
    /**
     * Both indicator buttons stay null until setIndicatorsShown(true) or a pseudo-element lookup
     * creates them.
     */
    private TabButton firstIndicator;
    private TabButton lastIndicator;
    /**
     * Fixed by the constructor. It decides whether the marker boxes exist and is passed to
     * insertChild in addChild.
     */
    private boolean indicatorsEnabled = false;
    
    /** Marker widgets added to the container */
    private FocusableWidget leadingIndicatorBox = null;
    private FocusableWidget trailingIndicatorBox = null;
    
    private boolean horizontal;
    
    /**
     * updateScrollBars touches the indicator buttons only when this is true, which is only after
     * setIndicatorsShown(true) has created them.
     */
    private boolean indicatorsVisible;
    
    /**
     * Only takes effect at the next container layout after contentChanged has been set.
     */
    private boolean autoScroll = false;
    /**
     * Set by invalidate for any child other than the pane itself and the scroll bar, and cleared
     * at the end of every container layout.
     */
    private boolean contentChanged = false;
    
    /**
     * Offsets in content pixels. The cross-axis offset stays 0 because layout sets that content
     * length equal to the view length.
     */
    private int scrollOffsetX = 0;
    private int scrollOffsetY = 0;
    
    /**
     * Written only by ScrollPaneContainer.layoutContent, so all four are 0 until the first layout.
     */
    private int viewWidth;
    private int viewHeight;
    
    private int contentWidth;
    private int contentHeight;
    
    /**
     * Half the view length along the axis. It is the largest step one stepped scrollToChild call
     * takes.
     */
    private int scrollThreshold;
    
    /**
     * Pointer position at press. Drags compute the new offset from this point and the offsets
     * saved at press, not from the last drag event.
     */
    private int touchStartX = 0;
    private int touchStartY = 0;
    
    private int dragStartOffsetX = 0;
    private int dragStartOffsetY = 0;
    
    public ScrollPane() {
        this("scrollpane");
    }
    
    private ScrollPane(String id) {
        this(id, true);
    }
    
    /**
     * The marker boxes are added before any content, so content that addChild inserts after the
     * last child follows them.
     */
    public ScrollPane(String id, boolean showIndicators) {
        super(id);
        
        container = new ScrollPaneContainer(this, "scrollpanecontainer");
        
        super.addChild(container);
        
        indicatorsEnabled = showIndicators;
        
        // Marker widgets
        if (indicatorsEnabled) {
            leadingIndicatorBox = new FocusableWidget();
            trailingIndicatorBox = new FocusableWidget();
            
            container.addChild(leadingIndicatorBox); 
            container.addChild(trailingIndicatorBox);
        }
        
        // Create a scroll bar
        scrollBar = new ScrollPaneScrollBar(this, "scrollpanescrollbar");
        
        // These calls must come after scrollBar is assigned, because setHorizontal calls
        // scrollBar.setHorizontal. Hiding indicators here does nothing, since neither button
        // exists yet.
        setScrollBarShown(true);
        setIndicatorsShown(false);
        setHorizontal(false);
        
    }
    
    /**
     * "autoscroll" only stores the flag; the other three apply at once through their setters.
     */
    public final boolean setAttribute(String attribute, String value) {
        if ("horizontal".equals(attribute)) {
            setHorizontal(Edge.parseBoolean(value));
            
            return true;
        }
        if ("showscrollbar".equals(attribute)) {
            setScrollBarShown(Edge.parseBoolean(value));
            
            return true;
        }
        if ("showindicators".equals(attribute)) {
            setIndicatorsShown(Edge.parseBoolean(value));
            
            return true;
        }
        if ("autoscroll".equals(attribute)) {
            autoScroll = Edge.parseBoolean(value);
            
            return true;
        }
        
        return super.setAttribute(attribute, value);
    }
    
    /**
     * The indicator names create the buttons on demand without adding them to the pane;
     * setIndicatorsShown adds them.
     */
    public final Element getInternalChild(String pseudoElement) {
        if ("scrollpanecontainer".equals(pseudoElement)) {
            return container;
        }
        if ("scrollpanescrollbar".equals(pseudoElement)) {
            return scrollBar;
        }
        if ("scrollpanefirstindicator".equals(pseudoElement)) {
            return getFirstIndicator();
        }
        if ("scrollpanelastindicator".equals(pseudoElement)) {
            return getLastIndicator();
        }
        
        return super.getInternalChild(pseudoElement);
    }
    
    /**
     * The pane always uses LayoutManagerImpl for the container, scroll bar and indicators; the
     * axis layout belongs to the container.
     */
    public final ItemEventListener getLayout() {
        return LayoutManagerImpl.INSTANCE;
    }
    
    /**
     * Sets the direction of this scrollpane.
     * @param value if true, the scrollpane scrolls horizontally, else vertically
     */
    public final void setHorizontal(boolean value) {
        // Changing direction resets both offsets to zero. The container's style must be a
        // LinearLayout, or the cast below throws.
        horizontal = value;
        scrollOffsetX = 0;
        scrollOffsetY = 0;
        
        scrollBar.setHorizontal(value);
        ((LinearLayout)container.getLayout()).horizontal = value;
        
        // Invalidating the container makes the next layout measure content along the new axis.
        container.invalidate();
    }
    
    /**
     * Shows or hides the scroll bar.
     * @param value if true, the scroll bar is shown
     */
    public final void setScrollBarShown(boolean value) {
        // The parent test keeps a repeated show from adding the bar twice, and a repeated hide
        // from disposing it again.
        if (value) {
            if (scrollBar.parent != this) {
                super.addChild(scrollBar);
            }
        } else {
            if (scrollBar.parent == this) {
                scrollBar.dispose();
            }
        }
    }
    
    /**
     * Shows or hides the scroll indicators.
     * @param value if true, indicators are shown
     */
    public final void setIndicatorsShown(boolean value) {
        // The flag is set first so that updateScrollBars treats the buttons as present.
        indicatorsVisible = value;
        
        if (value) {
            if (getFirstIndicator().parent != this) {
                super.addChild(firstIndicator);
            }
            if (getLastIndicator().parent != this) {
                super.addChild(lastIndicator);
            }
        } else {
            if (firstIndicator != null) {
                firstIndicator.dispose();
            }
            if (lastIndicator != null) {
                lastIndicator.dispose();
            }
        }
    }
    
    /**
     * True only for the two marker boxes inside the container, not for the indicator buttons. When
     * indicators are disabled both boxes are null, so every call returns false.
     */
    public final boolean isIndicator(Element element) {
        
        if (element != null && 
           (element == leadingIndicatorBox || element == trailingIndicatorBox)) {
            return true;
        }
        
        return false;
    }
    protected final Element getScrollContainer() {
        return container;
    }
    
    private TabButton getFirstIndicator() {
        if (firstIndicator == null) {
            firstIndicator = new TabButton(this, "scrollpanefirstindicator");
        }
        return firstIndicator;
    }
    
    private TabButton getLastIndicator() {
        if (lastIndicator == null) {
            lastIndicator = new TabButton(this, "scrollpanelastindicator");
        }
        return lastIndicator;
    }
    
    /**
     * Returns true when the offset changed, and also whenever the content fits, even if the offset
     * was already 0. Example: content 500, view 200, value 350 gives 300 and returns true; value
     * 300 again gives false.
     */
    private boolean updateHorizontalOffset(int value) {
            
        if (contentWidth <= viewWidth) {
            scrollOffsetX = 0;
            return true;
        }
        
        int lastOffsetX = this.scrollOffsetX;
        this.scrollOffsetX = Math.max(0, Math.min(contentWidth - viewWidth, value));
        
        if (lastOffsetX != this.scrollOffsetX) {
            return true;	
        }
        return false; 
    }
    
    /**
     * Same clamping as updateHorizontalOffset, on the vertical axis.
     */
    private boolean updateVerticalOffset(int value) {
         
        if (contentHeight <= viewHeight) {
            scrollOffsetY = 0;
            return true;
        }
        
        int lastOffsetY = this.scrollOffsetY;
        this.scrollOffsetY = Math.max(0, Math.min(contentHeight - viewHeight, value));
        
        if (lastOffsetY != this.scrollOffsetY) {
            return true;
        }
        return false;
    }
    
    /**
     * Marks content as changed so that the next container layout can apply autoscroll.
     */
    public final void invalidate(Element child) {
        super.invalidate(child);
        // content changed
        if (child != this && child != scrollBar) {
            contentChanged = true;
        }
    }   
    
    /**
     * Converts the element's position to content coordinates by subtracting the container's inset
     * and adding getX or getY of each ancestor up to the container. An element outside the
     * container counts as hidden. Any overlap with the view counts as visible: offset 100 and view
     * 200 make leftEdge 80 with width 30 visible, since 110 > 100, and leftEdge 300 hidden.
     */
    public final boolean isChildVisible(Element element) {
        if (element == null) {
            return false;
        }
        
        if (horizontal) {
            int leftEdge = element.getX() - container.getInsets().left;
            Element sub = element.parent;
            while (sub != null && sub != container) {
                leftEdge += sub.getX();
                sub = sub.parent;
            }
            
            if (sub == null) { 
                return false;
            }
            
            if (leftEdge < scrollOffsetX) {
                return leftEdge + element.getWidth() > scrollOffsetX;
            } else if (leftEdge >= scrollOffsetX + viewWidth) {
                return false;
            }
        } else {
            
            int topEdge = element.getY() - container.getInsets().top;
            Element sub = element.parent;
            while (sub != null && sub != container) {
                topEdge += sub.getY();
                sub = sub.parent;
            }
            
            if (sub == null) {
                return false;
            }
            
            if (topEdge < scrollOffsetY) {
                return topEdge + element.getHeight() > scrollOffsetY;
            } else if (topEdge >= scrollOffsetY + viewHeight) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Moves the view just far enough that the element's near edge, or its far edge, comes into
     * view. When stepped is set and the gap is larger than scrollThreshold, it moves by only one
     * threshold and returns false so the caller can repeat. Example: view 200 gives threshold 100;
     * topEdge 50 and offset 400 step to 300, 200 and 100 with false, then jump to 50 and return
     * true.
     */
    public final boolean scrollToChild(final Element element, final boolean stepped) {
        if (element == null) {
            return false;
        }
        
        boolean finish = true;
        
        if (horizontal) {
            
            // Before the first layout the view length is 0, so the move is never stepped and goes
            // straight to the target.
            final boolean canAnimate = stepped & viewWidth > 0;
            
            int leftEdge = element.getX() - container.getInsets().left;
            Element sub = element.parent;
            while (sub != null && sub != container) {
                leftEdge += sub.getX();
                sub = sub.parent;
            }
            
            // An element outside the container returns false and leaves the offset and the scroll
            // bar untouched.
            if (sub == null) {
                return false;
            }
            
            if (leftEdge < scrollOffsetX) {
                int diffVisiblePixels = scrollOffsetX - leftEdge;
                if (canAnimate && diffVisiblePixels > scrollThreshold) {
                    updateHorizontalOffset(scrollOffsetX - scrollThreshold);
                    
                    finish = false;
                } else {
                    updateHorizontalOffset(leftEdge);
                }
            } else if (scrollOffsetX + viewWidth < leftEdge + element.getWidth()) {
                int diffVisiblePixels = (leftEdge + element.getWidth()) - (scrollOffsetX + viewWidth);
                if (canAnimate && diffVisiblePixels > scrollThreshold) {
                    updateHorizontalOffset(scrollOffsetX + scrollThreshold);
                    
                    finish = false;
                } else {
                    updateHorizontalOffset(leftEdge + element.getWidth() - viewWidth);
                }
            }
        } else {
            
            final boolean canAnimate = stepped & viewHeight > 0;
            
            int topEdge = element.getY() - container.getInsets().top;
            Element sub = element.parent;
            while (sub != null && sub != container) {
                topEdge += sub.getY();
                sub = sub.parent;
            }
            
            // On this axis an element outside the container returns true, again without scrolling
            // or refreshing the bars.
            if (sub == null) {
                return true;
            }
            
            if (topEdge < scrollOffsetY) {
                int diffVisiblePixels = scrollOffsetY - topEdge;
                if (canAnimate && diffVisiblePixels > scrollThreshold) {
                    updateVerticalOffset(scrollOffsetY - scrollThreshold);
                    
                    finish = false;
                } else {
                    updateVerticalOffset(topEdge);
                }
            } else if (scrollOffsetY + viewHeight < topEdge + element.getHeight()) {
                int diffVisiblePixels = (topEdge + element.getHeight()) - (scrollOffsetY + viewHeight);
                if (canAnimate && diffVisiblePixels > scrollThreshold) {
                    updateVerticalOffset(scrollOffsetY + scrollThreshold);
                    
                    finish = false;
                } else {
                    updateVerticalOffset(topEdge + element.getHeight() - viewHeight);
                }
            }
        }
        
        // The bars are refreshed even when no offset changed.
        updateScrollBars();
        
        return finish;
    }
    
    /**
     * Returns the pane rather than the child, so chained calls keep acting on the pane.
     */
    public final Element addChild(Element element) {
        container.insertChild(element, container.getLastChild(), !indicatorsEnabled);
        return this;
    }
    
    public final void clear() {
        container.clear();
    }
    
    /**
     * Scroll bar value is offset / (content − view) and selection is view / content, both as
     * MathUtil fixed point. Example: content 800, view 200, offset 300 gives value 0.5 and
     * selection 0.25. Nothing is set when content length is 0.
     */
    private void updateScrollBars() {
        
        if (horizontal) {
            if (contentWidth != 0) {
                scrollBar.setValue(MathUtil.div(scrollOffsetX, contentWidth - viewWidth));
                scrollBar.setSelection(MathUtil.div(viewWidth, contentWidth));
            }
            
            if (indicatorsVisible) {
                firstIndicator.setEnabled(scrollOffsetX != 0);
                lastIndicator.setEnabled(contentWidth > viewWidth && scrollOffsetX < contentWidth - viewWidth);
            }
        } else {
            if (contentHeight != 0) {
                scrollBar.setValue(MathUtil.div(scrollOffsetY, contentHeight - viewHeight));
                scrollBar.setSelection(MathUtil.div(viewHeight, contentHeight));
            }
            
            if (indicatorsVisible) {
                firstIndicator.setEnabled(scrollOffsetY != 0);
                lastIndicator.setEnabled(contentHeight > viewHeight && scrollOffsetY < contentHeight - viewHeight);
            }
        }
    }
    
    /**
     * Events 20 and 22 are consumed here and every other type goes to the superclass. A drag moves
     * the offset by twice the pointer travel, against its direction: an offset of 100 at press and
     * a pointer moved 30 px up gives 160. A drag that leaves the offset unchanged returns false.
     */
    public final boolean handlePointer(byte eventType, int absoluteX, int absoluteY) {
        switch (eventType) {
            case 20: {
                // press: remember the start point and offsets
                touchStartX = absoluteX;
                touchStartY = absoluteY;
                
                dragStartOffsetX = scrollOffsetX;
                dragStartOffsetY = scrollOffsetY;
                
                return true;
            }
            
            case 22: {
                // drag: scroll by twice the moved distance
                if (horizontal) {
                    if (updateHorizontalOffset(dragStartOffsetX - ((absoluteX - touchStartX) << 1))) {
                        updateScrollBars();
                        return true;
                    }
                } else {
                    if (updateVerticalOffset(dragStartOffsetY - ((absoluteY - touchStartY) << 1))) {
                        updateScrollBars();
                        return true;
                    }
                }
                return false;
            }
        }
        return super.handlePointer(eventType, absoluteX, absoluteY);
    }
    
    /**
     * Requires a parent. A size larger than the parent's inner area is cut to it, and the position
     * is then kept no lower than the parent's inset. Example: inner height 300, top inset 10, h
     * 500 and y 0 become h 300 and y 10.
     */
    public final void setBounds(int x, int y, int w, int h) {
        if (h > parent.getInnerHeight()) {
            h = parent.getInnerHeight();
            
            if (y < parent.getInsets().top) {
                y = parent.getInsets().top;
            }
        }
        if (w > parent.getInnerWidth()) {
            w = parent.getInnerWidth();
            
            if (x < parent.getInsets().left) {
                x = parent.getInsets().left;
            }
        }
        
        super.setBounds(x, y, w, h);
    }
    
    /**
     * Static accessors that let other classes in the package read private pane state.
     */
    static boolean isHorizontal(ScrollPane pane) {
        return pane.horizontal;
    }
    
    static TabButton getFirstIndicatorOf(ScrollPane pane) {
        return pane.firstIndicator;
    }
    
    /**
     * The viewport. Its children are laid out one after another along the pane's axis, in
     * content coordinates, and painted and hit-tested shifted by the pane's offsets. Each layout
     * measures the view and the content for the pane.
     */
    private static final class ScrollPaneContainer extends Element {
        
        private final ScrollPane pane;
        /**
         * Its horizontal flag is flipped by ScrollPane.setHorizontal through a cast on getLayout.
         */
        private final LinearLayout layout = new LinearLayout(false, Alignment.FILL);
        
        ScrollPaneContainer(ScrollPane pane, String tag) {
            super(tag);
            this.pane = pane;
        }
        
        public ItemEventListener getLayout() {
            return layout;
        }
        
        protected void layoutContent() {
            super.layoutContent();
            
            final Bounds insets = getInsets();
            // Example, vertical: inner height 300 and a preferred height of 900 with 5 px top and
            // bottom insets give content 890, threshold 150 and a maximum offset of 590.
            pane.viewWidth = getInnerWidth();
            pane.viewHeight = getInnerHeight();
            // Along the axis the content takes its preferred length; across it, the view's.
            final LayoutBox content = getPreferredSize(getWidth());
            if (pane.horizontal) {
                pane.contentWidth = content.width - insets.left - insets.right;
                pane.contentHeight = pane.viewHeight;
                pane.scrollThreshold = pane.viewWidth / 2;
            } else {
                pane.contentWidth = pane.viewWidth;
                pane.contentHeight = content.height - insets.top - insets.bottom;
                pane.scrollThreshold = pane.viewHeight / 2;
            }
            
            // New content scrolls to its end when autoscroll is set. Otherwise the offset is only
            // kept inside the new range.
            if (pane.contentChanged && pane.autoScroll) {
                // When content fits, the update methods reset the offset to 0 instead of using the
                // negative target.
                pane.updateHorizontalOffset(pane.horizontal ? pane.contentWidth - pane.viewWidth : 0);
                pane.updateVerticalOffset(pane.horizontal ? 0 : pane.contentHeight - pane.viewHeight);
            } else {
                pane.updateHorizontalOffset(pane.scrollOffsetX);
                pane.updateVerticalOffset(pane.scrollOffsetY);
            }
            // Cleared here so later layouts without new invalidations keep the user's offset.
            pane.contentChanged = false;
            
            pane.updateScrollBars();
        }
        
        /**
         * The shift is undone after painting because the same Graphics is used for the siblings
         * that follow.
         */
        protected void paintContent(Graphics g) {
            final int dx = pane.scrollOffsetX;
            final int dy = pane.scrollOffsetY;
            g.translate(-dx, -dy);
            super.paintContent(g);
            g.translate(dx, dy);
        }
        
        /**
         * The bounds test uses unshifted coordinates, and the offsets are then added to reach
         * content coordinates. Children are tried from last to first so the one painted on top
         * wins, and the container itself is returned when no child matches.
         */
        public Element getElementAt(int x, int y) {
            if (!isVisible() || x < getX() || y < getY() || x >= getX() + getWidth() || y >= getY() + getHeight()) {
                return null;
            }
            final int localX = x - getX() + pane.scrollOffsetX;
            final int localY = y - getY() + pane.scrollOffsetY;
            for (Element child = getLastChild(); child != null; child = child.previousSibling) {
                final Element found = child.getElementAt(localX, localY);
                if (found != null) {
                    return found;
                }
            }
            return this;
        }
        
        /**
         * Subtracting the offsets turns a content area into the on-screen area that must be
         * repainted.
         */
        protected void onRepaintArea(int x, int y, int width, int height) {
            super.onRepaintArea(x - pane.scrollOffsetX, y - pane.scrollOffsetY, width, height);
        }
    }
    
    /**
     * The pane's scroll bar: east of the view, or south of it when the pane is horizontal.
     * Dragging it moves the view.
     */
    private static final class ScrollPaneScrollBar extends ScrollBar {
        
        private final ScrollPane pane;
        
        ScrollPaneScrollBar(ScrollPane pane, String tag) {
            super(tag);
            this.pane = pane;
        }
        
        /**
         * The bar sits south of the view when the pane is horizontal and east of it otherwise.
         */
        public ItemInfo getItemInfo() {
            return pane.horizontal ? GameMode2.SOUTH : GameMode2.EAST;
        }
        
        /**
         * The inverse of updateScrollBars: offset = value × (content − view). Example: value 0.5,
         * content 800, view 200 gives 300. Only a repaint follows, with no relayout.
         */
        protected void onScrollEnd() {
            if (pane.horizontal) {
                pane.updateHorizontalOffset(MathUtil.mul(getValue(), pane.contentWidth - pane.viewWidth));
            } else {
                pane.updateVerticalOffset(MathUtil.mul(getValue(), pane.contentHeight - pane.viewHeight));
            }
            pane.container.repaint();
        }
    }
}
