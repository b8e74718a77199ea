/*
 * Shows the loading overlay at once and reports the action done by returning true.
 */
package unnamed;

final class ShutdownTask implements Action
{
    public final boolean execute() {
        ProgressOverlay.showLoadingNow();
        return true;
    }
}
