package unnamed;

final class SaveAndNotifyAction implements Action {
	private final String key;
	private final String value;
	private final GameScreen screen;
	SaveAndNotifyAction(GameScreen screen, String key, String value) {
		this.screen = screen;
		this.key = key;
		this.value = value;
	}

	/**
	 * Sets the title and message before making the top bar panel visible, so it never shows stale
	 * text.
	 */
	public final boolean execute() {
		GameScreen.getTopBarController(screen).setStyleClass(key);
		GameScreen.getTopBarController(screen).setText(value);
		GameScreen.getTopBarPanel(screen).setVisible(true);
		return true;
	}
}
