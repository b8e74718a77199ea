package unnamed;

// Callback to hide the top bar panel and reset the timer task
final class ResetCallback implements Action {

	private final GameScreen screen;

	ResetCallback(GameScreen screen) {
		this.screen = screen;
	}

	/**
	 * Always returns true after hiding the panel and dropping the task.
	 */
	public boolean execute() {
		GameScreen.getTopBarPanel(screen).setVisible(false);
		screen.timerTask = null;
		return true;
	}

}
