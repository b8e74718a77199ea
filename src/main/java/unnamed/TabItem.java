package unnamed;

/**
 * One tab of a TabFolder: the content, plus the button that the folder shows in its button row.
 * It keeps its own focus navigator for its content.
 */
public final class TabItem extends Element {

    private final TabItemButton button;
    private final FocusNavigator navigator;
    /**
     * Set from the "selected" attribute: such a tab becomes the current one when it is added.
     */
    private boolean selected = false;

    public TabItem() {
        super("tabitem");
        button = new TabItemButton(this);
        navigator = new FocusNavigator(this, false);
    }

    public boolean setAttribute(String name, String value) {
        if ("label".equals(name)) {
            button.setText(value);
            return true;
        }
        if ("icon".equals(name)) {
            button.setIconText(value);
            return true;
        }
        if ("enabled".equals(name)) {
            button.setEnabled(Edge.parseBoolean(value));
            return true;
        }
        if ("selected".equals(name)) {
            selected = Edge.parseBoolean(value);
            return true;
        }
        return super.setAttribute(name, value);
    }

    public Element getInternalChild(String tag) {
        if ("tabitembutton".equals(tag)) {
            return button;
        }
        return super.getInternalChild(tag);
    }

    /**
     * The button of this tab.
     */
    public TabItemButton getButton() {
        return button;
    }

    public FocusNavigator getOwnFocusNavigator() {
        return navigator;
    }

    public boolean isFocusable() {
        return selected;
    }

    /**
     * A tab can become current only while its button is enabled.
     */
    public boolean canSelect() {
        return button.isEnabled();
    }

    public void setSelected(boolean selected, boolean fire) {
        button.setSelected(selected);
    }

    /**
     * The button leaves the button row together with its tab.
     */
    protected void onRemoved(Element parent) {
        button.dispose();
    }

    /**
     * The folder of a tab: the parent of the folder's tab container, or null.
     */
    static TabFolder folderOf(TabItem tab) {
        if (tab.parent != null && tab.parent.parent instanceof TabFolder) {
            return (TabFolder) tab.parent.parent;
        }
        return null;
    }
}
