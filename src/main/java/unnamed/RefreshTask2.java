/*
 * Timer task that calls resetRevealed on the MemoryGame and then repaints it on each run.
 */
package unnamed;

import java.util.TimerTask;

final class RefreshTask2 extends TimerTask {
	private final MemoryGame stage;

	RefreshTask2(MemoryGame stage) {
		this.stage = stage;
	}

	public final void run() {
		MemoryGame.resetRevealed(stage);
		stage.repaint();
		MemoryGame.getRepaintCanvas(stage).e();
	}
}
