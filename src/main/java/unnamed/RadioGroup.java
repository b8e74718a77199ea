package unnamed;

import org.kalmeo.kuix.core.f;

/**
 * A RadioGroup is an ItemList that manages its RadioButton children so that
 * only one can be selected at a time. The selection can be read through the
 * 'selectedradiobutton' property of the RadioGroup, or through the 'value'
 * property, which is the value of the selected RadioButton.
 * <p>
 * The RadioGroup also holds the value attribute: a value set before the
 * RadioButton with that value is added is applied when that button is added.
 *
 * @see RadioButton
 */
public class RadioGroup extends ItemList {

	/**
	 * The currently selected button.
	 */
	private RadioButton selectedButton = null;
	private String onChangeHandler;
	
	/**
	 * Value set through the 'value' attribute while no button with that value
	 * was present. It is applied when a button with that value is added.
	 */
	private String pendingValue;

	public RadioGroup() {
		this("radiogroup");
	}

	public RadioGroup(String compType) {
		super(compType);
	}

	/**
	 * Support setting the selected button through the value attribute.  The
	 * radio group will set the first button with the matching value to the 
	 * selected state.  If none match, then *no* button will be selected.
	 */
	public final boolean setAttribute(String key, String value) {
		if ("value".equals(key)) {
			selectButtonWithValue(value);
			return true;
		}

		if ("onchange".equals(key)) {
			onChangeHandler = value;
			return true;
		}

		return super.setAttribute(key, value);
	}
	
	/**
	 * The 'value' property can be set at the top level of all radio groups.  This
	 * requires that the RadioGroup has a "value" property to store the id set 
	 * from the XML value="..." attribute.  For example,
	 * <p><code>
	 * &lt;radiogroup value="first"&gt;<br/>
	 * 	&lt;radiobutton value="first" text="First" /&gt;<br/>
	 * 	&lt;radiobutton value="second" text="Second" /&gt;<br/>
	 * &lt;/radiogroup&gt;
	 * </code></p>
	 */
	public final Object getAttribute(String key) {
		if ("value".equals(key)) {
			if (selectedButton != null) {
				return selectedButton.getValue();
			}
			return null;
		}
		
		if ("selectedradiobutton".equals(key)) {
			return selectedButton;
		}
		
		return super.getAttribute(key);
	}
	
	/**
	 * Called by a RadioButton child of the group. Selecting the button that is
	 * already selected changes nothing. The onchange handler is only called
	 * when isKeyboard is set.
	 */
	public void selectButton(RadioButton button, boolean isKeyboard) {
		// A button from another group is ignored. Null is accepted and clears the selection.
		if ((button != null) && (button.parent != this))
			return;
			
		// Any explicit selection, including a clear, drops a value still waiting for its button,
		// so a button added later cannot override it.
		pendingValue = null;
		if (selectedButton != button) {
			// The old button is unchecked before the new one is checked, so at most one button is
			// checked at any time.
			if (selectedButton != null) {
				selectedButton.updateChecked(false, false);
			}
	
			selectedButton = button;
			if (selectedButton != null) {
				selectedButton.updateChecked(true, false);
			}

			if ((isKeyboard) && (onChangeHandler != null)) {
				f.a(f.a(onChangeHandler, this));
			}
		}
	}
	
	private void selectButtonWithValue(String buttonId) {
		if (buttonId != null) {
			Element node = getFirstChild();
			while (node != null) {
				if (node instanceof RadioButton) {
					RadioButton button = ((RadioButton) node);
					if (buttonId.equals(button.getValue())) {
						selectButton(button, false);
						return;
					}
				}
				node = node.nextSibling;
			}
		}
		// no button has the value, then deselect all
		selectButton(null, false);
		// This is set after the clear above, because selectButton resets it. A null value leaves
		// no button selected and nothing pending.
		pendingValue = buttonId;
	}

	/**
	 * Override to select an added radio button if it matches
	 */
	public final Element addChild(Element child) {
		// The child is added first. selectIfMatching skips any button whose group is not this one.
		super.addChild(child);
		if (child instanceof RadioButton) {
			selectIfMatching((RadioButton) child);
		}
		return this;
	}

	/**
	 * Clear our selected button reference
	 */
	public final void clear() {
		selectedButton = null;
		pendingValue = null;
		super.clear();
	}

	/**
	 * When we add a button, it becomes the selected one if
	 * <ol>
	 * <li>the 'selected' property of the RadioButton is set, or</li>
	 * <li>its value matches the pending 'value' attribute of the RadioGroup.</li>
	 * </ol>
	 */
	protected final void selectIfMatching(RadioButton button) {
		if (button == null)
			return;

		if (button.parent != this)
			return;
		
		// A button whose own 'selected' flag is set is selected even when no value is pending. If
		// several buttons qualify, the last one added ends up selected.
		boolean isSelected = button.isSelected() || ((pendingValue != null) && pendingValue.equals(button.getValue()));
		if (isSelected) {
			selectButton(button, false);
		}
	}

	protected final void removeChild(Element child) {
		// The selection is cleared before the child goes, so selectedButton never refers to a
		// removed button and 'value' then reads null.
		if (child == selectedButton) {
			selectButton(null, false);
		}
		super.removeChild(child);
	}
}
