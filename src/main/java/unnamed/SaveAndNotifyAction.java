/*
 * Shows a message in the GameScreen's top bar: it applies the stored style class and text to the
 * top-bar controller, then makes the top-bar panel visible. Nothing is saved here.
 */
package unnamed;

final class SaveAndNotifyAction implements Action {
	private final String styleClass;
	private final String text;
	private final GameScreen screen;
	SaveAndNotifyAction(GameScreen screen, String styleClass, String text) {
		this.screen = screen;
		this.styleClass = styleClass;
		this.text = text;
	}

	public final boolean execute() {
		GameScreen.getTopBarController(screen).setStyleClass(styleClass);
		GameScreen.getTopBarController(screen).setText(text);
		GameScreen.getTopBarPanel(screen).setVisible(true);
		return true;
	}
}
