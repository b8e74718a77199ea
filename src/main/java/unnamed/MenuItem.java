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
    Widget parent = this.container;
    
    super.fireAction();
    if ((parent != null) && ((parent instanceof PopupMenu))) {
      ((PopupMenu)parent).getOwner().dismiss();
    }
    return true;
  }
}
