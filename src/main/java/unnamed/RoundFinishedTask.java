package unnamed;

final class RoundFinishedTask implements Action {
	private final ChallengeChatScreen owner;
	RoundFinishedTask(ChallengeChatScreen owner) {
		this.owner = owner;
	}

	/**
	 * Shows the round once both sides have built it. A round dropped by onPause is not shown.
	 */
	public final boolean execute() {
		if (ChallengeChatScreen.getGameRound(owner) != null) {
			ChallengeChatScreen.getScreenManager(owner).push(ChallengeChatScreen.getGameRound(owner));
		}
		return true;
	}
}
