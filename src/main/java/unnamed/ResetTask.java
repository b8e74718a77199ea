/*
 * Timer task whose run calls BoardScreen2.finishGame for its game.
 */
package unnamed;

import java.util.TimerTask;

final class ResetTask extends TimerTask {
	private final BoardScreen2 game;

	ResetTask(BoardScreen2 game) {
		this.game = game;
	}

	public final void run() {
		BoardScreen2.finishGame(game);
	}
}
