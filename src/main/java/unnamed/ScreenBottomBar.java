package unnamed;

final class ScreenBottomBar extends Element
{
    private ViewLocation barLayout;
    private final PopupBox screen;
    
    ScreenBottomBar(final PopupBox screen, final String s) {
        super(s);
        this.screen = screen;
    }
    
    public final String getTypeName() {
        return "screenbottombar";
    }
    
    public final ItemEventListener getLayout() {
        return StackLayout.INSTANCE;
    }
    
    /**
     * With bars on top, a ViewLocation is created on first use and then reused. Otherwise the
     * background is GameMode2.SOUTH.
     */
    public final ItemInfo getItemInfo() {
        if (this.screen.barsOnTop) {
            if (this.barLayout == null) {
                this.barLayout = new ViewLocation(Alignment.FILL, MathUtil.ONE, -1);
            }
            return this.barLayout;
        }
        return GameMode2.SOUTH;
    }
}
