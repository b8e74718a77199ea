/*
 * Screen with a lock and a dirty flag. When dirty, onPause clears the queued tasks and hides both
 * progress overlays under the lock, then runs the base pause.
 */
package unnamed;

public abstract class SyncedScreen extends AbstractScreen implements ResponseListener
{

	protected final Object lock = new Object();
	protected boolean dirty = false;
	
	
	protected final void clearState() 
	{
		synchronized(lock)
		{
			TaskQueue.getInstance().clearTasks();
			ProgressOverlay.hideActivity();
			ProgressOverlay.hideLoading();
			dirty = false;
		}
	}	
	
	@Override
	public void onPause()
	{
		if (dirty) 
		{
			clearState();
		}
		super.onPause();
	}
	
}
