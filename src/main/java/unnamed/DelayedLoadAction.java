package unnamed;

/**
 * An action that passes a stored name and flag to
 * {@link ProgressOverlay#updateStatusNow(String, boolean)}.
 *
 */
final class DelayedLoadAction implements Action {

    /** The name passed to the progress overlay. */
    private final String name;

    /** The flag passed to the progress overlay. */
    private final boolean forceReload;

    /**
     * Constructs a new delayed load action.
     *
     * @param name The name passed to the progress overlay.
     * @param forceReload The flag passed to the progress overlay.
     */
    DelayedLoadAction(String name, boolean forceReload) {
        this.name = name;
        this.forceReload = forceReload;
    }

    /**
     * Immediately updates the status in the {@link ProgressOverlay}.
     *
     * @return {@code true} to indicate that the action has been handled.
     */
    public final boolean execute() {
        // The values fixed at construction are used when the action runs. The action always
        // reports itself handled.
        ProgressOverlay.updateStatusNow(name, forceReload);
        return true;
    }
}
