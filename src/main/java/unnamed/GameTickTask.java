/*
 * Advances TableScreen by one tick. Only the host computes physics: it measures the time since the
 * last tick, gathers local key and drag input and the remote flags and target, steps the puck and
 * both mallets, tracks how long the puck stays on one half, checks for a goal, turns collisions
 * into pending flag bits and sends the state. Every ready side then acts on the pending flags,
 * clears them, updates the three sprites, repaints and calls nextRally.
 */
package unnamed;

import org.nordetec.MainMidlet;

/**
 * One physics and render tick of TableScreen. Returns true while the game is not ready or once it
 * is closing, so that no goal is counted after the last one. Otherwise
 * it returns false, including right after a goal.
 */
final class GameTickTask implements Action {
    private final TableScreen game;

    GameTickTask(TableScreen game) {
        this.game = game;
    }

    public final boolean execute() {
        if (!TableScreen.isReady(this.game) || this.game.isClosing()) {
            return true;
        } else {
            if (TableScreen.isHost(this.game)) {
                long now = MainMidlet.currentTimeMillis();
                // pendingTick is the milliseconds since the previous tick, measured from the
                // stored start time, which then moves to now; e.g. start 1000 and now 1033 give
                // 33.
                TableScreen.setPendingTick(this.game, (int) (now - TableScreen.getStartTime(this.game)));
                TableScreen.setStartTime(this.game, now);
                // Both velocities restart from zero each tick, so movement comes only from this
                // tick's drag target and key flags.
                TableScreen.getOwnMallet(this.game).velocity.set(Point2.ZERO);
                TableScreen.getOpponentMallet(this.game).velocity.set(Point2.ZERO);
                TableScreen.setInputFlags(this.game, TableScreen.getRootLayer(this.game).getKeyStates());
                // While dragging, clampVelocity is applied with the local target before the key
                // flags move the own mallet.
                if (TableScreen.isDragging(this.game)) {
                    TableScreen.getOwnMallet(this.game).clampVelocity(TableScreen.getLocalTarget(this.game));
                }

                // The first read holds the keys pressed since the last tick, so a key already
                // let go stays in the flags.
                TableScreen.setInputFlags(this.game, TableScreen.getInputFlags(this.game) | TableScreen.getOverlayLayer(this.game).getKeyStates());
                TableScreen.getOwnMallet(this.game).moveByKeys(TableScreen.getInputFlags(this.game));
                // The opponent's mallet gets the same treatment from the remote target and the
                // remote flags.
                if (TableScreen.isRemoteTargeting(this.game)) {
                    TableScreen.getOpponentMallet(this.game).clampVelocity(TableScreen.getRemoteTarget(this.game));
                }

                TableScreen.getOpponentMallet(this.game).moveByKeys(TableScreen.getRemoteFlags(this.game));
                // Each body is stepped with a fixed 30 whatever the measured pendingTick, which in
                // this method only feeds the half timer.
                TableScreen.getPuck(this.game).update(30);
                TableScreen.getOwnMallet(this.game).update(30);
                TableScreen.getOpponentMallet(this.game).update(30);
                // lowerHalf means the puck's end point is at or below the screen middle; a
                // mismatch with serveFromTop means the puck changed halves, so the timer restarts
                // and the new half is stored.
                boolean lowerHalf = TableScreen.getPuck(this.game).end.y >= GameScreen.halfScreenHeight;
                if (TableScreen.isServeFromTop(this.game) != lowerHalf) {
                    TableScreen.resetTimer(this.game, 0L);
                    TableScreen.setServeFromTop(this.game, lowerHalf);
                } else {
                    TableScreen.addElapsed(this.game, (long) TableScreen.getPendingTick(this.game));
                    // Puck stayed on the same half for more than 8 seconds
                    if (TableScreen.getElapsed(this.game) > 8000L) {
                        // Bit 8 later shows the title notice; applyServeSide is given the half the
                        // puck is not on.
                        TableScreen.addPendingFlags(this.game, 8);
                        TableScreen.applyServeSide(this.game, !lowerHalf);
                    }
                }

                boolean pastTop = false;
                boolean pastBottom = false;
                // A goal needs the puck a full SPRITE_SIZE beyond an edge: with a screen 320 high
                // and SPRITE_SIZE 16, y 336 counts past the bottom and y -17 past the top.
                if (TableScreen.getPuck(this.game).end.y >= GameScreen.screenHeight + SpinningSprite.SPRITE_SIZE) {
                    pastBottom = true;
                } else if (TableScreen.getPuck(this.game).end.y < -SpinningSprite.SPRITE_SIZE) {
                    pastTop = true;
                }

                if (pastTop || pastBottom) {
                    TableScreen.endRound(this.game, pastTop, pastBottom);
                    TableScreen.sendScoreUpdate(this.game, pastTop, pastBottom);
                    // After a goal the tick ends here, skipping collisions, sendState and the flag
                    // and sprite handling below.
                    return false;
                }

                // Collision results become flag bits: 1 when a mallet hits the puck, 2 when the
                // puck bounces off a wall, 4 when a mallet hits its bounds. The own mallet is kept
                // to the lower half and the opponent's to the upper half.
                TableScreen.addPendingFlags(this.game, TableScreen.getOwnMallet(this.game).resolveCollision(TableScreen.getPuck(this.game)) ? 1 : 0);
                TableScreen.addPendingFlags(this.game, TableScreen.getOpponentMallet(this.game).resolveCollision(TableScreen.getPuck(this.game)) ? 1 : 0);
                TableScreen.addPendingFlags(this.game, TableScreen.bounceOffWalls(this.game, TableScreen.getPuck(this.game)) ? 2 : 0);
                TableScreen.addPendingFlags(this.game, TableScreen.getOwnMallet(this.game).bounceOffBounds(TableScreen.getLeftBound(), GameScreen.halfScreenHeight, TableScreen.getRightBound(), TableScreen.getBottomBound()) ? 4 : 0);
                TableScreen.addPendingFlags(this.game, TableScreen.getOpponentMallet(this.game).bounceOffBounds(TableScreen.getLeftBound(), TableScreen.getTopBound(), TableScreen.getRightBound(), GameScreen.halfScreenHeight) ? 4 : 0);
                if (TableScreen.isReady(this.game)) {
                    TableScreen.sendState(this.game);
                }
            }

            // Runs on host and non-host alike; on a non-host side the bits are whatever
            // TableScreen already holds. Bit 2 randomizes the puck direction and, without bit 1,
            // plays the wall sound; bit 1 takes the hit sound first, and bit 4 triggers nothing
            // here.
            if ((TableScreen.getPendingFlags(this.game) & 2) != 0) {
                TableScreen.getPuck(this.game).randomizeDirection();
            }

            if ((TableScreen.getPendingFlags(this.game) & 1) != 0) {
                TableScreen.playHitSound(this.game, 77);
            } else if ((TableScreen.getPendingFlags(this.game) & 2) != 0) {
                TableScreen.playWallSound(this.game, 76);
            }

            if ((TableScreen.getPendingFlags(this.game) & 8) != 0) {
                this.game.showNotice(TableScreen.getTitle(this.game), 2000, "lrgbld");
            }

            // Cleared once handled, so each event sounds in one tick only.
            TableScreen.resetPendingFlags(this.game, 0);
            TableScreen.getPuck(this.game).updateSprite();
            TableScreen.getOwnMallet(this.game).updateSprite();
            TableScreen.getOpponentMallet(this.game).updateSprite();
            this.game.repaint();
            TableScreen.getDialogLayer(this.game).e();
            TableScreen.nextRally(this.game);
            return TableScreen.isReady(this.game) ? false : true;
        }
    }
}
