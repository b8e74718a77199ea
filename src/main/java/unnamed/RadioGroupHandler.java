/*
 * Keeps a ChoiceForm's record of the selected radio button in step with the group. A new selection
 * puts the container back in place of the old button, if that button is empty, and records the new
 * one. It then invalidates the container and restores the previous screen before the group's own
 * selection runs.
 */
package unnamed;

final class RadioGroupHandler extends RadioGroup {
	
	private final ChoiceForm owner;

	RadioGroupHandler(ChoiceForm owner, String name) {
		super(name);
		this.owner = owner;
	}
	
	public final String getTypeName() {
		return "radiogroup";
	}
	
	public final void selectButton(RadioButton button, boolean propagateChange) {
		if (button != ChoiceForm.getSelectedButton(owner)) {
			// Only an old button with no children is swapped back for the form's container.
			if (ChoiceForm.getSelectedButton(owner) != null && ChoiceForm.getSelectedButton(owner).getFirstChild() == null) {
				ChoiceForm.getSelectedButton(owner).replaceWith(ChoiceForm.getContainer(owner));
			}
			ChoiceForm.setSelectedButton(owner, button);
		}
		ChoiceForm.getContainer(owner).invalidate();
		ChoiceForm.restorePreviousScreen(owner);
		// on selectionne le bouton
		super.selectButton(button, propagateChange);
	}

}
