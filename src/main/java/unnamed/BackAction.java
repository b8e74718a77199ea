/*
 * Action whose execute removes its owner handler through f.a().remove and always returns true.
 */
package unnamed;

import org.kalmeo.kuix.core.f;

final class BackAction
  implements Action
{
  private final EventHandler owner;
  
  BackAction(EventHandler owner)
  {
    this.owner = owner;
  }
  
  public final boolean execute()
  {
    f.a().remove(this.owner);
    return true;
  }
}
