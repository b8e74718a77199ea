package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A scroll bar can have :<br>
 * <ul>
 * <li>An horizontal attribute, which indicates its orientation. The default
 * orientation is vertical;</li>
 * <li>A selection attribute, which indicates the ratio of the thumb length to
 * the bar size;</li>
 * <li>A value attribute, which indicates how much to scroll the bar;</li>
 * <li>A <i>scrollbarbar</i> subelement, which is associated as the default
 * container for the thumb.</li>
 * </ul>
 */
public class ScrollBar extends Element {

    private final Element thumb;
    /**
     * Only the axis that matches the orientation holds the selection; the other is -1.
     */
    private final ViewLocation scrollInfo;
    private boolean horizontal = false;
    /**
     * selection and value are fixed-point ratios clamped to 0..MathUtil.ONE.
     */
    private int selection;
    private int value;
    /**
     * Recorded on press (action 20) so that drags (action 22) move relative to the value at press
     * time.
     */
    private int pressX = 0;
    private int pressY = 0;

    private int startValue = 0;
    /**
     * True when the thumb fills the whole bar or has zero length.
     */
    private boolean atEdge = true;

    public ScrollBar() {

     	this("scrollbar");
    }

    public ScrollBar(final String defaultTagName) {

        super(defaultTagName);

        scrollInfo = new ViewLocation(null, -1,
                -1);

        thumb = new ConditionalText(this, "scrollbarbar");
        addChild(thumb);
    }

    /**
     * If the "value" attribute is defined, try to set the scroll position using
     * this valure. Idem for the "selection" attribute.
     */
    public final boolean setAttribute(final String name, final String value) {

        if ("value".equals(name)) {

                    setValue(MathUtil.parse(value));

            return true;

        }
        if ("selection"
                .equals(name)) {

            setSelection(MathUtil.parse(value));

            return true;

        } else if ("horizontal".equals(name)) {

            setHorizontal(Edge
                    .parseBoolean(value));

            return true;

        }

        return super.setAttribute(name, value);
    }

    public final Element getInternalChild(final String name) {

        if ("scrollbarbar"
                .equals(name)) {

            return thumb;
        }

        return super.getInternalChild(name);
    }

    /**
     * Indicates the length of the thumb, as a fixed-point ratio between 0 and
     * MathUtil.ONE, relative to the length of the bar.
     * This method trigger a content layout.
     */
    public final void setSelection(final int selection) {

        final int oldVal = this.selection;
        this.selection = Math.min(MathUtil.ONE, Math
                .max(0, selection));

        if (this.selection != oldVal) {

            // Update scroll position indicator
            if (horizontal) {

                // The indicator and atEdge change only when the clamped selection actually
                // changes.
                scrollInfo.width = this.selection;
                scrollInfo.height = -1;

            } else {

                scrollInfo.width = -1;
                scrollInfo.height = this.selection;

            }
            atEdge = this.selection == MathUtil.ONE
                    || this.selection == 0;
            thumb.invalidate();
        }
    }

    /**
     * Gets the scrollbar value.
     * 
     * @return the scrollbar value, between 0 and MathUtil.ONE.
     */
    public final int getValue() {

        return value;
    }

    /**
     * Set the scrollbar value.
     * This method trigger a content layout.
     * 
     * @param newValue
     *            a value between 0 and MathUtil.ONE
     */
    public final void setValue(final int newValue) {

        final int oldVal = value;
        value = Math.min(MathUtil.ONE, Math
                .max(0, newValue));

        if (value != oldVal) {

            invalidate();
        }
    }

    /**
     * The scrollbar can be rendered horizontally. The default is vertical.
     * 
     * @param horizontal
     *            true to render the scrollbar horizontally, false for the
     *            vertical orientation.
     */
    public final void setHorizontal(final boolean horizontal) {

        this.horizontal = horizontal;

        // The selection is set again from an unset value, so the indicator takes the new axis.
        final int current = selection;
        selection = -1;
        setSelection(current);
    }

    /**
     * The default layout manager is the StackLayout.
     * 
     * @see StackLayout
     */
    public final ItemEventListener getLayout() {

        return StackLayout.INSTANCE;
    }

    protected final void paintContent(final Graphics g) {

        // Offset is value times the room left beside the thumb. For example, an inner height of
        // 200 with selection 0.25 and value 0.5 gives 0.5 × 150 = 75 px.
        final int tx = horizontal ? MathUtil.mul(value,
                MathUtil.mul(getInnerWidth(), MathUtil.ONE
                        - selection)) : 0;
        final int ty = horizontal ? 0 : MathUtil.mul(value,
                MathUtil.mul(getInnerHeight(), MathUtil.ONE
                        - selection));

        g.translate(tx, ty);
        super.paintContent(g);
        // Restores the translation so later painting is not shifted.
        g.translate(-tx, -ty);
    }
    
    /**
     * Called after every drag move with a non-zero length, not only when the drag finishes.
     */
    protected void onScrollEnd(){
    	// Empty method to be overriden
    	
    }

    
    public final boolean handlePointer(final byte action, final int x,
            final int y) {

        switch (action) {
            case 20:

                pressX = x;
                pressY = y;

                startValue = value;

                return true;

            case 22:
                int length;
                final Bounds bo = getInsets();
                if (horizontal) {

                    length = getWidth() - bo.left - bo.right;

                    if (length != 0) {

                        // A drag across the free track moves the full range. For example, with
                        // length 200 and selection 0.5, a 25 px drag adds 0.25.
                        setValue(startValue + MathUtil.div(x - pressX,
                                MathUtil.mul(length, MathUtil.ONE
                                        - selection)));

                        this.onScrollEnd();
                        
                        
                    }
                } else {

                    length = getHeight()
                            - bo.top - bo.bottom;

                    if (length != 0) {

                        setValue(startValue + MathUtil.div(y - pressY,
                                MathUtil.mul(length, MathUtil.ONE
                                        - selection)));

                        this.onScrollEnd();
                       
                    }
                }

                // Drags are always consumed, even when the length is 0 and nothing changes.
                return true;
        }

        return super.handlePointer(action, x, y);
    }

    static boolean isAtEdge(final ScrollBar param) {
        return param.atEdge;
    }

    static ViewLocation getScrollInfo(final ScrollBar param) {
        return param.scrollInfo;
    }
}
