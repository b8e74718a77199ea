/*
 * Non-focusable indicator for a ScrollPane. Its default layout-data follows the pane's
 * orientation: the pane's first indicator goes WEST or NORTH, any other goes EAST or SOUTH. Other
 * attributes fall back to the superclass.
 */
package unnamed;

public final class TabButton extends FocusableWidget {
	private final ScrollPane pane;

	public TabButton(ScrollPane pane, String id) {
		super(id);
		this.pane = pane;
		focusable = false;
	}

	protected final Object getDefaultValue(String attr) {
		if ("layout-data".equals(attr)) {
			if (ScrollPane.isHorizontal(pane)) {
				if (this == ScrollPane.getFirstIndicatorOf(pane)) {
					return GameMode2.WEST;
				} else {
					return GameMode2.EAST;
				}
			} else {
				if (this == ScrollPane.getFirstIndicatorOf(pane)) {
					return GameMode2.NORTH;
				} else {
					return GameMode2.SOUTH;
				}
			}
		}
		return super.getDefaultValue(attr);
	}
}
