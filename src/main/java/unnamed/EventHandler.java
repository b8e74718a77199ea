package unnamed;

/**
 * Handles events and pause, resume and finish notifications.
 */
public interface EventHandler {

	/**
	 * Called by the source to inform the handler of an event.
	 * @param type the event type.
	 * @param data the event arguments.
	 * @return the handler's result for the event.
	 */
	public boolean handleEvent( Object type, Object[] data );
	/**
	 * Lifecycle notifications from the source; none of them returns a result.
	 */
	public void    onPause();
	public void    onResume();
	public void    onFinish();

}
