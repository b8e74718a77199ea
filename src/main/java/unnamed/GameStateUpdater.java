package unnamed;

import javax.microedition.lcdui.game.Sprite;

import org.nordetec.MainMidlet;
import org.kalmeo.kuix.core.f;

final class GameStateUpdater implements Action {
	private final CrateGame game;

	GameStateUpdater(CrateGame game) {
		this.game = game;
	}

	/**
	 * Runs once per tick; the return value is true until the game is finished.
	 */
	public final boolean execute() {
		CrateGame.updateCrates(game);
		int elapsed;
		Sprite sprite;
		int step;
		int col, row;
		boolean finished;
		GridCursor p;
		switch(CrateGame.getState(game)) {
			case 0:
				// Whole seconds since start: 12,500 ms gives 12.
				elapsed = (int)(MainMidlet.currentTimeMillis() - CrateGame.getStartTime(game)) / 1000;
				int allowed = CrateGame.isRightSide(game) ? CrateGame.getRightCrates(game) : CrateGame.getLeftCrates(game);
				// Clamped at 0, and only a change triggers a redraw, so this runs about once per
				// second.
				int newTimer = Math.max(allowed - elapsed, 0);
				if(newTimer != CrateGame.getTimer(game)) {
					CrateGame.setCountdown(game, newTimer);
					CrateGame.setRedraw(game, true);
					// Next level
					if(CrateGame.getTimer(game) <= 0 && CrateGame.hasMoreLevels(game)) {
						CrateGame.advanceLevel(game);
					}
				}
				break;
			case 1:
			case 2:
				CrateGame.setRedraw(game, true);
				finished = true;
				int pieceCount = CrateGame.getPieces(game).size();
				// Steps past 27 move pieces by 0 rather than reading the table.
				step = CrateGame.getStep(game) < 28 ? CrateGame.getStepTable(game)[CrateGame.getStep(game)] : 0;
				// Walks backwards so removeElementAt(i) never shifts an element not yet visited.
				for(int i = pieceCount - 1; i >= 0; --i) {
					p = (GridCursor)CrateGame.getPieces(game).elementAt(i);
					sprite = p.sprite;
					sprite.nextFrame();
					sprite.move(0, step);
					// Pieces past the bottom go back through returnPiece; pieces reaching their
					// target row snap into the grid; any other piece keeps the loop unfinished.
					if(sprite.getRefPixelY() >= CrateGame.getBottomY(game)) {
						CrateGame.getPieces(game).removeElementAt(i);
						CrateGame.returnPiece(game, p);
					} else if(sprite.getRefPixelY() >= p.pixelY) {
						p.setPosition(p.column, p.row);
						CrateGame.getPieces(game).removeElementAt(i);
						CrateGame.getGrid(game)[p.column][p.row] = p;
					} else {
						finished = false;
					}
				}
				if(finished) {
					CrateGame.getPieces(game).removeAllElements();
					// A found line ends the round: the four armsDown cells are cleared from the
					// grid and state 4 begins.
					if(CrateGame.findLine(game, CrateGame.getArmsDown(game))) {
						CrateGame.setState(game, 4);
						CrateGame.setRightCrates(game, 0);
						CrateGame.setLeftCrates(game, 0);
						CrateGame.setWaiting(game, true);
						for(int i = 0; i < 4; ++i) {
							p = CrateGame.getArmsDown(game)[i];
							CrateGame.getGrid(game)[p.column][p.row] = null;
						}
					} else {
						if(1 == CrateGame.getState(game)) {
							switch(CrateGame.getCursor(game).unitY) {
								case 0:
									CrateGame.clearPicks(game);
									break;
								case 1:
									if(CrateGame.getCursor(game).row >= 6) {
										CrateGame.clearPicks(game);
										break;
									}
									CrateGame.slideCursor(game, CrateGame.getCursor(game).column, (byte)1, (byte)7);
									break;
								case 2:
									// Mirrors the row, so row 2 becomes 5.
									row = 7 - CrateGame.getCursor(game).row;
									CrateGame.slideCursor(game, CrateGame.getCursor(game).column, (byte)row, (byte)7);
									break;
								case 3:
									CrateGame.playSound(game, 49);
									CrateGame.vibrate(game, 1000);
									GridCursor t;
									// These bounds checks keep neighbour indexes within 0..6; each
									// found neighbour moves into a rightArm slot and leaves the
									// grid.
									if(CrateGame.getCursor(game).column > 0) {
										col = CrateGame.getCursor(game).column - 1;
										row = CrateGame.getCursor(game).row;
										t = CrateGame.getGrid(game)[col][row];
										if(t != null) {
											CrateGame.getRightArm(game)[1] = t;
											CrateGame.getGrid(game)[col][row] = null;
										}
									}
									if(CrateGame.getCursor(game).column < 6) {
										col = CrateGame.getCursor(game).column + 1;
										row = CrateGame.getCursor(game).row;
										t = CrateGame.getGrid(game)[col][row];
										if(t != null) {
											CrateGame.getRightArm(game)[2] = t;
											CrateGame.getGrid(game)[col][row] = null;
										}
									}
									if(CrateGame.getCursor(game).row < 6) {
										col = CrateGame.getCursor(game).column;
										row = CrateGame.getCursor(game).row + 1;
										t = CrateGame.getGrid(game)[col][row];
										if(t != null) {
											CrateGame.getRightArm(game)[3] = t;
											CrateGame.getGrid(game)[col][row] = null;
										}
									}
									col = CrateGame.getCursor(game).column;
									row = CrateGame.getCursor(game).row;
									CrateGame.getRightArm(game)[0] = CrateGame.getCursor(game);
									CrateGame.getGrid(game)[col][row] = null;
									CrateGame.setRightCrates(game, 0);
									CrateGame.setLeftCrates(game, 0);
									CrateGame.setWaiting(game, true);
									CrateGame.setState(game, 3);
									break;
							}
						} else if(2 == CrateGame.getState(game)) {
							CrateGame.clearPicks(game);
						}
					}
				} else {
					CrateGame.checkBoard(game);
				}
				break;
			case 5:
				break;
			case 3:
				CrateGame.setRedraw(game, true);
				// nextInt() may be negative, so with range 4 the remainder is -7..7 and the value
				// -11..3.
				CrateGame.setTimer(game, CrateGame.getRandom(game).nextInt() % (2 * CrateGame.getRange()) - CrateGame.getRange());
				CrateGame.setStep(game, CrateGame.getRandom(game).nextInt() % (2 * CrateGame.getRange()) - CrateGame.getRange());
				CrateGame.updateTimer(game);
				if(CrateGame.getFrame(game) >= 8) {
					CrateGame.advanceStage(game);
					if(CrateGame.getStage(game) >= 8) {
						CrateGame.setTimer(game, 0);
						CrateGame.setStep(game, 0);
						GridCursor t;
						// Slots are nulled after return so no piece is handed back twice.
						for(int i = 0; i < 4; ++i) {
							t = CrateGame.getRightArm(game)[i];
							if(t != null) {
								CrateGame.returnPiece(game, t);
								CrateGame.getRightArm(game)[i] = null;
							}
						}
						if(CrateGame.canContinue(game)) {
							CrateGame.setBottomY(game, 0);
							CrateGame.setState(game, 2);
						} else {
							CrateGame.clearPicks(game);
						}
					} else {
						CrateGame.setRightCrates(game, 0);
						CrateGame.setWaiting(game, !CrateGame.isPaused(game));
					}
				}
				break;
			case 4: // Winner announcement
				CrateGame.updateTimer(game);
				if(CrateGame.getFrame(game) >= 8) {
					CrateGame.advanceStage(game);
					if(CrateGame.getStage(game) >= 12) {
						String title;
						boolean won;
						boolean outstanding = false;
						p = CrateGame.getArmsDown(game)[0];
						// The winner is read from armsDown[0].unitX: 0 means a win on the right, 1
						// on the left; outstanding needs at most 5 moves.
						if(p.unitX == (CrateGame.isPlayerOnRight(game) ? 0 : 1)) {
							title = "YOU_WON"; //$NON-NLS-1$
							won = true;
							outstanding = CrateGame.getMoves(game) <= 5;
						} else {
							title = "YOU_LOST"; //$NON-NLS-1$
							won = false;
						}
						CrateGame.exitWithMessage(game, true, f.a_14(title), won, outstanding, (byte)1);
					} else {
						CrateGame.setRedraw(game, true);
						CrateGame.setRightCrates(game, 0);
						CrateGame.setWaiting(game, !CrateGame.isPaused(game));
					}
				}
				break;
			default:
				new StringBuffer().append("Unknown state: ").append(CrateGame.getState(game)).toString(); //$NON-NLS-1$
				break;
		}
		if(CrateGame.needsExit(game)) {
			// The redraw flag is cleared before the last repaint and flush.
			CrateGame.setRedraw(game, false);
			game.repaint();
			CrateGame.getScreen(game).flushGraphics();
		}
		return !CrateGame.isFinished(game);
	}
}
