package unnamed;

final class FriendsChooserTask
  implements Action
{
  private final FriendsChooserThread thread;
  
  FriendsChooserTask(FriendsChooserThread thread)
  {
    this.thread = thread;
  }
  
  /**
   * Closes the connection mode popup before the friend chooser opens.
   */
  public final boolean execute()
  {
    ArenaScreen.closeModePopup(FriendsChooserThread.getOwner(this.thread));
    return true;
  }
}
