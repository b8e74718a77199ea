/*
 * Timer task that calls scheduleReset on the screen it was built with each time it runs.
 */
package unnamed;

import java.util.TimerTask;

final class RefreshTask3 extends TimerTask {
	private final GameScreen screen;

	RefreshTask3(GameScreen screen) {
		this.screen = screen;
	}

	public final void run() {
		this.screen.scheduleReset();
	}
}
