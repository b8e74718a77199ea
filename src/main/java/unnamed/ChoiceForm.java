/*
 * A widget that opens a separate choice screen when its action fires. The choice screen holds a
 * scroll pane that contains a radio group, and the widget returns to the screen it left
 * afterwards. The constructor builds the container, the choice screen and the radio group. The
 * container becomes the widget's only real child, because later addChild calls are dropped.
 * fireAction stores the desktop's current screen and its cleanupWhenRemoved flag before switching
 * screens. The static restorePreviousScreen shows that screen again and puts the flag back, so it
 * has work to do only after fireAction has run. The other static helpers let the widget's
 * collaborators read or set the selected button, the placeholder and the title.
 */
package unnamed;

public final class ChoiceForm extends ActionWidget {

	private final Element container;
	private final XmlScreen choiceScreen;
	private final RadioGroup radioGroup;
	private XmlScreen previousScreen;

	private boolean savedCleanupWhenRemoved = false;
	private RadioButton selectedButton = null;

	private String title = null;

	private Element placeholder;

	public ChoiceForm() {
		this("choice");
	}

	private ChoiceForm(String id) {
		super(id);

		this.container = new PlaceholderItem(this, "choicecontainer");
		// This goes through super.addChild because this class's own addChild returns without
		// adding anything.
		super.addChild(this.container);
		// Choice Screen
		this.choiceScreen = new ScreenHandler(this, "choicescreen");
		this.choiceScreen.invalidate();
		this.choiceScreen.setTitle(org.kalmeo.kuix.core.f.a_14("PLEASE_SELECT"));
		// Create default elements
		final ScrollPane scrollPane = new ScrollPane();
		this.choiceScreen.addChild(scrollPane);

		this.radioGroup = new RadioGroupHandler(this, "choiceradiogroup");
		scrollPane.addChild(this.radioGroup);
	}

	public final boolean setAttribute(String name, String value) {
		if ("title".equals(name)) {
			this.title = value;
			// The value is kept in the field as well, so getTitle can hand it back later, and it
			// becomes the choice screen's heading at once.
			this.choiceScreen.setTitle(value);
			return true;
		}
		return super.setAttribute(name, value);
	}

	public final Element getInternalChild(String id) {
		// Each of the three internal ids maps to a part built in the constructor. Any other id
		// falls through to the parent's lookup.
		if ("choicecontainer".equals(id)) {
			return this.container;
		}
		if ("choicescreen".equals(id)) {
			return this.choiceScreen;
		}
		if ("choiceradiogroup".equals(id)) {
			return this.radioGroup;
		}
		return super.getInternalChild(id);
	}

	/**
	 * The choice screen is no child of this widget, so it takes this widget's data provider for the
	 * bindings of its radio group (a list of choices bound to the data).
	 */
	public final void onAdded() {
		super.onAdded();
		this.choiceScreen.setComponent(getContext(this));
		this.choiceScreen.onAdded();
	}

	public final RadioGroup getSelectionGroup() {
		return this.radioGroup;
	}

	public final ItemEventListener getLayout() {
		return GridLayout.DEFAULT;
	}

	public final Element findComponent(String id) {
		// The choice screen is searched first, so an id found both there and in the parent
		// resolves to the choice screen's element.
		final Element element = this.choiceScreen.findComponent(id);
		return element == null ? super.findComponent(id) : element;
	}

	// Added children are ignored
	public final Element addChild(Element element) {
		return this;
	}

	public final void cleanUp() {
		super.cleanUp();
		// The choice screen also has to be cleaned here, because it is not a child that
		// super.cleanUp would reach.
		this.choiceScreen.cleanUp();
	}

	public final boolean fireAction() {
		final Desktop desktop = org.kalmeo.kuix.core.f.a_3().a_2();
		if (desktop != null) {
			if (this.selectedButton != null) {
				// When a button was chosen earlier, the container is put back in its place before
				// the list opens again.
				this.selectedButton.replaceWith(this.container);
			}
			previousScreen = desktop.getCurrentScreen();
			// The current screen's clean-up flag is saved and forced to false while the choice
			// screen shows; restorePreviousScreen puts it back.
			this.savedCleanupWhenRemoved = previousScreen.cleanupWhenRemoved;
			previousScreen.cleanupWhenRemoved = false;
			desktop.setCurrentScreen(this.choiceScreen);
		}
		return super.fireAction();
	}

	static RadioButton getSelectedButton(ChoiceForm form) {
		return form.selectedButton;
	}

	static Element getPlaceholder(ChoiceForm form) {
		return form.placeholder;
	}

	static Element setPlaceholder(ChoiceForm form, Element placeholder) {
		form.placeholder = placeholder;
		return placeholder;
	}

	static String getTitle(ChoiceForm form) {
		return form.title;
	}

	static void restorePreviousScreen(ChoiceForm form) {
		// The null check, together with clearing previousScreen afterwards, makes a second call do
		// nothing, so the saved flag is restored only once per fireAction.
		if (form.previousScreen != null) {
			form.previousScreen.show();
			form.previousScreen.cleanupWhenRemoved = form.savedCleanupWhenRemoved;
			form.previousScreen = null;
		}
	}

	static Element getContainer(ChoiceForm form) {
		return form.container;
	}

	static RadioButton setSelectedButton(ChoiceForm form, RadioButton selectedButton) {
		form.selectedButton = selectedButton;
		return selectedButton;
	}
}
