/*
 * Tab control that keeps each tab's button in a horizontal scroll strip and the tab's body in a
 * separate container, with only the current tab visible. addChild places a TabItem's button and
 * body, setCurrentTabItem swaps selection and visibility and scrolls the strip, and moveSelection
 * walks the buttons cyclically to fire the next enabled one. An optional default tab item, created
 * lazily through getInternalChild, is shown only while no tab is current. handleKey switches tabs
 * on the two configured keys and passes other keys to the current tab's focus navigator.
 */
package unnamed;

public final class TabFolder extends ItemList {

	// Attributes
	private int backwardTabKey = 4;
	/**
	 * Key codes compared in handleKey; setAttribute can replace either one.
	 */
	private int forwardTabKey = 8;
	// Children
	private final ScrollPane buttonsContainer = new LayoutDataItem(this, "tabfolderbuttonscontainer", false);
	/**
	 * Holds the tab bodies and the default item; setCurrentTabItem accepts only items whose parent
	 * is this container.
	 */
	private final Element tabContainer;
	// Properties
	private TabItem currentTabItem;
	/**
	 * Null until getInternalChild first asks for it.
	 */
	private TabItem defaultTabItem;

	public TabFolder() {
		this("tabfolder");
	}

	/**
	 * The strip is added before the content container, and both through super.addChild, because
	 * this class's addChild accepts only TabItems.
	 */
	private TabFolder(String uiClass) {
		super(uiClass);
		this.buttonsContainer.setHorizontal(true);
		this.buttonsContainer.setScrollBarShown(false);
		this.buttonsContainer.setIndicatorsShown(true);
		super.addChild(this.buttonsContainer);
		this.tabContainer = new SkinnedItem(this, "tabfoldercontainer");
		super.addChild(this.tabContainer);
	}

	/**
	 * Handled names return true; any other name goes to ItemList.
	 */
	public boolean setAttribute(String name, String value) {
		if ("backwardtabkey".equals(name)) {
			this.backwardTabKey = org.kalmeo.kuix.core.h.b_3(value);
			return true;
		}
		if ("forwardtabkey".equals(name)) {
			this.forwardTabKey = org.kalmeo.kuix.core.h.b_3(value);
			return true;
		}
		return super.setAttribute(name, value);
	}

	public Object getAttribute(String name) {
		if ("currenttabitem".equals(name)) {
			return this.currentTabItem;
		}
		return super.getAttribute(name);
	}

	/**
	 * The default item is created on the first request and put into the tab container at once.
	 */
	public Element getInternalChild(String name) {
		if ("tabfolderdefaulttabitem".equals(name)) {
			if (this.defaultTabItem == null) {
				this.defaultTabItem = new TabItem();
				this.updateDefaultTabItem();
			}
			return this.defaultTabItem;
		}
		if ("tabfolderbuttonscontainer".equals(name)) {
			return this.buttonsContainer;
		}
		if ("tabfoldercontainer".equals(name)) {
			return this.tabContainer;
		}
		return super.getInternalChild(name);
	}

	public boolean isCyclic() {
		return false;
	}

	public ItemEventListener getLayout() {
		return LayoutManagerImpl.INSTANCE;
	}

	public TabItem getCurrentTabItem() {
		return this.currentTabItem;
	}

	/**
	 * Ignored unless the item is null or already a child of the tab container. Null means no
	 * current tab, which shows the default item and hides the strip indicators.
	 */
	public void setCurrentTabItem(TabItem tabItem) {
		if (tabItem == null || tabItem.parent == this.tabContainer) {
			if (this.currentTabItem != null) {
				this.currentTabItem.setSelected(false, false);
				this.currentTabItem.setVisible(false);
			}
			this.currentTabItem = tabItem;
			if (this.currentTabItem != null) {
				this.currentTabItem.setSelected(true, false);
				this.currentTabItem.setVisible(true);
				this.buttonsContainer.scrollToChild(this.currentTabItem.getButton(), false);
			}
			if (this.defaultTabItem != null) {
				this.defaultTabItem.setVisible(this.currentTabItem == null);
				this.buttonsContainer.setIndicatorsShown(this.currentTabItem != null);
			}
		}
	}

