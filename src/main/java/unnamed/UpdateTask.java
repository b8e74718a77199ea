package unnamed;

import java.util.TimerTask;

final class UpdateTask extends TimerTask {

	private final BoardScreen owner;

	UpdateTask(BoardScreen owner) {
		this.owner = owner;
	}

	public void run() {
		// Calls repaint on each run; the rate is set by whoever schedules this task.
		owner.repaint();
	}

}
