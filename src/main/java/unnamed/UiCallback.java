package unnamed;

/**
 * A set of callbacks for showing messages on the screen.
 */
public interface UiCallback {

    /**
     * Shows message on the screen.
     *
     * @param message
     */
    void showMessage(String message);

    /**
     * Shows warning on the screen.
     *
     * @param warnMessage
     */
    void showWarning(String warnMessage);

    /**
     * Displays the prompt on the screen.
     *
     * @param promptMessage
     * @param retry whether the prompt offers the last action again
     */
    void showPrompt(String promptMessage, boolean retry);

    /**
     * Shows the activity overlay with this message.
     *
     * @param activityMessage
     */
    void showActivity(String activityMessage);

    /**
     * Hides the dialog.
     */
    void hideDialog();

}
