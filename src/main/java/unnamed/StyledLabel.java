package unnamed;

public final class StyledLabel extends Element {
    private final boolean highlighted;
    private ViewLocation cachedIcon;
    private final XmlScreen screen;

    public StyledLabel(XmlScreen screen, String text, boolean highlighted) {
        super(text);
        this.screen = screen;
        this.highlighted = highlighted;
    }

    public final ItemEventListener getLayout() {
        return StackLayout.INSTANCE;
    }

    public final ItemInfo getItemInfo() {
        if (this.screen.compactMode) {
            // Built once and cached, so it keeps its first highlighted value. Outside compact
            // mode, shared constants are returned.
            if (this.cachedIcon == null) {
                this.cachedIcon = new ViewLocation(this.highlighted ? Alignment.TOP_LEFT : Alignment.BOTTOM_LEFT, MathUtil.ONE, -1);
            }

            return this.cachedIcon;
        } else {
            return this.highlighted ? GameMode2.NORTH : GameMode2.SOUTH;
        }
    }
}
