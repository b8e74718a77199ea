/*
 * Timer task that calls endGame(3) on its board screen each time it runs.
 */
package unnamed;

import java.util.TimerTask;

final class RefreshTask extends TimerTask {

	private final BoardScreen owner;

	RefreshTask(BoardScreen owner) {
		this.owner = owner;
	}

	public void run() {
		owner.endGame(3);
	}

}
