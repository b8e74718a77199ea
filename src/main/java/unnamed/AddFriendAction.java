package unnamed;

/**
 * Loads the pending P2P friends into the frame and sends them
 */
final class AddFriendAction implements Action
{
	private final FriendsFrame owner;

	AddFriendAction(FriendsFrame owner)
	{
		this.owner = owner;
	}
	
	/**
	 * Any failure is only logged, so the loading indicator is hidden in every case.
	 */
	public final boolean execute()
	{
		try
		{
			FriendsFrame.setFriends(owner, FriendsFrame.getHost(owner).listP2pFriends());
			ProgressOverlay.showActivity(org.kalmeo.kuix.core.f.a_14("ACT_ADD_P2PFS"));
			owner.sendAddFriends();
		} catch (Exception ex)
		{
			DebugLog.logException(ex);
		}
		ProgressOverlay.hideLoading();
		return true;
	}
}
