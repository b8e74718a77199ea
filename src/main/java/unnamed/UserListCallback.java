package unnamed;

// Callback for a "userList" message
final class UserListCallback implements Action {

	private final OnlineArenaFrame screen;

	private final byte data[];

	UserListCallback(OnlineArenaFrame screen, byte data[]) {
		this.screen = screen;
		this.data = data;
	}

	/**
	 * Always returns true; any exception from malformed data is swallowed and the rest of the
	 * update is skipped.
	 */
	public boolean execute() {
		try {
			// Reading user data
			OnlineUser adv = new OnlineUser();
			OnlineArenaFrame.readUserFrom(screen, adv, data, 0, true, true);
			// Without a data model, do nothing
			if (OnlineArenaFrame.getDataModel(screen) == null) {
				return true;
			}
			// Checking the user validity
			if (!OnlineArenaFrame.isCompatible(screen, adv)) {
				return true;
			}
			// We refresh the user state
			if (adv.getEntityId() != OnlineArenaFrame.getContext(screen).loadAccount().getEntityId()) {
				// Setting the account
				adv.setCompareUser(OnlineArenaFrame.getContext(screen).loadAccount());
				// We check if the user is already in the list
				OnlineUser user = OnlineArenaFrame.findUserIn(screen, adv);
				if (user != null) {
					// Updated user by provided data
					switch (adv.getAction()) {
						case 1:
							if (OnlineArenaFrame.getDataModel(screen).getUserCount() < 25) {
								user.setAction(adv.getAction());
							}
							break;
						case 2:
							OnlineArenaFrame.removeUserFrom(screen, user);
							OnlineArenaFrame.getDataModel(screen).incrementActiveCount();
							break;
						case 3:
							user.setAction(adv.getAction());
							break;
						case 4:
							OnlineArenaFrame.removeUserFrom(screen, user);
							break;
					}
				} else if (adv.getAction() == 4 || adv.getAction() == -1) {
					// Not added in the list, do nothing
				} else {
					// New user, add him to the list
					if (OnlineArenaFrame.getDataModel(screen).getUserCount() < 25) {
						OnlineArenaFrame.getDataModel(screen).addProperty("userList", adv);
					}
					// update current active users number
					if (adv.getAction() == 2) {
						OnlineArenaFrame.getDataModel(screen).incrementActiveCount();
					}
					// Remove active users number
					if (adv.getState() == 2) {
						OnlineArenaFrame.getDataModel(screen).decrementActiveCount();
					}
				}
			}
			// We trigger the data model refresh
			OnlineArenaFrame.getDataModel(screen).notifyChanged("userCount");
			// A non-empty user list refreshes the waiting widgets, an empty one the user widgets.
			if (OnlineArenaFrame.getDataModel(screen).getPropertyCount("userList") != 0) {
				OnlineArenaFrame.refreshWaitingWidgets(screen);
			} else {
				OnlineArenaFrame.refreshUserWidgets(screen);
			}
		} catch (Exception e) {
			// Do nothing if a problem occurs (prevent bad formatted data to get in the game)
		}
		return true;
	}

}
