package unnamed;

/**
 * Whether the device reports pointer events, false until setPointerEvents is called.
 */
public final class GlobalFlag
{
	private static boolean pointerEvents = false;

	public static boolean hasPointerEvents()
	{
		return pointerEvents;
	}

	public static void setPointerEvents( boolean pointerEvents )
	{
		GlobalFlag.pointerEvents = pointerEvents;
	}
}
