/*
 * Animates the 5-by-6 tile grid of a MemoryGame for 750 ms while its state is 2. Each call moves
 * every dirty tile part of the way from position toward target. Once the time is up, tiles are
 * re-seated in the grid by their new gridX/gridY, snapped to target, and the ready state is set to
 * 1.
 */
package unnamed;

import org.nordetec.MainMidlet;

final class BoardAnimator implements Action {
  private final MemoryGame game;

  BoardAnimator(MemoryGame game) {
    this.game = game;
  }

  public final boolean execute() {
    if(MemoryGame.getState(game) != 2) {
      return true;
    }

    int animDuration = 750;
    int elapsed = (int)(MainMidlet.currentTimeMillis() - MemoryGame.getStartTime(game));
    boolean animating;
    int y, x;
    // Each dirty tile gets its start coordinate, the distance to target and the 750 ms total, per
    // axis, from computeOffset.
    if((animating = elapsed < animDuration)) {
      for(y = 0; y < 6; ++y) {
        for(x = 0; x < 5; ++x) {
          Tile tile = MemoryGame.getTiles(game)[x][y];
          if(tile.dirty) {
            int dx = CommandAction2.computeOffset(elapsed, tile.position.x, tile.target.x - tile.position.x, animDuration);
            int dy = CommandAction2.computeOffset(elapsed, tile.position.y, tile.target.y - tile.position.y, animDuration);
            tile.setPixelPos(dx, dy);
          }
        }
      }
    } else {
      // The loop below reads each tile from the shadow grid and stores it in tiles at its own
      // gridX/gridY, so tiles given new cells by moveTo end up in those cells.
      ByteUtil.copyRows(MemoryGame.getTiles(game), MemoryGame.getShadowTiles(game));
      for(y = 0; y < 6; ++y) {
        for(x = 0; x < 5; ++x) {
          Tile tile = MemoryGame.getShadowTiles(game)[x][y];
          MemoryGame.getTiles(game)[tile.gridX][tile.gridY] = tile;
          if(tile.dirty) {
            tile.snapToTarget();
          }
        }
      }
      MemoryGame.setReadyState(game, 1);
    }

    game.repaint();
    MemoryGame.getKuixCanvas(game).e();
    // True once the 750 ms have passed or the state is no longer 2; false while the animation is
    // still running.
    return !animating || MemoryGame.getState(game) != 2;
  }
}
