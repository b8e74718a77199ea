/*
 * Reinitialises the frame's message handler with its connection and challenger, passes the handler
 * to f.a().push and refreshes the user list, always returning true.
 */
package unnamed;

import org.kalmeo.kuix.core.f;

final class RefreshAction implements Action {
	private final OnlineArenaFrame screen;

	RefreshAction(OnlineArenaFrame screen) {
		this.screen = screen;
	}

	public final boolean execute() {
		OnlineArenaFrame.getMessageHandler(screen).init(OnlineArenaFrame.getConnection(screen), OnlineArenaFrame.getChallenger(screen));
		f.a().push(OnlineArenaFrame.getMessageHandler(screen));
		OnlineArenaFrame.refreshUserList(screen);
		return true;
	}
}
