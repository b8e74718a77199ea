package unnamed;

/**
 * A form control that allows the selection of a single option within a group.
 *
 */
public final class RadioButton extends CheckBox {

    /**
     * The value this radio button represents.
     */
    private String value;

    /**
     * Constructs a new RadioButton with the default tag name.
     */
    public RadioButton() {
        super("radiobutton");
    }

    /**
     * Constructs a new RadioButton with the specified tag name.
     *
     * @param tagName The tag name of the radio button.
     */
    private RadioButton(String tagName) {
        super(tagName);
    }

    public final boolean setAttribute(String name, String value) {
        if ("value".equals(name)) {
            // A new value makes the group re-check whether this button should be selected.
            this.value = value;

            RadioGroup group = this.getGroup();
            if (group != null) {
                group.selectIfMatching(this);
            }
            return true;
        }
        return super.setAttribute(name, value);
    }

    public final Object getAttribute(String name) {
        if ("value".equals(name)) {
            return value;
        }
        return super.getAttribute(name);
    }

    public final void setSelected(boolean selected) {
        // This routes through the group, so a grouped button is selected only via its group.
        updateChecked(selected, true);
    }

    protected final void updateChecked(boolean checked, boolean throughGroup) {
        if (throughGroup) {
            // Retrieve the group
            RadioGroup group = getGroup();
            if (group == null) {
                super.setSelected(checked);
                return;
            }

            // Inside a group, the checked argument is not passed on. The group is asked to select
            // this button.
            group.selectButton(this, true);

        } else {
            // This path bypasses the group and sets the state directly.
            super.setSelected(checked);
        }
    }

    public final String getValue() {
        return value;
    }

    /**
     * Retrieves the RadioGroup this button belongs to.
     *
     * @return The RadioGroup, or null if the parent is not a RadioGroup.
     */
    private RadioGroup getGroup() {
        // Only the direct parent counts as the group.
        if (super.parent instanceof RadioGroup) {
            return (RadioGroup) super.parent;
        }
        return null;
    }

}
