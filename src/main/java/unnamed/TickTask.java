/*
 * Timer task that lowers a BoardScreen2 timer by one per run while holding the game's lock,
 * repainting each time. At zero it passes the turn if it belonged to the local player, then
 * cancels itself.
 */
package unnamed;

import java.util.TimerTask;

final class TickTask extends TimerTask {
	private final BoardScreen2 game;

	TickTask(BoardScreen2 game) {
		this.game = game;
	}

	public final void run() {
		synchronized(BoardScreen2.getLock(game)) {
			if(BoardScreen2.getTimerValue(game) > 0) {
				BoardScreen2.decrementTimerValue(game);
				game.repaint();
				BoardScreen2.getCanvas(game).e();
			} else {
				if(BoardScreen2.isMyTurn(game)) {
					BoardScreen2.clearMyTurn(game, false);
					BoardScreen2.resetPicksOf(game);
					BoardScreen2.startTurnOf(game);
					BoardScreen2.sendTurnPass(game);
				}
				cancel();
			}
		}
	}
}
