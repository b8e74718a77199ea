/*
 * Toggle widget that keeps a selected flag and exposes it as the selected attribute and
 * pseudo-class. It runs an optional action string each time the flag actually changes. fireAction
 * flips the flag before the parent's action runs.
 */
package unnamed;

import org.kalmeo.kuix.core.f;

public class CheckBox
  extends ActionWidget
{
  private boolean selected = false;
  
  private String onSelectAction = null;
  
  private String onUnselectAction = null;
  static
  {
    String[] pseudoClasses = {
      "hover", 
      "disabled", 
      
      "selected" };
  }
  
  public CheckBox()
  {
    this("checkbox");
  }
  
  public CheckBox(String id)
  {
    super(id);
  }
  
  public boolean setAttribute(String name, String value)
  {
    // Because selected goes through setSelected, its action runs only if onselect or onunselect
    // was set earlier; markup that sets selected first fires nothing.
    if ("selected".equals(name))
    {
      setSelected(Edge.parseBoolean(value));
      return true;
    }
    if ("onselect".equals(name))
    {
      this.onSelectAction = value;
      return true;
    }
    if ("onunselect".equals(name))
    {
      this.onUnselectAction = value;
      return true;
    }
    return super.setAttribute(name, value);
  }
  
  public Object getAttribute(String name)
  {
    if ("selected".equals(name)) {
      return Edge.booleanToString(this.selected);
    }
    return super.getAttribute(name);
  }
  
  public final boolean hasPseudoClass(String pseudoClass)
  {
    if ("selected".equals(pseudoClass)) {
      return this.selected;
    }
    return super.hasPseudoClass(pseudoClass);
  }
  
  public final boolean isSelected()
  {
    return this.selected;
  }
  
  public void setSelected(boolean selected)
  {
    // Setting the current value again is a no-op, with no restyle and no action.
    if (this.selected != selected)
    {
      this.selected = selected;
      // The style is reset after the flag changes, since hasPseudoClass now answers differently
      // for selected.
      resetStyle(true);
      if ((selected) && (this.onSelectAction != null)) {
        f.a(f.a(this.onSelectAction, this));
      } else if ((!selected) && (this.onUnselectAction != null)) {
        f.a(f.a(this.onUnselectAction, this));
      }
    }
  }
  
  public boolean fireAction()
  {
    setSelected(!this.selected);
    super.fireAction();
    return true;
  }
}
