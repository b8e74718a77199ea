/*
 * Flows a widget's visible children left to right into rows. A new row starts when the next
 * preferred width would pass the content width, or when a child has the type name break. measure
 * and layout share doLayout. Measuring fills the given box from the widest row and the summed row
 * heights plus the insets. Layout repeats the same row building at the widget's own width and then
 * sets each child's bounds row by row.
 */
package unnamed;

public final class FlowLayout implements ItemEventListener {
    /**
     * Applied to each item: it gives the item's vertical offset inside its row and decides whether
     * items stretch to the row height. The whole block and each row are positioned by the parent's
     * align style instead.
     */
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
     * Rows are collected as a Link chain. width holds a row's width including spacing, height its
     * tallest item, and each row's sizes are appended in order.
     */
    private void doLayout(Element parent, boolean place, int width, LayoutBox size) {
        Alignment alignment = parent.getAlignment();
        Bounds padding = parent.getInsets();
        LayoutBox minimumSize = parent.getMinimumSize();
        Point spacing = parent.getSpacing();

        int computedWidth = width;
        // The width budget is width minus padding.left and padding.right. The height budget
        // below subtracts padding.top and padding.bottom.
        computedWidth -= (padding.left + padding.right);
        int availableHeight = parent.getHeight();

        availableHeight -= (padding.top + padding.bottom);
        int contentWidth = 0;
        int contentHeight = 0;
        Link firstLink = new Link(this);
        Link link = firstLink;
        for (Element item = parent.getFirstChild(); item != null; item = item.nextSibling) {
            if (item.isVisible()) {
                boolean isBreak = "break".equals(item.getTypeName());
                LayoutBox idealSize = item.getPreferredSize(computedWidth);
                // Example: with a content width of 80, spacing.x 5 and items 30, 40 and 20 wide,
                // the row grows to 30, then 30+5+40=75 still fits, then 75+5+20=100 exceeds 80, so
                // the 20 opens a second row and contentWidth ends at 75.
                if (isBreak || link.width + (link.width == 0 ? 0 : spacing.x) + idealSize.width > computedWidth) {
                    contentWidth = Math.max(contentWidth, link.width);
                    contentHeight += link.height + (contentHeight == 0 ? 0 : spacing.y);
                    link.next = new Link(this);
                    link = link.next;
                    link.width = idealSize.width;
                    link.height = idealSize.height;
                } else {
                    link.width += (link.width == 0 ? 0 : spacing.x) + idealSize.width;
                    link.height = Math.max(link.height, idealSize.height);
                }
                // A break closes the row, and its own size still counts toward the new row's width
                // and height. It is never appended, so layout never sets its bounds.
                if (!isBreak) {
                    link.append(idealSize);
                }
            }
        }
        // The last row is still open here; it is counted only if it holds some width.
        if (link.width != 0) {
            contentWidth = Math.max(contentWidth, link.width);
            contentHeight += link.height + (contentHeight == 0 ? 0 : spacing.y);
        }
        int rowsX;
        // Measuring writes into size; layout passes null size and true, so only that path
        // sets bounds.
        if (!place) {
            // min-size acts as a floor on the content size, with the insets added outside it.
            size.width = padding.left + Math.max(minimumSize.width, contentWidth) + padding.right;
            size.height = padding.top + Math.max(minimumSize.height, contentHeight) + padding.bottom;
        } else {
            rowsX = 0;
            int y = 0;
            int x = 0;
            if (alignment != null) {
                // The parent's alignment shifts the whole block within the inner area. Without an
                // alignment, rowsX and y stay 0 and the insets are not added.
                rowsX = padding.left + alignment.horizontalOffset(computedWidth, contentWidth);
                y = padding.top + alignment.verticalOffset(availableHeight, contentHeight);
            }
            for (Link linkItem = firstLink; linkItem != null; linkItem = linkItem.next) {
                x = 0;
                if (alignment != null) {
                    // Each row is also shifted by the parent's alignment relative to contentWidth,
                    // so rows narrower than the widest row can be offset within the block.
                    x = alignment.horizontalOffset(contentWidth, linkItem.width);
                }
                for (LayoutBox rowItem = linkItem.head; rowItem != null; rowItem = rowItem.next) {
                    Element widget = rowItem.component;
                    int ah = rowItem.height;
                    int dy = this.alignment.verticalOffset(linkItem.height, ah);
                    int aw = rowItem.width;
                    int ih = linkItem.height;
                    // When filling, every item takes the full row height; its vertical offset dy
                    // was computed from its own height first.
                    if (this.alignment.isFill()) {
                        ah = ih;
                    }
                    widget.setBounds(rowsX + x, y + dy, aw, ah);
                    x += rowItem.width + spacing.x;
                }

                y += linkItem.height + spacing.y;
            }
        }
    }
}
