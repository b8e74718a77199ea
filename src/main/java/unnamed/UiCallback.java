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
     * @param display whether the prompt is displayed
     */
    void showPrompt(String promptMessage, boolean display);

    /**
     * Displays error on the screen.
     *
     * @param errorMessage
     */
    void showError(String errorMessage);

    /**
     * Hides the dialog.
     */
    void hideDialog();

}
