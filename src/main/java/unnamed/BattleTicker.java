/*
 * Runs one battle tick on the board, in a fixed order: advance its counter, update it, reshuffle
 * if asked, send any dirty state, end the game if needed, repaint.
 */
package unnamed;

final class BattleTicker implements Action {
	private final BoardScreen battle;
	
	BattleTicker(BoardScreen battle) {
		this.battle = battle;
	}
	
	public final boolean execute() {
		BoardScreen.nextCounter(battle);
		boolean refresh = BoardScreen.update(battle);

		// A reshuffle is done only on a tick whose update asked for a refresh, and it then takes
		// that refresh's place, setting wait state 2 instead.
		if(refresh && BoardScreen.isReshuffleRequested(battle)) {
			BoardScreen.reshuffleTiles(battle);
			refresh = false;
			BoardScreen.setStateWait(battle, (byte) 2);
		}

		if(BoardScreen.isStateDirty(battle)) {
			BoardScreen.sendState(battle);
		}
		
		if(BoardScreen.getHits(battle) <= 0) {
			battle.endGame(1);
		}

		battle.repaint();
		BoardScreen.getMenu(battle).e();
		
		return refresh;
	}
}
