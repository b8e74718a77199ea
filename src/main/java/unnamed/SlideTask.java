/*
 * Each execute moves a TextSlider's text by one TextSlider.getDirection step and repaints it, but
 * only while the slider is attached. Before the step, toggleDirection is called with -1 whenever
 * textX has left the minPos..maxPos range.
 */
package unnamed;

final class SlideTask implements Action
{
    private final int minPos;
    private final int maxPos;
    private final TextSlider animation;

    SlideTask(final TextSlider animation, final int minPos, final int maxPos) {
        super();
        this.animation = animation;
        this.minPos = minPos;
        this.maxPos = maxPos;
    }

    public final boolean execute() {
        if (this.animation.isAttached()) {
            if (this.animation.textX < this.minPos || this.animation.textX > this.maxPos) {
                TextSlider.toggleDirection(this.animation, -1);
            }
            this.animation.textX += TextSlider.getDirection(this.animation);
            this.animation.repaint();
        }
        // Done (true) once the slider is no longer shown; it slides on while it is.
        return !this.animation.isAttached();
    }
}
