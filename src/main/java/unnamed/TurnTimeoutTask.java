package unnamed;

import java.util.TimerTask;

/**
 * Armed after a mismatched pair: turns both picked tiles face down again under the board lock,
 * then repaints.
 */
final class TurnTimeoutTask extends TimerTask {
	private final BoardScreen2 game;

	TurnTimeoutTask(BoardScreen2 game) {
		this.game = game;
	}

	public final void run() {
		synchronized(BoardScreen2.getLock(game)) {
			BoardScreen2.resetPicksOf(game);
		}
		game.repaint();
		BoardScreen2.getCanvasOf(game).e();
	}
}
