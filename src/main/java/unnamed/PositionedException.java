package unnamed;

/**
 * Exception with an optional position and an optional cause.
 */
public final class PositionedException extends Exception {

    /** Cause */
    private Throwable cause;

    /**
     * Constructs a PositionedException using the specified message,
     * position, and cause. The position is included in the message
     * when given.
     *
     * @param message the detailed message (can be null).
     * @param position the position where the error occured (can be null).
     * @param cause the exception which caused this exception to be thrown (can
     *          be null).
     */
    public PositionedException(final String message, final TextPosition position,
            final Throwable cause) {
        // Builds, for example, "bad tag (position:...) caused by: ...". Each absent part is left
        // out, so all three null give "".
        super((message == null ? "" : message + " ") + //NOI18N
                (position == null ? "" : "(position:" + //NOI18N
                position.describe() + ") ") + //NOI18N
                (cause == null ? "" : "caused by: " + //NOI18N
                cause)); // NOI18N

        this.cause = cause;
    }

    /**
     * Prints to the printstream stored as variable err. If the cause is <code>
     * null</code>, then <code>Exception.printStackTrace</code> is called,
     * else the cause's message is written to the printstream and its
     * stackTrace is printed.
     *
     */
    public void printStackTrace() {
        if (this.cause == null) {
            super.printStackTrace();
            return;
        }

        // Locking System.err keeps the header line and the cause's trace together for other code
        // that also locks it.
        synchronized (System.err) {
            System.err.println(super.getMessage() + "; nested exception is:"); //NOI18N
            this.cause.printStackTrace();
        }
    }
}
