/*
 * Builds a Hashing from the loaded account, opponent and received game, stores it as the screen's
 * incoming dialog, then pushes that dialog on screen.
 */
package unnamed;

final class CreateRequestAction implements Action {
	private final ChallengeScreen owner;
	CreateRequestAction(ChallengeScreen owner) {
		this.owner = owner;
	}

	public final boolean execute() {
		ChallengeScreen.setIncomingDialog(owner, new Hashing(false, ChallengeScreen.getContext(owner).loadAccount(), ChallengeScreen.getOpponent(owner), ChallengeScreen.getReceivedGame(owner)));
		ChallengeScreen.getScreenManager(owner).push(ChallengeScreen.getIncomingDialog(owner));
		return true;
	}
}
