/*
 * Timer task that calls endGame with 3 on its MemoryGame when it fires.
 */
package unnamed;

import java.util.TimerTask;

final class StageTimeoutTask extends TimerTask {
	private final MemoryGame stage;

	StageTimeoutTask(MemoryGame stage) {
		this.stage = stage;
	}

	public final void run() {
		stage.endGame(3);
	}
}
