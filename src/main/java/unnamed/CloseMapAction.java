/*
 * Action that pushes the owner's protocol handler through f.a().push. When an arena exists it is
 * disposed, cleared and set to null on the owner, so a repeated execute skips the arena work.
 */
package unnamed;

import org.kalmeo.kuix.core.f;

final class CloseMapAction
  implements Action
{
  private final ArenaScreen owner;
  
  CloseMapAction(ArenaScreen owner)
  {
    this.owner = owner;
  }
  
  public final boolean execute()
  {
    f.a().push(ArenaScreen.getProtocolHandler(this.owner));
    if (ArenaScreen.getArena(this.owner) != null)
    {
      ArenaScreen.getArena(this.owner).dispose();
      ArenaScreen.getArena(this.owner).clear();
      
      ArenaScreen.clearArena(this.owner, null);
    }
    return true;
  }
}
