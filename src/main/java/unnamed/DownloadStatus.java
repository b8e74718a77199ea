/*
 * Node wrapping a GameMode with a download state, where the values 0, 1 and 2 map to the isNoData,
 * isDownloading and isDlDone flags.
 */
package unnamed;

public final class DownloadStatus extends ComponentNode
{
	private final GameMode source;
	private int downloadState;
	
	
	public DownloadStatus(final GameMode source)
	{
		this.source = source;
	}
	
	public final int getDownloadState()
	{
		return this.downloadState;
	}
	
	public final void setDownloadState(final int downloadState)
	{
		this.downloadState = downloadState;
		// All three flags are notified because one state change can flip any two of them.
		notifyChanged("isNoData");
		notifyChanged("isDownloading");
		notifyChanged("isDlDone");
	}
	
	public final GameMode getSource()
	{
		return this.source;
	}
	
	@Override
	protected final Object lookup(final String name)
	{
		if ("isNoData".equals(name))
			return Edge.booleanToString(this.downloadState == 0);
		
		if ("isDownloading".equals(name))
			return Edge.booleanToString(this.downloadState == 1);
		
		if ("isDlDone".equals(name))
			return Edge.booleanToString(this.downloadState == 2);
		
		if ("hasLocal".equals(name))
			return Edge.booleanToString(getPropertyCount("localList") > 0);

		// Names not handled here are answered by the source mode, then by the base lookup, which
		// returns null.
		Object ref;
		if ((ref = this.source.lookup(name)) != null)
			return ref;
		
		return super.lookup(name);
	}
}
