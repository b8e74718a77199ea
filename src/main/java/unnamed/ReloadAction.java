package unnamed;

import org.kalmeo.kuix.core.Kuix;

final class ReloadAction implements Action {
	private final ChallengeScreen screen;
	ReloadAction(ChallengeScreen screen) {
		this.screen = screen;
	}

	public final boolean execute() {
		// The opponent is set before refresh so that the refresh uses it. Any failure becomes a
		// generic alert.
		try {
			ChallengeScreen.getContext(screen).setOpponent(ChallengeScreen.getOpponent(screen));
			ChallengeScreen.getContext(screen).refresh();
			ChallengeScreen.getChatPanel(screen).reload();
		} catch (Exception e) {
			Kuix.alert(Kuix.getMessage("E_UNEXPECTED"), 72);
		}
		return true;
	}
}
