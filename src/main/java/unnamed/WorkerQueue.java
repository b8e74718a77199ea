package unnamed;

import java.util.Vector;

public final class WorkerQueue
	implements Runnable
{
	/**
	 * Single shared queue; the worker thread starts only when start is called.
	 */
	public static final WorkerQueue INSTANCE = new WorkerQueue();

	private WorkerListener listener;

	private volatile Thread thread;

	private boolean running = false;

	private int interval = 60;

	private final Vector tasks = new Vector();

	/**
	 * -1 outside a pass. During a pass it is the slot of the running task, so removeTask can
	 * refuse self-removal and shift the index when an earlier slot goes.
	 */
	private int currentIndex = -1;

	private final Object lock = new Object();

	public final void setListener( WorkerListener listener )
	{
		this.listener = listener;
	}

	public final boolean isWorkerThread()
	{
		if ( Thread.currentThread() == thread )
			return true;
		else
			return false;
	}

	public final boolean isRunning()
	{
		if ( this.thread != null && this.running )
			return true;
		else
			return false;
	}

	public final int getInterval()
	{
		return interval;
	}

	public final void setInterval( int interval )
	{
		this.interval = interval;
	}

	public final void addTask( Action task )
	{
		synchronized( lock )
		{
			tasks.addElement( task );
		}
	}

	public final boolean removeTask( Action task )
	{
		synchronized( lock )
		{
			int index = tasks.indexOf( task );
			if ( index != -1 )
			{
				if ( index == currentIndex )
				{
					// A task ends itself by returning true from execute, not by calling this.
					throw new IllegalArgumentException( "A WorkerTask couldn't remove itself" );
				}
				tasks.removeElementAt( index );
				if ( index < currentIndex )
				{
					currentIndex--;
				}
				return true;
			}
			else
			{
				return false;
			}
		}
	}

	public final void clearTasks()
	{
		// Only allowed while the worker is not running, and the lock is not taken.
		if ( !isRunning() )
		{
			tasks.removeAllElements();
		}
	}

	public final synchronized void start()
	{
		if ( !running )
		{
			running = true;
			thread  = new Thread( this, "Kuix Worker" );
			thread.start();
		}
	}

	public final void stop()
	{
		running = false;
	}

	public final void run()
	{
		// A worker that a later start replaced ends too.
		while ( running && thread == Thread.currentThread() )
		{
			Action task = null;
			long currentTime = System.currentTimeMillis();
			try
			{
				synchronized ( lock )
				{
					if ( !tasks.isEmpty() )
					{
						// Work over the tasks
						for ( currentIndex = 0; currentIndex < tasks.size(); ++currentIndex )
						{
							task = (Action)tasks.elementAt( currentIndex );
							// True means the task is done. Stepping the index back after removal
							// keeps the task that slides into this slot from being skipped.
							if ( task.execute() )
							{
								// The task is complete, we remove it
								tasks.removeElementAt( currentIndex );
								--currentIndex;
							}
						}

						// Reset the index
						currentIndex = -1;
					}
				}
			}
			catch ( Exception e )
			{
				if ( listener != null )
				{
					listener.onWorkerException( task, e );
				}
				else
				{
					e.printStackTrace();
				}
				// We remove the task that produced the exception
				if ( task != null )
				{
					// Reset first so the failed task is no longer seen as the running one, which
					// would make removeTask throw.
					currentIndex = -1;
					removeTask( task );
				}
			}
			catch ( Error e )
			{
				if ( listener != null )
				{
					listener.onWorkerError( task, e );
				}
				else
				{
					e.printStackTrace();
				}
				// We remove the task that produced the error
				if ( task != null )
				{
					currentIndex = -1;
					removeTask( task );
				}
			}

			// Wait a bit if needed
			if ( running )
			{
				long passTime = System.currentTimeMillis() - currentTime;
				try
				{
					// Keeps passes at least interval ms apart. With interval 60 and a 25 ms pass
					// it sleeps 35 ms; a pass over 60 ms sleeps just 1 ms.
					Thread.sleep( (running && passTime <= interval) ? interval - passTime : 1 );
				}
				catch ( InterruptedException e )
				{
					// We do nothing here
				}
			}
		}

		// Cleared when the loop ends, so isRunning and isWorkerThread then return false; a worker
		// that a later start replaced leaves the new worker in place.
		synchronized ( this )
		{
			if ( thread == Thread.currentThread() )
				thread = null;
		}
	}
}
