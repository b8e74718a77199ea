package unnamed;

/**
 * One entry of the online arena's user list. Besides the user record, a list update carries two
 * bytes: the update action (1 or 3 update, 2 entered a challenge, 4 left, -1 ignore) and the
 * user's state (2 counts one active user less).
 */
public final class OnlineUser extends User {

	private byte action;

	private byte state;

	public final byte getAction() {
		return action;
	}

	public final void setAction(byte action) {
		this.action = action;
	}

	public final byte getState() {
		return state;
	}

	public final void setState(byte state) {
		this.state = state;
	}

}
