package unnamed;

// Callback showing the accept/reject alert
final class AccountCallback implements Action {

	private final OnlineArenaFrame screen;

	private final String username;

	AccountCallback(OnlineArenaFrame screen, String username) {
		this.screen = screen;
		this.username = username;
	}

	/**
	 * The result is stored as the screen's challenge request; always returns true.
	 */
	public boolean execute() {
		OnlineArenaFrame.setChallengeRequest(screen, org.kalmeo.kuix.core.f.a(username, 784, "chlAcc", "chlRej"));
		return true;
	}

}
