/*
 * Grid layout that gives every visible child an equal cell in a fixed columns-by-rows grid, filled
 * row by row. measure and layout share one pass: measure reports a size from the largest child
 * preference repeated over every cell plus gaps and insets, while layout cuts cells from the
 * element's actual inner area. Invisible children take no cell, and children past the last cell
 * are neither measured nor placed.
 */
package unnamed;

public final class GridLayout implements ItemEventListener
{
    public static final GridLayout DEFAULT;
    private int columns;
    private int rows;
    
    public GridLayout() {
        this(1, 1);
    }
    
    public GridLayout(final int columns, final int rows) {
        this.columns = columns;
        this.rows = rows;
    }
    
    public final void measure(final Element element, final int width, final LayoutBox size) {
        this.layoutChildren(element, false, width, size);
    }
    
    public final void layout(final Element element) {
        this.layoutChildren(element, true, element.getWidth(), null);
    }
    
    // apply == true places the children, otherwise only the preferred size is computed into size.
    private void layoutChildren(final Element element, final boolean apply, final int width, final LayoutBox size) {
        final Bounds insets = element.getInsets();
        final LayoutBox minSize = element.getMinimumSize();
        final Point spacing = element.getSpacing();
        // Gaps sit only between cells, e.g. 3 columns with spacing.x 4 give 8.
        final int horizontalGaps = spacing.x * (this.columns - 1);
        final int verticalGaps = spacing.y * (this.rows - 1);
        final int innerWidth = width - insets.left - insets.right;
        // The height always comes from the element's current height, even while measuring.
        final int innerHeight = element.getHeight() - insets.top - insets.bottom;
        // Integer division, e.g. inner width 100, 3 columns and gaps 8 give (100 - 8) / 3 = 30,
        // leaving 2 px unused on the right.
        final int cellWidth = (innerWidth - horizontalGaps) / this.columns;
        final int cellHeight = (innerHeight - verticalGaps) / this.rows;
        int column = 0;
        int row = 0;
        int maxWidth = 0;
        int maxHeight = 0;
        for (Element child = element.getFirstChild(); child != null; child = child.nextSibling) {
            if (child.isVisible()) {
                if (apply) {
                    // Column c starts at insets.left + c * (cellWidth + spacing.x); with the
                    // example above, column 2 starts 68 px past the left inset.
                    child.setBounds(insets.left + column * (cellWidth + spacing.x), insets.top + row * (cellHeight + spacing.y), cellWidth, cellHeight);
                }
                else {
                    // Children are measured against the whole inner width, not a cell width.
                    final LayoutBox preferredSize = child.getPreferredSize(innerWidth);
                    maxWidth = Math.max(maxWidth, preferredSize.width);
                    maxHeight = Math.max(maxHeight, preferredSize.height);
                }
                // Row-major advance; once the last cell of the last row is filled the loop stops.
                if (++column >= this.columns) {
                    column = 0;
                    if (++row >= this.rows) {
                        break;
                    }
                }
            }
        }
        if (!apply) {
            // Every cell is assumed as large as the biggest child, e.g. a widest child of 20 with
            // 3 columns and gaps 8 gives 68 plus insets, raised to the minimum width if that is
            // larger.
            size.width = insets.left + Math.max(minSize.width, maxWidth * this.columns + horizontalGaps) + insets.right;
            size.height = insets.top + Math.max(minSize.height, maxHeight * this.rows + verticalGaps) + insets.bottom;
        }
    }
    
    static {
        // Shared 1x1 grid.
        DEFAULT = new GridLayout();
    }
}
