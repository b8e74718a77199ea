/*
 * Pushes the owning screen's current game onto its screen manager; always returns true.
 */
package unnamed;

final class RefreshAction2 implements Action {
	private final ChallengeScreen owner;
	RefreshAction2(ChallengeScreen owner) {
		this.owner = owner;
	}

	public final boolean execute() {
		ChallengeScreen.getScreenManager(owner).push(ChallengeScreen.getCurrentGame(owner));
		return true;
	}
}
