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

    public final ItemEventListener getRenderStyle() {
        return StackLayout.INSTANCE;
    }

    public final ItemInfo getLayout() {
        if (this.screen.compactMode) {
            // Built once and cached, so it keeps its first highlighted value. Outside compact
            // mode, shared constants are returned.
            if (this.cachedIcon == null) {
                this.cachedIcon = new ViewLocation(this.highlighted ? Transition.FIRST : Transition.SEVENTH, MathUtil.DEFAULT, -1);
            }

            return this.cachedIcon;
        } else {
            return this.highlighted ? GameMode2.SECOND : GameMode2.FIFTH;
        }
    }
}
