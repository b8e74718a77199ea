package unnamed;

public final class TabButton extends FocusableWidget {
	private final ScrollPane menu;

	public TabButton(ScrollPane menu, String id) {
		super(id);
		this.menu = menu;
		focusable = false;
	}

	/**
	 * Only layout-data is overridden; the first indicator is laid out differently, depending on
	 * orientation.
	 */
	protected final Object getDefaultValue(String attr) {
		if ("layout-data".equals(attr)) {
			if (ScrollPane.isHorizontal(menu)) {
				if (this == ScrollPane.getFirstIndicatorOf(menu)) {
					return GameMode2.WEST;
				} else {
					return GameMode2.EAST;
				}
			} else {
				if (this == ScrollPane.getFirstIndicatorOf(menu)) {
					return GameMode2.NORTH;
				} else {
					return GameMode2.SOUTH;
				}
			}
		}
		return super.getDefaultValue(attr);
	}
}
