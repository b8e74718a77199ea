package unnamed;

/**
 * Lays the visible children one after another on one axis, horizontal or vertical, with the gap
 * between them. Across the axis each child is stretched when the alignment is FILL, otherwise
 * placed by that alignment. Along the axis the parent's own alignment places the whole row.
 */
public final class LinearLayout implements ItemEventListener {

    /**
     * Public because a scroll pane turns its content's layout when it changes direction.
     */
    public boolean horizontal;
    private final Alignment alignment;

    public LinearLayout(boolean horizontal, Alignment alignment) {
        this.horizontal = horizontal;
        this.alignment = alignment;
    }

    public final void measure(Element parent, int width, LayoutBox size) {
        doLayout(parent, false, width, size);
    }

    public final void layout(Element parent) {
        doLayout(parent, true, parent.getWidth(), null);
    }

    /**
     * Measuring sums the children along the axis and takes the largest across it, then adds the
     * insets; the minimum size bounds the content. Placing runs the same measure first.
     */
    private void doLayout(Element parent, boolean place, int width, LayoutBox size) {
        final Bounds insets = parent.getInsets();
        final LayoutBox minimumSize = parent.getMinimumSize();
        final Point gap = parent.getSpacing();
        final int innerWidth = width - insets.left - insets.right;
        final int innerHeight = parent.getHeight() - insets.top - insets.bottom;

        // A horizontal row offers each child the width that the ones before it left.
        int along = 0;
        int across = 0;
        for (Element child = parent.getFirstChild(); child != null; child = child.nextSibling) {
            if (child.isVisible()) {
                if (horizontal) {
                    final int used = along == 0 ? 0 : along + gap.x;
                    final LayoutBox box = child.getPreferredSize(Math.max(0, innerWidth - used));
                    along = used + box.width;
                    across = Math.max(across, box.height);
                } else {
                    final LayoutBox box = child.getPreferredSize(innerWidth);
                    along += (along == 0 ? 0 : gap.y) + box.height;
                    across = Math.max(across, box.width);
                }
            }
        }

        if (!place) {
            if (horizontal) {
                size.width = insets.left + Math.max(minimumSize.width, along) + insets.right;
                size.height = insets.top + Math.max(minimumSize.height, across) + insets.bottom;
            } else {
                size.width = insets.left + Math.max(minimumSize.width, across) + insets.right;
                size.height = insets.top + Math.max(minimumSize.height, along) + insets.bottom;
            }
            return;
        }

        final Alignment rowAlignment = parent.getAlignment();
        int position;
        if (horizontal) {
            position = insets.left + (rowAlignment != null ? Math.max(0, rowAlignment.horizontalOffset(innerWidth, along)) : 0);
        } else {
            position = insets.top + (rowAlignment != null ? Math.max(0, rowAlignment.verticalOffset(innerHeight, along)) : 0);
        }
        int used = 0;
        for (Element child = parent.getFirstChild(); child != null; child = child.nextSibling) {
            if (child.isVisible()) {
                if (horizontal) {
                    final int offered = Math.max(0, innerWidth - (used == 0 ? 0 : used + gap.x));
                    final LayoutBox box = child.getPreferredSize(offered);
                    int childHeight = box.height;
                    int y = 0;
                    if (alignment != null) {
                        if (alignment.isFill()) {
                            childHeight = innerHeight;
                        } else {
                            y = alignment.verticalOffset(innerHeight, childHeight);
                        }
                    }
                    child.setBounds(position, insets.top + y, box.width, childHeight);
                    position += box.width + gap.x;
                    used = (used == 0 ? 0 : used + gap.x) + box.width;
                } else {
                    final LayoutBox box = child.getPreferredSize(innerWidth);
                    int childWidth = box.width;
                    int x = 0;
                    if (alignment != null) {
                        if (alignment.isFill()) {
                            childWidth = innerWidth;
                        } else {
                            x = alignment.horizontalOffset(innerWidth, childWidth);
                        }
                    }
                    child.setBounds(insets.left + x, position, childWidth, box.height);
                    position += box.height + gap.y;
                }
            }
        }
    }
}
