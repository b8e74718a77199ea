/*
 * Sprite that spins through 16 steps made from 4 frames laid out in a row, each quarter of the
 * turn drawn with its own transform. randomizeDirection picks a speed from 0 to 4, keeping the
 * sign of the previous direction. paint moves one step once the tick counter passes the interval,
 * then lets GameSprite draw.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpinningSprite extends GameSprite {

   private static final int FRAME_DELAY = 1 * MathUtil.ONE;
   public static final int SPRITE_SIZE = 24 * MathUtil.ONE;
   private static final int SPEED = 15 * MathUtil.ONE / 30;
   private int frameIndex = 0;
   private int lastSegment = -1;
   private byte direction = 0;
   private byte tickCounter = 0;
   private byte tickInterval;
   private Random random = new Random();

   public SpinningSprite(int x, int y, Image sprites) {
      // The sheet is split into four equal-width frames.
      super(x, y, sprites, sprites.getWidth() / 4, sprites.getHeight(), 16711680, FRAME_DELAY, SPRITE_SIZE, SPEED, 0, false);
   }

   public final void randomizeDirection() {
      byte current = this.direction;
      this.direction = (byte)this.random.nextInt(5);
      this.direction = current >= 0?this.direction:(byte)(-this.direction);
      // A faster direction gives a shorter interval: 4 steps on every paint, 3 on every second
      // paint, and 0 never steps.
      this.tickInterval = (byte)(4 - this.direction);
   }

   protected final void paint(Graphics g) {
      if(this.direction != 0 && ++this.tickCounter > this.tickInterval) {
         this.tickCounter = 0;
         if(this.direction > 0 && ++this.frameIndex >= 16) {
            this.frameIndex = 0;
         } else if(this.direction < 0 && --this.frameIndex < 0) {
            this.frameIndex = 15;
         }

         int segment;
         if((segment = this.frameIndex / 4) != this.lastSegment) {
            switch(segment) {
            case 0:
               super.sprite.setTransform(0);
               break;
            case 1:
               super.sprite.setTransform(5);
               break;
            case 2:
               super.sprite.setTransform(3);
               break;
            case 3:
               super.sprite.setTransform(6);
            }

            this.lastSegment = segment;
         }

         // Example: frameIndex 9 is in segment 2 and draws frame 9 - 8 = 1 with that segment's
         // transform.
         super.sprite.setFrame(this.frameIndex - (segment << 2));
      }

      super.paint(g);
   }
}
