package unnamed;

import org.kalmeo.kuix.core.f;

final class ReloadAction implements Action {
	private final ChallengeScreen screen;
	ReloadAction(ChallengeScreen screen) {
		this.screen = screen;
	}

	public final boolean execute() {
		// The opponent is added as a P2P friend before the record is saved, so the save keeps it. Any
		// failure becomes a generic alert.
		try {
			ChallengeScreen.getContext(screen).addP2pFriend(ChallengeScreen.getOpponent(screen));
			ChallengeScreen.getContext(screen).saveRecord();
			ChallengeScreen.getChatPanel(screen).notifyNotFd();
		} catch (Exception e) {
			f.a(f.a_14("E_UNEXPECTED"), 72);
		}
		return true;
	}
}
