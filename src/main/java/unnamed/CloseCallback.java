package unnamed;

// Callback to cancel or close waiting messages
final class CloseCallback implements Action {

	private final OnlineArenaFrame screen;

	CloseCallback(OnlineArenaFrame screen) {
		this.screen = screen;
	}

	/**
	 * The frame is shown again before the message is removed; always returns true.
	 */
	public boolean execute() {
		// Showing the frame again
		screen.show();
		// remove displayed message
		org.kalmeo.kuix.core.f.a().remove(OnlineArenaFrame.getMessageHandler(screen));
		return true;
	}

}
