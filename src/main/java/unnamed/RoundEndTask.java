package unnamed;

final class RoundEndTask implements Action {
	private final ChallengeChatScreen owner;
	RoundEndTask(ChallengeChatScreen owner) {
		this.owner = owner;
	}

	public final boolean execute() {
		// The dialog for the opponent's game is stored before it is shown, so cancelRequests can
		// remove it later.
		Hashing request = ChallengeChatScreen.setPendingRequest(owner, new Hashing(false, ChallengeChatScreen.getGame(owner).loadAccount(), ChallengeChatScreen.getOpponent(owner), ChallengeChatScreen.getOpponentGame(owner)));
		ChallengeChatScreen.getScreenManager(owner).push(request);
		return true;
	}
}
