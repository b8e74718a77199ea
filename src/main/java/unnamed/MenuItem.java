/*
 * Menu entry that fires its list-item action and then, if it sat directly inside a PopupMenu,
 * hides that menu through its owner.
 */
package unnamed;

public class MenuItem
  extends ListItem
{
  public MenuItem()
  {
    this("menuitem");
  }
  
  public MenuItem(String id)
  {
    super(id);
  }
  
  public boolean fireAction()
  {
    Element parent = this.parent;
    
    super.fireAction();
    if ((parent != null) && ((parent instanceof PopupMenu))) {
      ((PopupMenu)parent).getOwner().hideMenu();
    }
    return true;
  }
}
