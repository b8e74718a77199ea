/*
 * Action that stores the screen's challenge request, built from the stored question and the
 * "chlAcc" and "chlRej" strings, when executed.
 */
package unnamed;

// Callback showing the accept/reject alert
final class AccountCallback implements Action {

	private final OnlineArenaFrame screen;

	private final String question;

	AccountCallback(OnlineArenaFrame screen, String question) {
		this.screen = screen;
		this.question = question;
	}

	public boolean execute() {
		OnlineArenaFrame.setChallengeRequest(screen, org.kalmeo.kuix.core.f.a(question, 784, "chlAcc", "chlRej"));
		return true;
	}

}
