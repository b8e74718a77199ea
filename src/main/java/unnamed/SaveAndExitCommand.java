package unnamed;

import org.nordetec.MainMidlet;
import org.kalmeo.kuix.core.KuixMIDlet;

final class SaveAndExitCommand implements Action {
	private final boolean isLocal;
	private final byte slot;
	private final boolean showUserPopup;
	private final String popupName;
	private final boolean showExitPopup;
	private final GameScreen owner;

	SaveAndExitCommand(GameScreen owner, boolean isLocal, byte slot, boolean showUserPopup, String popupName,
			boolean showExitPopup) {
		this.owner = owner;
		this.isLocal = isLocal;
		this.slot = slot;
		this.showUserPopup = showUserPopup;
		this.popupName = popupName;
		this.showExitPopup = showExitPopup;
	}

	public final boolean execute() {
		String activity = org.kalmeo.kuix.core.f.a_14("ACT_SAVING");
		ProgressOverlay.showActivity(activity);

		User winnerOrLoser;
		User loserOrWinner;

		winnerOrLoser = this.isLocal ? this.owner.localPlayer : this.owner.remotePlayer;
		loserOrWinner = this.isLocal ? this.owner.remotePlayer : this.owner.localPlayer;

		// The result flag is set before saving, whether or not saving succeeds.
		GameScreen.setResultFlag(this.owner, this.isLocal);
		try {
			// The longer of the two turn timeouts is recorded.
			long battleTimeout = Math.max(this.owner.getMyTimeout(), this.owner.getOpponentTimeout());
			long timeout = MainMidlet.currentTimeMillis();
			timeout -= this.owner.lastFrameTime;
			// Time since the last frame, narrowed to int.
			int t = (int) timeout;
			// A result record is added only in mode 2; the session is saved in every mode.
			if (this.owner.mode == 2) {
				HandshakeRecord record = new HandshakeRecord(this.owner.gameState.getId(), this.isLocal, winnerOrLoser, loserOrWinner, t, battleTimeout, this.owner.mode, this.slot, "pd49zr3n");
				this.owner.session.addGameResult(record);
			}
			this.owner.session.saveRecord();

			this.owner.localPlayer.getActiveHead().decrementCondition();
			this.owner.localPlayer.getActiveHead().save();
		} catch (Throwable T) {
			KuixMIDlet.getDefault().fatal(null, T);
		}

		if (this.showUserPopup) {
			GameScreen.setPanelB(this.owner, org.kalmeo.kuix.core.f.a("/user_owned_pp.xml", this.owner.eventHandler));
		} else {
			GameScreen.setPanelB(this.owner, org.kalmeo.kuix.core.f.a(this.popupName, 66, this.showExitPopup ? "exitPopup" : null, null));
		}
		// Without the exit popup, the event handler is left disabled.
		if (!this.showExitPopup) {
			this.owner.eventHandler.setTextMode(false);
		}
		ProgressOverlay.hideActivity();
		return true;
	}
}
