/*
 * Action run when a match ends. It shows a saving overlay and records the winner. In mode 2 it
 * also logs a game result, then saves the session and the local player's active head. Finally it
 * puts either the user popup or a message popup into panel B and hides the overlay.
 */
package unnamed;

import org.nordetec.MainMidlet;
import org.kalmeo.kuix.core.KuixMIDlet;

final class SaveAndExitCommand implements Action {
	private final boolean localWon;
	private final byte slot;
	private final boolean showUserPopup;
	private final String message;
	private final boolean showExitPopup;
	private final GameScreen owner;

	SaveAndExitCommand(GameScreen owner, boolean localWon, byte slot, boolean showUserPopup, String message,
			boolean showExitPopup) {
		this.owner = owner;
		this.localWon = localWon;
		this.slot = slot;
		this.showUserPopup = showUserPopup;
		this.message = message;
		this.showExitPopup = showExitPopup;
	}

	public final boolean execute() {
		String activity = org.kalmeo.kuix.core.f.a_14("ACT_SAVING");
		ProgressOverlay.showActivity(activity);

		User winner;
		User loser;

		// winner and loser are simply the local and remote players, swapped according to localWon.
		winner = this.localWon ? this.owner.localPlayer : this.owner.remotePlayer;
		loser = this.localWon ? this.owner.remotePlayer : this.owner.localPlayer;

		GameScreen.setResultFlag(this.owner, this.localWon);
		try {
			// battleTimeout is the larger of the two sides' timeouts. t is the time since
			// owner.lastFrameTime, cast down to int.
			long battleTimeout = Math.max(this.owner.getMyTimeout(), this.owner.getOpponentTimeout());
			long timeout = MainMidlet.currentTimeMillis();
			timeout -= this.owner.lastFrameTime;
			int t = (int) timeout;
			// Only mode 2 adds a game result record, but saveRecord runs in every mode.
			if (this.owner.mode == 2) {
				HandshakeRecord record = new HandshakeRecord(this.owner.gameMode.getId(), this.localWon, winner, loser, t, battleTimeout, this.owner.mode, this.slot, "pd49zr3n");
				this.owner.session.addGameResult(record);
			}
			this.owner.session.saveRecord();

			this.owner.localPlayer.getActiveHead().decrementCondition();
			this.owner.localPlayer.getActiveHead().save();
		} catch (Throwable T) {
			KuixMIDlet.getDefault().fatal(null, T);
		}

		if (this.showUserPopup) {
			GameScreen.setPanelB(this.owner, org.kalmeo.kuix.core.f.a("/user_owned_pp.xml", this.owner.infoPanel));
		} else {
			// The exitPopup name is passed only when showExitPopup is set, and null otherwise.
			GameScreen.setPanelB(this.owner, org.kalmeo.kuix.core.f.a(this.message, 66, this.showExitPopup ? "exitPopup" : null, null));
		}
		// Without the exit popup, the info panel switches to text mode.
		if (!this.showExitPopup) {
			this.owner.infoPanel.setTextMode(false);
		}
		ProgressOverlay.hideActivity();
		return true;
	}
}
