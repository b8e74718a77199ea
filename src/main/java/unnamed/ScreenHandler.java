/*
 * Acts as the choice screen of a ChoiceForm. On a bubbling cancel, the key goes to the desktop's
 * top panel when one exists. Otherwise the form's previous screen is restored.
 */
package unnamed;

final class ScreenHandler extends XmlScreen {

	private final ChoiceForm owner;

	ScreenHandler(ChoiceForm owner, String filePath) {
		super(filePath);
		this.owner = owner;
	}

	public final String getTypeName() {
		return "screen";
	}

	protected boolean onCancel(MenuButton source, boolean capture, boolean bubble) {
		if (bubble) {
			FocusNavigator container;
			if ((container = getDesktop().getTopPanel()) != null) {
				container.handleKey((byte) 10, 16);
				return true;
			}
		}
		ChoiceForm.restorePreviousScreen(owner);
		return true;
	}

}