	/**
	 * Also re-adds the default item after clear has emptied the container.
	 */
	private void updateDefaultTabItem() {
		if (this.defaultTabItem != null) {
			this.tabContainer.addChild(this.defaultTabItem);
			this.defaultTabItem.setVisible(this.currentTabItem == null);
			this.buttonsContainer.setIndicatorsShown(this.currentTabItem != null);
		}
	}

	/**
	 * Other element types are dropped, and an item already in the container is ignored so its
	 * button is not added twice. The first selectable item, or any later one that is focusable and
	 * selectable, becomes current, while the rest start hidden.
	 */
	public Element addChild(Element element) {
		if (element instanceof TabItem) {
			TabItem tabItem = (TabItem) element;
			if (tabItem == null || tabItem.parent == this.tabContainer) {
				return this;
			}
			this.buttonsContainer.addChild(tabItem.getButton());
			this.tabContainer.addChild(tabItem);
			if ((this.currentTabItem == null || tabItem.isFocusable()) && tabItem.canSelect()) {
				this.setCurrentTabItem(tabItem);
			} else {
				tabItem.setVisible(false);
			}
		}
		return this;
	}

	public void resetItems() {
		if (this.defaultTabItem != null) {
			this.defaultTabItem.dispose();
		}
		super.resetItems();
	}

	/**
	 * The default item is re-added before the selection is cleared, so that
	 * setCurrentTabItem(null) then makes it visible.
	 */
	public void clear() {
		this.tabContainer.clear();
		this.updateDefaultTabItem();
		this.setCurrentTabItem(null);
	}

	/**
	 * Starts from the current tab's button, or from the first or last button when there is none,
	 * and wraps at either end. The first enabled button found has its action fired. If the walk
	 * returns to the starting button, unselect clears the current tab, and the starting button
	 * itself is never fired.
	 */
	protected void moveSelection(boolean next, boolean unselect) {
		Element node = this.currentTabItem != null ? this.currentTabItem.getButton() : (next ? this.buttonsContainer.getScrollContainer().getFirstChild() : this.buttonsContainer.getScrollContainer().getLastChild());
		Element origin = node;
		while (node != null) {
			node = next ? node.nextSibling : node.previousSibling;
			if (node == null) {
				node = next ? this.buttonsContainer.getScrollContainer().getFirstChild() : this.buttonsContainer.getScrollContainer().getLastChild();
			}
			// Only reached when the strip has no buttons, and the loop condition then ends the
			// walk.
			if (node == null) {
				continue;
			}
			if (node == origin) {
				break;
			}
			if (((CheckBox) node).isEnabled()) {
				((CheckBox) node).fireAction();
				return;
			}
		}
		if (unselect) {
			this.setCurrentTabItem(null);
		}
	}

	public void selectNext() {
		this.moveSelection(true, false);
	}

	/**
	 * With no current tab every key is refused. The tab keys are checked only for event types 10
	 * and 12.
	 */
	public boolean handleKey(byte type, int key) {
		if (this.currentTabItem != null) {
			if (type == 10 || type == 12) {
				if (key == this.backwardTabKey) {
					this.moveSelection(false, false);
					return true;
				}
				if (key == this.forwardTabKey) {
					this.moveSelection(true, false);
					return true;
				}
			}
			return this.currentTabItem.getFocusNavigator().handleKey(type, key);
		}
		return false;
	}

	protected void addTabItem(Element element, boolean after) {
		if (after) {
			addChild(element);
		} else {
			insertChild(element, getFirstChild(), false);
		}
	}

	/**
	 * Moves focus to the folder itself so it is not left on a removed child.
	 */
	protected void onChildRemoved(Element element) {
		FocusNavigator navigator = getFocusNavigator();
		if (navigator != null) {
			navigator.setFocused(this);
		}
	}
}
