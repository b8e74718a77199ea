package unnamed;

public final class PopupMenu extends ItemList {

	private final MenuButton owner;

	private final ViewLocation position;

	private final FocusNavigator menuContainer;

	public PopupMenu(MenuButton owner) {
		super("menupopup");

		this.owner = owner;
		this.position = new ViewLocation(null, -1, -1);

		menuContainer = new MenuContainer(this, this, true, owner);
	}

	public MenuButton getOwner() {
		return owner;
	}

	public FocusNavigator getOwnFocusNavigator() {
		return menuContainer;
	}

	public ItemInfo getItemInfo() {
		return position;
	}

	public boolean isInteractive() {
		return owner.isInteractive();
	}

	/**
	 * Compute the popup location from the given position and show it on the desktop.
	 */
	public void showAt(Desktop desktop, int x, int y) {
		// Without a desktop nothing is shown. Height is capped to the desktop, and x moves left so
		// the right edge fits, e.g. dw 240, w 100, x 180 gives 140.
		if (desktop != null) {
			// x and y come in the owner's parent frame; the popup is placed in the desktop's.
			for (Element e = owner.parent; e != null; e = e.parent) {
				x += e.getX();
				y += e.getY();
			}
			int dw = desktop.getWidth();
			int dh = desktop.getHeight();

			LayoutBox box = getPreferredSize(dw);

			int w = box.width;
			int h = Math.min(box.height, dh);

			int xx = x;

			if (!(x + w <= dw)) {
				xx = dw - w;
			}

			position.x = xx;
			// Stores y - h, e.g. y 300 and h 80 give 220.
			position.y = y - h;
			desktop.addOverlay(this);
		}
	}

	/**
	 * Does nothing without a parent; child MenuButton popups are closed before this one is
	 * disposed.
	 */
	public void hidePopup() {
		if (parent == null) {
			return;
		}
		for (Element item = getFirstChild(); item != null; item = item.nextSibling) {
			if (item instanceof MenuButton) {
				((MenuButton) item).hidePopup();
			}
		}
		dispose();
	}

	/**
	 * Removing any item clears focus.
	 */
	protected void onChildRemoved(Element item) {
		menuContainer.clearFocus();
	}

}
