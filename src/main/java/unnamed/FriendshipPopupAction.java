/*
 * Stores what f.a returns for the friendship-request XML and the opponent as the screen's
 * challenge popup, marked for cleanup when removed.
 */
package unnamed;

import org.kalmeo.kuix.core.f;

final class FriendshipPopupAction implements Action {
	private final ChallengeScreen owner;
	FriendshipPopupAction(ChallengeScreen owner) {
		this.owner = owner;
	}

	public final boolean execute() {
		ChallengeScreen.setChallengePopup(owner, f.a("/request_friendship_pp.xml", ChallengeScreen.getOpponent(owner)));
		ChallengeScreen.getChallengePopup(owner).setCleanupWhenRemoved(true);
		return true;
	}
}
