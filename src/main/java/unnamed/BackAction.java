package unnamed;

import org.kalmeo.kuix.core.f;

final class BackAction
  implements Action
{
  private final ArenaScreen owner;
  
  BackAction(ArenaScreen owner)
  {
    this.owner = owner;
  }
  
  public final boolean execute()
  {
    f.a().b(this.owner);
    return true;
  }
}
