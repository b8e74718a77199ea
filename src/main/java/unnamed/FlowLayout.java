package unnamed;

public final class FlowLayout implements ItemEventListener {
    private Alignment alignment;

    public FlowLayout() {
        this(Alignment.LEFT);
    }

    public FlowLayout(Alignment alignment) {
        this.alignment = alignment;
    }

    public final void measure(Element parent, int width, LayoutBox size) {
        doLayout(parent, false, width, size);
    }

    public final void layout(Element parent) {
        doLayout(parent, true, parent.getWidth(), null);
    }

    /**
     * Rows are collected as a Link chain. count holds a row's width including spacing, index its
     * tallest item, and each row's sizes are appended in order.
     */
    private void doLayout(Element parent, boolean doLayout, int justify, LayoutBox size) {
        Alignment alignment = parent.getAlignment();
        Bounds padding = parent.getInsets();
        LayoutBox minimumSize = parent.getMinimumSize();
        Point spacing = parent.getSpacing();

        int computedWidth = justify;
        // The width budget is justify minus padding.left and padding.right. The height budget
        // below subtracts padding.top and padding.bottom.
        computedWidth -= (padding.left + padding.right);
        int availableHeight = parent.getHeight();

        availableHeight -= (padding.top + padding.bottom);
        int horizontalOffset = 0;
        int verticalOffset = 0;
        Link firstLink = new Link(this);
        Link link = firstLink;
        for (Element item = parent.getFirstChild(); item != null; item = item.nextSibling) {
            if (item.isVisible()) {
                boolean isBreak = "break".equals(item.getTypeName());
                LayoutBox idealSize = item.getPreferredSize(computedWidth);
                // Starts a new row on a break item or on overflow. With computedWidth 100, a row
                // at 60, spacing.x 5 and an item of 40, 60 + 5 + 40 = 105 > 100, so it wraps.
                if (isBreak || link.count + (link.count == 0 ? 0 : spacing.x) + idealSize.width > computedWidth) {
                    horizontalOffset = Math.max(horizontalOffset, link.count);
                    // Vertical spacing goes only between rows, never above the first.
                    verticalOffset += link.index + (verticalOffset == 0 ? 0 : spacing.y);
                    link.next = new Link(this);
                    link = link.next;
                    link.count = idealSize.width;
                    link.index = idealSize.height;
                } else {
                    link.count += (link.count == 0 ? 0 : spacing.x) + idealSize.width;
                    link.index = Math.max(link.index, idealSize.height);
                }
                // A break item ends the row but is never appended, so it never gets bounds.
                if (!isBreak) {
                    link.append(idealSize);
                }
            }
        }
        // The last row is counted only if it has a non-zero width.
        if (link.count != 0) {
            horizontalOffset = Math.max(horizontalOffset, link.count);
            verticalOffset += link.index + (verticalOffset == 0 ? 0 : spacing.y);
        }
        int hl;
        // Measuring writes into size; layout passes null size and true, so only that path
        // sets bounds.
        if (!doLayout) {
            size.width = padding.left + Math.max(minimumSize.width, horizontalOffset) + padding.right;
            size.height = padding.top + Math.max(minimumSize.height, verticalOffset) + padding.bottom;
        } else {
            hl = 0;
            int h2 = 0;
            int h3 = 0;
            // With no parent alignment, the block and every row start at offset 0.
            if (alignment != null) {
                hl = padding.left + alignment.horizontalOffset(computedWidth, horizontalOffset);
                h2 = padding.top + alignment.verticalOffset(availableHeight, verticalOffset);
            }
            for (Link linkItem = firstLink; linkItem != null; linkItem = linkItem.next) {
                h3 = 0;
                if (alignment != null) {
                    h3 = alignment.horizontalOffset(horizontalOffset, linkItem.count);
                }
                for (LayoutBox rowItem = linkItem.head; rowItem != null; rowItem = rowItem.next) {
                    Element widget = rowItem.component;
                    int ah = rowItem.height;
                    // Per-item offset and fill use the constructor's alignment (LEFT by default),
                    // not the parent's, and it must be non-null here.
                    int dy = this.alignment.verticalOffset(linkItem.index, ah);
                    int aw = rowItem.width;
                    int ih = linkItem.index;
                    if (this.alignment.isFill()) {
                        ah = ih;
                    }
                    widget.setBounds(hl + h3, h2 + dy, aw, ah);
                    h3 += rowItem.width + spacing.x;
                }

                h2 += linkItem.index + spacing.y;
            }
        }
    }
}
