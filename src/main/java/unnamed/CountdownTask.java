package unnamed;

import java.util.TimerTask;

/**
 * While the board is in state 0, counts ticks; after four ticks
 * drops the piece and cancels itself.
 */
final class CountdownTask extends TimerTask {
	private final BoardScreen owner;
	
	CountdownTask(BoardScreen owner) {
		this.owner = owner;
	}
	
	/**
	 * Does nothing unless the board state is 0. After four counted seconds it drops the piece and
	 * stops.
	 */
	public final void run() {
		if (BoardScreen.getState(owner) != 0) {
			return;
		}
		
		if (BoardScreen.getSecondsTick(owner) < 4) {
			BoardScreen.nextSecond(owner);
			owner.repaint();
		} else {
			BoardScreen.dropPieceOf(owner);
			cancel();
		}
	}
}
