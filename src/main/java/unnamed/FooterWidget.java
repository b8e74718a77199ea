package unnamed;

final class FooterWidget extends Element
{
    private final PopupBox screen;
    
    FooterWidget(final PopupBox screen) {
        this.screen = screen;
    }
    
    public final ItemEventListener getLayout() {
        return StackLayout.INSTANCE;
    }
    
    /**
     * The background depends on bar placement: ViewLocation.DEFAULT with bars on top, otherwise
     * GameMode2.CENTER.
     */
    public final ItemInfo getItemInfo() {
        if (this.screen.barsOnTop) {
            return ViewLocation.DEFAULT;
        }
        return GameMode2.CENTER;
    }
}
