/*
 * Background thread that opens the friend chooser for an ArenaScreen. It queues a
 * FriendsChooserTask, closes the owner's empty popup, and reloads the account's friends map
 * filtered by friendsMap. It then builds the popup from choose_friend_pp.xml and shows it while
 * the loading overlay is up.
 */
package unnamed;

import org.kalmeo.kuix.core.f;

final class FriendsChooserThread
  extends Thread
{
  private final ArenaScreen owner;
  
  FriendsChooserThread(ArenaScreen owner)
  {
    this.owner = owner;
  }
  
  public final void run()
  {
    FriendsChooserTask cancelAction = new FriendsChooserTask(this);
    WorkerQueue.INSTANCE.addTask(cancelAction);
    
    UiUtil.closePopup(ArenaScreen.emptyPopup(this.owner));
    ProgressOverlay.showLoading();
    
    RecordStoreCache cache = 
      ArenaScreen.getContext(this.owner).loadAccount().getFriendsMap();
    cache.reload();
    cache.setFilter("friendsMap", null);
    
    ArenaScreen.setChsPopup(this.owner, 
      f.a("/choose_friend_pp.xml", 
      ArenaScreen.getContext(this.owner)));
    ArenaScreen.getChsPopup(this.owner).setVisible(true);
    
    ProgressOverlay.hideLoading();
  }
  
  static ArenaScreen getOwner(FriendsChooserThread thread)
  {
    return thread.owner;
  }
}
