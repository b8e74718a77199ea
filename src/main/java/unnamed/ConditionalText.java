/*
 * Text element tied to a ScrollBar: it takes its item info from the scroll bar and paints only
 * while isAtEdge reports false.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

final class ConditionalText extends Element {
    private final ScrollBar owner;

    ConditionalText(ScrollBar scrollBar, String text) {
        super(text);
        owner = scrollBar;
    }

    public final ItemInfo getItemInfo() {
        return ScrollBar.getScrollInfo(owner);
    }

    public final void paint(Graphics g) {
        if (!ScrollBar.isAtEdge(owner)) {
            super.paint(g);
        }
    }
}
