package unnamed;

/**
 * One process-wide boolean, false until setFlag is called.
 */
public final class GlobalFlag
{
	private static boolean flag = false;

	public static boolean getFlag()
	{
		return flag;
	}

	public static void setFlag( boolean flag )
	{
		GlobalFlag.flag = flag;
	}
}
