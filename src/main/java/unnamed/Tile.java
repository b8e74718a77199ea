/*
 * One board tile: its grid cell, layout coordinates in cellSize units and a Sprite placed on
 * screen. moveTo records a new cell and target and marks the tile dirty; the caller then positions
 * it with setPixelPos and ends with snapToTarget, which makes position equal target.
 */
package unnamed;

import javax.microedition.lcdui.game.Sprite;

public final class Tile {
  private static int cellSize;
  /**
   * cellSize is assigned inside this initializer, and cellPixels reads scaledSize, so the three
   * declarations must keep this order.
   */
  private static int scaledSize = MathUtil.mul(cellSize = MathUtil.toFixed(80), GameScreen.unitScale);
  public static final int cellPixels = MathUtil.toInt(scaledSize);

  public byte gridX;
  public byte gridY;
  /**
   * position is where a move starts, target where it ends; pixelPos is where the tile is drawn
   * now.
   */
  public Point2 position = new Point2();
  public Point2 target = new Point2();
  private Point2 pixelPos = new Point2();
  public Point2 screenPos = new Point2();
  public byte frame;
  public boolean locked = false;
  public boolean moving = false;
  public boolean blocked = false;
  public boolean dirty = false;
  public Sprite sprite;

  public final void setFrame(byte frameIndex) {
    this.frame = frameIndex;
    this.sprite.setFrame((int)frameIndex);
  }

  public final void setGridPos(byte x, byte y) {
    this.gridX = x;
    this.gridY = y;
    this.pixelPos.set(x * cellSize, y * cellSize);
    this.target.set(this.pixelPos);
    this.position.set(this.pixelPos);
    this.updateSprite();
  }

  public final void setPixelPos(int px, int py) {
    this.pixelPos.set(px, py);
    this.updateSprite();
  }

  private void updateSprite() {
    // Layout coordinates times unitScale, through MathUtil.toInt, give the sprite's screen pixels.
    this.screenPos.set(MathUtil.toInt(MathUtil.mul(this.pixelPos.x, GameScreen.unitScale)), MathUtil.toInt(MathUtil.mul(this.pixelPos.y, GameScreen.unitScale)));
    this.sprite.setPosition(this.screenPos.x, this.screenPos.y);
  }

  public final void moveTo(byte tx, byte ty) {
    this.gridX = tx;
    this.gridY = ty;
    this.target.set(tx * cellSize, ty * cellSize);
    this.dirty = true;
  }

  public final void snapToTarget() {
    this.pixelPos.set(this.target);
    this.position.set(this.target);
    this.updateSprite();
  }

  /**
   * Succeeds only for a tile that is neither blocked nor already moving, and then marks it moving.
   */
  public final boolean tryLock() {
    if(!this.blocked && !this.moving) {
      this.moving = true;
      return true;
    } else {
      return false;
    }
  }
}
