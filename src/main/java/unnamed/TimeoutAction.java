package unnamed;

final class TimeoutAction implements Action
{
    private long startTime;
    private final PopupBox screen;
    
    TimeoutAction(final PopupBox screen) {
        this.screen = screen;
        this.startTime = System.currentTimeMillis();
    }
    
    /**
     * Disposes the screen once more milliseconds than getCloseDelay reports have passed since
     * construction.
     */
    public final boolean execute() {
        if (System.currentTimeMillis() - this.startTime > PopupBox.getCloseDelay(this.screen)) {
            this.screen.dispose();
            return true;
        }
        return false;
    }
}
