/*
 * A ball sprite moved in fixed-point units. updatePhysics applies friction to the velocity in
 * delta and advances end, saving the old end in start. updateSprite converts end to screen pixels
 * in position, which paint uses. paint draws the highlight or the normal image there, or nothing
 * while the ball is hidden.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PhysicsBall extends GameSprite {
   /**
    * Each update multiplies the velocity by ONE - ONE/64, so it keeps 63/64 of the speed per step.
    */
   private static final int friction = MathUtil.ONE - MathUtil.ONE / 64;
   private static final int radius2 = 20 * MathUtil.ONE;
   private Image highlightImage;
   private boolean visible = true;
   private boolean selected = false;
   private Image normalImage;

   PhysicsBall(Image normalImage, Image highlightImage, int type, char marker) {
      super(0, 0, null, -1, -1, 0xffffff, type, radius2, 1073741822, 0, true);
      this.highlightImage = highlightImage;
      this.normalImage = normalImage;
      this.makeInelastic(1);
   }

   public final boolean isVisible() {
      return this.visible;
   }

   public final void setVisible(boolean visible) {
      this.visible = visible;
   }

   public final boolean isSelected() {
      return this.selected;
   }

   public final void setSelected(boolean selected) {
      this.selected = selected;
   }

   public final boolean isMoving() {
      return this.delta.x != 0 || this.delta.y != 0;
   }

   public final void setVelocity(int x, int y) {
      this.delta.x = x;
      this.delta.y = y;
   }

   protected final void updatePhysics() {
      this.delta.x = MathUtil.mul(this.delta.x, friction);
      this.delta.y = MathUtil.mul(this.delta.y, friction);
      // When the length of the velocity falls below 64, it is set to zero, so isMoving turns false
      // instead of the speed shrinking forever.
      if((this.delta.x != 0 || this.delta.y != 0) && this.delta.length() < 64) {
         this.delta.x = 0;
         this.delta.y = 0;
      }

      // start keeps the previous end before end moves by the velocity.
      this.start.set(this.end);
      this.end.x += this.delta.x;
      this.end.y += this.delta.y;
   }

   public final void updateSprite() {
      this.position.setToScaled(this.end, GameScreen.unitScale);
      this.position.x = MathUtil.toInt(this.position.x);
      this.position.y = MathUtil.toInt(this.position.y);
   }

   protected final void paint(Graphics graphics) {
      if(this.visible) {
         if(this.selected) {
            // Anchor 20 is TOP|LEFT in lcdui, so the top-left corner of the image is placed
            // refOffset up and left of the ball position.
            graphics.drawImage(this.highlightImage, this.position.x - this.refOffset, this.position.y - this.refOffset, 20);
         } else {
            graphics.drawImage(this.normalImage, this.position.x - this.refOffset, this.position.y - this.refOffset, 20);
         }
      }

   }
}
