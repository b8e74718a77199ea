/*
 * Advances a CrateGame by one tick through a state machine. State 0 counts down the turn timer,
 * states 1 and 2 let falling pieces drop into the board, 3 shakes the board while the pieces in
 * lockedPieces are held, 4 plays the winner animation before finishing the game, and 5 does
 * nothing. Branches only set the dirty flag, and one repaint at the end covers the whole tick. The
 * result is true once the game is no longer active.
 */
package unnamed;

import javax.microedition.lcdui.game.Sprite;

import org.nordetec.MainMidlet;
import org.kalmeo.kuix.core.f;

final class GameStateUpdater implements Action {
	private final CrateGame game;

	GameStateUpdater(CrateGame game) {
		this.game = game;
	}

	public final boolean execute() {
		CrateGame.nextPieceCounter(game);
		int elapsed;
		Sprite sprite;
		int step;
		int col, row;
		boolean finished;
		GridCursor p;
		switch(CrateGame.getState(game)) {
			case 0:
				// Whole seconds since the turn began; the timer is the current side's allowed
				// seconds minus this, never below 0. For example, allowed 10 and elapsed 12 give
				// max(-2, 0) = 0.
				elapsed = (int)(MainMidlet.currentTimeMillis() - CrateGame.getStartTime(game)) / 1000;
				int allowed = CrateGame.isLeftTurn(game) ? CrateGame.getLeftSpeed(game) : CrateGame.getRightSpeed(game);
				int newTimer = Math.max(allowed - elapsed, 0);
				// Only a change of the value counts, so the drop below runs on the call where the
				// timer first reaches 0, not on every later call.
				if(newTimer != CrateGame.getCurrentSpeed(game)) {
					CrateGame.setCurrentSpeed(game, newTimer);
					CrateGame.setDirty(game, true);
					// Time is up: the local piece drops where it is.
					if(CrateGame.getCurrentSpeed(game) <= 0 && CrateGame.isLocalTurn(game)) {
						CrateGame.dropActivePiece(game);
					}
				}
				break;
			case 1:
			case 2:
				CrateGame.setDirty(game, true);
				finished = true;
				int pieceCount = CrateGame.getFallingPieces(game).size();
				// Entries 0..27 of fallSpeeds give the distance moved this tick; from step 28 on
				// the step is 0.
				step = CrateGame.getFallStep(game) < 28 ? CrateGame.getFallSpeeds(game)[CrateGame.getFallStep(game)] : 0;
				// Walking backward keeps the indexes of unvisited pieces valid when
				// removeElementAt shifts later elements down.
				for(int i = pieceCount - 1; i >= 0; --i) {
					p = (GridCursor)CrateGame.getFallingPieces(game).elementAt(i);
					sprite = p.sprite;
					sprite.nextFrame();
					sprite.move(0, step);
					// Pieces past the bottom go back through recyclePiece; pieces reaching their
					// target row snap into the grid; any other piece keeps the loop unfinished.
					if(sprite.getRefPixelY() >= CrateGame.getBoardSize(game)) {
						CrateGame.getFallingPieces(game).removeElementAt(i);
						CrateGame.recyclePiece(game, p);
					} else if(sprite.getRefPixelY() >= p.pixelY) {
						p.setPosition(p.column, p.row);
						CrateGame.getFallingPieces(game).removeElementAt(i);
						CrateGame.getBoard(game)[p.column][p.row] = p;
					} else {
						finished = false;
					}
				}
				// finished stays true only if every piece left fallingPieces during this tick.
				if(finished) {
					CrateGame.getFallingPieces(game).removeAllElements();
					// A found line ends the round: the four armPieces cells are cleared from the
					// grid and state 4 begins.
					if(CrateGame.findLine(game, CrateGame.getArmPieces(game))) {
						CrateGame.setState(game, 4);
						CrateGame.resetAnimTicks(game, 0);
						CrateGame.resetSubAnimTicks(game, 0);
						CrateGame.setArmsDown(game, true);
						for(int i = 0; i < 4; ++i) {
							p = CrateGame.getArmPieces(game)[i];
							CrateGame.getBoard(game)[p.column][p.row] = null;
						}
					} else {
						// State 1 resolves the piece that just landed according to its kind; state
						// 2, which case 3 enters after collapseBoard, simply starts the next turn.
						if(1 == CrateGame.getState(game)) {
							switch(CrateGame.getActivePiece(game).kind) {
								case 0:
									CrateGame.startNextTurn(game);
									break;
								case 1:
									// With row 6 or more the turn just passes; otherwise
									// clearColumn runs on the piece's column with bytes 1 and 7.
									if(CrateGame.getActivePiece(game).row >= 6) {
										CrateGame.startNextTurn(game);
										break;
									}
									CrateGame.clearColumn(game, CrateGame.getActivePiece(game).column, (byte)1, (byte)7);
									break;
								case 2:
									// The row is mirrored: row 2 gives 7 - 2 = 5 as the first byte
									// passed to clearColumn.
									row = 7 - CrateGame.getActivePiece(game).row;
									CrateGame.clearColumn(game, CrateGame.getActivePiece(game).column, (byte)row, (byte)7);
									break;
								case 3:
									CrateGame.playLineSound(game, 49);
									CrateGame.vibrateOnce(game, 1000);
									GridCursor t;
									// These bounds checks keep neighbour indexes within 0..6; each
									// found neighbour moves into a lockedPieces slot and leaves the
									// grid.
									if(CrateGame.getActivePiece(game).column > 0) {
										col = CrateGame.getActivePiece(game).column - 1;
										row = CrateGame.getActivePiece(game).row;
										t = CrateGame.getBoard(game)[col][row];
										if(t != null) {
											CrateGame.getLockedPieces(game)[1] = t;
											CrateGame.getBoard(game)[col][row] = null;
										}
									}
									if(CrateGame.getActivePiece(game).column < 6) {
										col = CrateGame.getActivePiece(game).column + 1;
										row = CrateGame.getActivePiece(game).row;
										t = CrateGame.getBoard(game)[col][row];
										if(t != null) {
											CrateGame.getLockedPieces(game)[2] = t;
											CrateGame.getBoard(game)[col][row] = null;
										}
									}
									// Only the row+1 neighbour is taken vertically; slot 0 is kept
									// for the active piece, which is stored after these checks.
									if(CrateGame.getActivePiece(game).row < 6) {
										col = CrateGame.getActivePiece(game).column;
										row = CrateGame.getActivePiece(game).row + 1;
										t = CrateGame.getBoard(game)[col][row];
										if(t != null) {
											CrateGame.getLockedPieces(game)[3] = t;
											CrateGame.getBoard(game)[col][row] = null;
										}
									}
									col = CrateGame.getActivePiece(game).column;
									row = CrateGame.getActivePiece(game).row;
									CrateGame.getLockedPieces(game)[0] = CrateGame.getActivePiece(game);
									CrateGame.getBoard(game)[col][row] = null;
									CrateGame.resetAnimTicks(game, 0);
									CrateGame.resetSubAnimTicks(game, 0);
									CrateGame.setArmsDown(game, true);
									// State 3 later recycles every non-null lockedPieces slot and
									// nulls it, so everything stored here has already been removed
									// from the board.
									CrateGame.setState(game, 3);
									break;
							}
						} else if(2 == CrateGame.getState(game)) {
							CrateGame.startNextTurn(game);
						}
					}
				} else {
					CrateGame.nextFallStep(game);
				}
				break;
			case 5:
				break;
			case 3:
				CrateGame.setDirty(game, true);
				// nextInt() is never negative, so with range 4 the remainder is 0..7 and the value
				// -4..3.
				CrateGame.setOffsetX(game, CrateGame.getRandom(game).nextInt() % (2 * CrateGame.getShakeRange()) - CrateGame.getShakeRange());
				CrateGame.setOffsetY(game, CrateGame.getRandom(game).nextInt() % (2 * CrateGame.getShakeRange()) - CrateGame.getShakeRange());
				// animTicks rises by one per call; each time it reaches 8 a sub tick passes and
				// the arms flip, so the shake ends on the eighth sub tick, after about 64 calls.
				CrateGame.nextAnimTick(game);
				if(CrateGame.getAnimTicks(game) >= 8) {
					CrateGame.nextSubAnimTick(game);
					if(CrateGame.getSubAnimTicks(game) >= 8) {
						CrateGame.setOffsetX(game, 0);
						CrateGame.setOffsetY(game, 0);
						GridCursor t;
						for(int i = 0; i < 4; ++i) {
							t = CrateGame.getLockedPieces(game)[i];
							if(t != null) {
								CrateGame.recyclePiece(game, t);
								CrateGame.getLockedPieces(game)[i] = null;
							}
						}
						// When collapseBoard returns true, fallStep restarts at 0 and state 2 lets
						// pieces fall again; otherwise the next turn starts.
						if(CrateGame.collapseBoard(game)) {
							CrateGame.resetFallStep(game, 0);
							CrateGame.setState(game, 2);
						} else {
							CrateGame.startNextTurn(game);
						}
					} else {
						CrateGame.resetAnimTicks(game, 0);
						CrateGame.setArmsDown(game, !CrateGame.isArmsDown(game));
					}
				}
				break;
			case 4: // Winner announcement
				// Same tick scheme as state 3, but with 12 sub ticks (about 96 calls) before the
				// result is shown.
				CrateGame.nextAnimTick(game);
				if(CrateGame.getAnimTicks(game) >= 8) {
					CrateGame.nextSubAnimTick(game);
					if(CrateGame.getSubAnimTicks(game) >= 12) {
						String title;
						boolean won;
						boolean outstanding = false;
						p = CrateGame.getArmPieces(game)[0];
						// The winner is read from armPieces[0].owner: 0 is the left side, 1 the
						// right; outstanding needs at most 5 moves.
						if(p.owner == (CrateGame.isFirstSide(game) ? 0 : 1)) {
							title = "YOU_WON"; //$NON-NLS-1$
							won = true;
							outstanding = CrateGame.getLocalSpawns(game) <= 5;
						} else {
							title = "YOU_LOST"; //$NON-NLS-1$
							won = false;
						}
						CrateGame.finishGame(game, true, f.a_14(title), won, outstanding, (byte)1);
					} else {
						CrateGame.setDirty(game, true);
						CrateGame.resetAnimTicks(game, 0);
						CrateGame.setArmsDown(game, !CrateGame.isArmsDown(game));
					}
				}
				break;
			default:
				new StringBuffer().append("Unknown state: ").append(CrateGame.getState(game)).toString(); //$NON-NLS-1$
				break;
		}
		// Clearing the flag before repainting lets the next tick begin with dirty false.
		if(CrateGame.isDirty(game)) {
			CrateGame.setDirty(game, false);
			game.repaint();
			CrateGame.getCoreHandler(game).e();
		}
		return !CrateGame.isActive(game);
	}
}
