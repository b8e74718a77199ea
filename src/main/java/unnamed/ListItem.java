package unnamed;

/**
 * An action widget in a list.<br>
 * It can have an action fired by the pointing device and/or keyboard
 * (<i>onaction</i>) or using the {@link #setAction(String)} method.
 * <p>
 * The default layout is a <i>FlowLayout</i>.
 * 
 * 
 * @see ActionWidget
 */
public class ListItem extends ActionWidget {

    /**
     * One instance is shared by every list item as its default layout.
     */
    private static final ItemEventListener listLayout = new LinearLayout(
            true, Alignment.FILL);

    public ListItem() {

        this("listitem");
    }

    public ListItem(final String defaultTagName) {

        super(defaultTagName);
    }

    /**
     * Only the layout default differs; every other default comes from the superclass.
     */
    protected final Object getDefaultValue(final String name) {

        if ("layout"
                .equals(name)) {

            return listLayout;
        }

        return super.getDefaultValue(name);
    }
}
