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
			OnlineUser received = new OnlineUser();
			OnlineArenaFrame.readUserFrom(screen, received, data, 0, true, true);
			// Without a data model, do nothing
			if (OnlineArenaFrame.getDataModel(screen) == null) {
				return true;
			}
			// Checking the user validity
			if (!OnlineArenaFrame.isCompatible(screen, received)) {
				return true;
			}
			// We refresh the user state
			if (received.getEntityId() != OnlineArenaFrame.getContext(screen).loadAccount().getEntityId()) {
				// Setting the account
				received.setCompareUser(OnlineArenaFrame.getContext(screen).loadAccount());
				// We check if the user is already in the list
				OnlineUser user = OnlineArenaFrame.findUserIn(screen, received);
				if (user != null) {
					// Updated user by provided data
					switch (received.getAction()) {
						case 1:
							if (OnlineArenaFrame.getDataModel(screen).getUserCount() < 25) {
								user.setAction(received.getAction());
							}
							break;
						case 2:
							OnlineArenaFrame.removeUserFrom(screen, user);
							OnlineArenaFrame.getDataModel(screen).incrementActiveCount();
							break;
						case 3:
							user.setAction(received.getAction());
							break;
						case 4:
							OnlineArenaFrame.removeUserFrom(screen, user);
							break;
					}
				} else if (received.getAction() == 4 || received.getAction() == -1) {
					// Not added in the list, do nothing
				} else {
					// New user, add him to the list
					if (OnlineArenaFrame.getDataModel(screen).getUserCount() < 25) {
						OnlineArenaFrame.getDataModel(screen).addProperty("userList", received);
					}
					// update current active users number
					if (received.getAction() == 2) {
						OnlineArenaFrame.getDataModel(screen).incrementActiveCount();
					}
					// Remove active users number
					if (received.getState() == 2) {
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
