/*
 * Repeated action that advances an AnimatedPicture's sprite by one frame and repaints once more
 * than the frame duration has passed since the last step. The first run only records the start
 * time. Once the picture is detached, it clears the picture's timer and returns true.
 */
package unnamed;

class FrameTicker implements Action {

   private final AnimatedPicture owner;

   FrameTicker(AnimatedPicture owner) {
      this.owner = owner;
   }

   public final boolean execute() {
      if(this.owner.isAttached()) {
         // A frame time of 0 means timing has not started yet.
         if(AnimatedPicture.getFrameTime(this.owner) == 0L) {
            AnimatedPicture.setFrameTime(this.owner, System.currentTimeMillis());
         } else if(System.currentTimeMillis() - AnimatedPicture.getFrameTime(this.owner) > AnimatedPicture.getFrameDuration(this.owner)) {
            AnimatedPicture.setFrameTime(this.owner, System.currentTimeMillis());
            AnimatedPicture.getSprite(this.owner).nextFrame();
            this.owner.repaint();
         }
      }

      if(!this.owner.isAttached()) {
         AnimatedPicture.clearFrameTimer(this.owner, null);
         return true;
      } else {
         return false;
      }
   }
}
