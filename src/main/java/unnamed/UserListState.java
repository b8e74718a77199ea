/*
 * Exposes a user list's count, the filter code and an active counter through lookup keys. The
 * filter is static, so every instance reads and changes the same value, while activeCount belongs
 * to each instance and every change announces activeUC.
 */
package unnamed;

public final class UserListState extends ComponentNode
{
  private static byte filter = 1;
  
  private int activeCount;

	public final int getUserCount()
	{
		return getPropertyCount("userList");
	}
	
  public static byte getFilter()
	{
		return filter;
	}
	
  public final boolean isFriendsFilter()
	{
		return filter == 2;
	}
	
  public final boolean isRedConditionFilter()
	{
		return filter == 5;
	}
	
  public final boolean isSimilarStatsFilter()
	{
		return filter == 6;
	}

  public static void setFilter(byte flt)
	{
		filter = flt;
	}

	public final void incrementActiveCount()
	{
		setActiveCount(activeCount + 1);
	}

	public final void decrementActiveCount()
	{
		setActiveCount(activeCount - 1);
	}
	
	public final void setActiveCount(int count)
	{
		activeCount = count;
		notifyChanged("activeUC");
	}
	
	public final void notifyChanged(String key)
	{
		super.notifyChanged(key);
	}

  protected final Object lookup(String key)
  {
  	if ("userCount".equals(key))
  	{
  		return String.valueOf(getPropertyCount("userList"));
  	}
  	if ("filter".equals(key))
  	{
  		return String.valueOf(filter);
  	}
  	if ("activeUC".equals(key))
  	{
  		// Odd counts are shown rounded up to the next even number, so 3 reads as "4".
  		if (activeCount % 2 != 0)
  		{
  			return String.valueOf(activeCount + 1);
  		} else
  		{
  			return String.valueOf(activeCount);
  		}
  	}
  	// Unknown keys return null instead of reaching the parent's lookup.
  	return null;
  }

}
