/*
 * A label element laid out by StackLayout whose placement data depends on the screen's barsOnTop
 * flag: with bars on top it is a ViewLocation aligned top-left for a top bar or bottom-left
 * otherwise, and without them GameMode2.NORTH or SOUTH.
 */
package unnamed;

public final class StyledLabel extends Element {
    private final boolean topBar;
    private ViewLocation cachedLayoutData;
    private final XmlScreen screen;

    public StyledLabel(XmlScreen screen, String text, boolean topBar) {
        super(text);
        this.screen = screen;
        this.topBar = topBar;
    }

    public final ItemEventListener getLayout() {
        return StackLayout.INSTANCE;
    }

    public final ItemInfo getItemInfo() {
        if (this.screen.barsOnTop) {
            // Built once and cached. Without bars on top, shared constants are returned.
            if (this.cachedLayoutData == null) {
                this.cachedLayoutData = new ViewLocation(this.topBar ? Alignment.TOP_LEFT : Alignment.BOTTOM_LEFT, MathUtil.ONE, -1);
            }

            return this.cachedLayoutData;
        } else {
            return this.topBar ? GameMode2.NORTH : GameMode2.SOUTH;
        }
    }
}
