/*
 * Serves as the repeating action of an AnimatedContainer: each run checks the elapsed time and
 * moves the container to its next frame. While the container is playing and attached, it returns
 * false; otherwise it clears the container's frame task and returns true.
 */
package unnamed;

import org.nordetec.MainMidlet;

/**
 * Advances the container's frame once the frame delay has elapsed.
 */
final class FrameTask implements Action {

    private final AnimatedContainer container;

    FrameTask(AnimatedContainer container) {
        this.container = container;
    }

    public boolean execute() {
        if (container.isAttached()) {
            // A last time of 0 means no frame has been timed yet, so the first run only records
            // the clock.
            if (AnimatedContainer.getLastTime(container) == 0) {
            	AnimatedContainer.setLastTime(container, MainMidlet.currentTimeMillis());
            } else if (MainMidlet.currentTimeMillis() - AnimatedContainer.getLastTime(container) > AnimatedContainer.getFrameDelay(container)) {
                AnimatedContainer.nextFrameIndex(container);
                AnimatedContainer.setLastTime(container, MainMidlet.currentTimeMillis());
                container.repaint();
            }
        }
        if (AnimatedContainer.isPlaying(container) && container.isAttached()) {
            return false;
        }
        AnimatedContainer.clearFrameTask(container, null);
        return true;
    }

}
