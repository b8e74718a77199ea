/*
 * Task that copies the edited password, locale, heads, friends and achievements from the account
 * screen into the user. It then picks the active head and saves the user and the host record. Any
 * failure is logged, and the remaining steps are skipped. A BtCloseAction is queued on the worker
 * queue afterwards in every case.
 */
package unnamed;

import org.kalmeo.kuix.core.f;

final class SaveTask implements Runnable
{
	private final AccountScreenController owner;
	
	SaveTask(AccountScreenController owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run() 
	{
		try
		{
			ProgressOverlay.showActivity(f.a_14("ACT_SAVING"));
						
			AccountScreenController.getUser(this.owner).setPassword(AccountScreenController.getPassword(this.owner));
			AccountScreenController.getUser(this.owner).setLocale(AccountScreenController.getSelectedLang(this.owner));
			AccountScreenController.getHost(this.owner).setAccount(AccountScreenController.getUser(this.owner));
						
			AccountScreenController.getUser(this.owner).setHeadsMapFlag(true);
			RecordStoreCache headsMap = AccountScreenController.getUser(this.owner).getHeadsMap();
			// Each map's flag is set just before that map's contents are replaced with the
			// screen's list.
			headsMap.replaceAll(AccountScreenController.getHeads(this.owner), true);
						
			AccountScreenController.getUser(this.owner).setFriendsMapFlag(true);
			RecordStoreCache friendsMap = AccountScreenController.getUser(this.owner).getFriendsMap();
			friendsMap.replaceAll(AccountScreenController.getUsers(this.owner), true);

			AccountScreenController.getUser(this.owner).setAchievementsMapFlag(true);
			RecordStoreCache achievementsMap = AccountScreenController.getUser(this.owner).getAchievementsMap();
			achievementsMap.replaceAll(AccountScreenController.getAchievements(this.owner), true);
						
			// Uses the stored active head id. The fallback keys on the first listed head's id,
			// so an empty heads list throws and the rest of the save is skipped.
			CharacterHead selectedHead = (CharacterHead)headsMap.get(AccountScreenController.getUser(this.owner).getActiveHeadId());
			// fall back to the first known head
			if (selectedHead == null)
				selectedHead = (CharacterHead)headsMap.get(((NestedElement)AccountScreenController.getHeads(this.owner).firstElement()).getEntityId());
			
			// Receives null when neither lookup finds a head.
			AccountScreenController.getUser(this.owner).setActiveHead(selectedHead);
			// The user is saved before the host record.
			AccountScreenController.getUser(this.owner).save();
			AccountScreenController.getHost(this.owner).saveRecord();
		}
		catch (final Throwable e)
		{
			DebugLog.logError(e);
		}
		// This line sits after the try block, so it runs whether or not the save succeeded.
		final BtCloseAction action = new BtCloseAction(this);
		WorkerQueue.INSTANCE.addTask(action);
	}

	static AccountScreenController getOwner(final SaveTask task)
	{
		return task.owner;
	}
}
