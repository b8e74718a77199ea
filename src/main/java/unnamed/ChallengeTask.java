package unnamed;

// Takes a user who can no longer be challenged out of the arena's user list
final class ChallengeTask implements Action {

	private final OnlineArenaFrame frame;

	private final OnlineUser user;

	ChallengeTask(OnlineArenaFrame frame, OnlineUser user) {
		this.frame = frame;
		this.user = user;
	}

	/**
	 * Always returns true.
	 */
	public boolean execute() {
		UserListState model = OnlineArenaFrame.getDataModel(frame);
		OnlineUser listed = OnlineArenaFrame.findUserIn(frame, user);
		if (listed != null) {
			model.removeProperty("userList", listed);
		}
		model.notifyChanged("userCount");
		// With the last user gone, the waiting widget takes the list's place.
		if (model.getUserCount() == 0) {
			OnlineArenaFrame.refreshUserWidgets(frame);
		}
		return true;
	}

}
