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
    f.a().a_2(ArenaScreen.getProtocolHandler(this.owner));
    if (ArenaScreen.getArena(this.owner) != null)
    {
      ArenaScreen.getArenaAlt(this.owner).dispose();
      ArenaScreen.getArenaLast(this.owner).clear();
      
      ArenaScreen.clearArena(this.owner, (XmlScreen)null);
    }
    return true;
  }
}
