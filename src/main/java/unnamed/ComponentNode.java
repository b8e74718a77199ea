/*
 * Graph of data nodes. Each node keeps parent and child vectors, named property lists held as
 * NodeList objects, per-name filters and Element listeners. getValue resolves a name through
 * lookup first, then this node's property list, then the children from last to first. Property
 * mutations go through fireEvent and value changes go through notifyChanged. Both reach the local
 * listeners first and then recurse into every parent. The previous and next fields form a separate
 * single link that the TreeNode accessors expose.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Data node with named property lists, optional per-name filters and listeners. Changes and
 * events propagate to every parent.
 */
public class ComponentNode implements TreeNode
{
	
  /**
   * Nodes that added this one as a child. Each of them receives forwarded changes and events.
   */
  private Vector parents;
  private Vector children;
  private Hashtable properties;
  private Hashtable filters;
  private Vector listeners;
  
  /**
   * getParent returns next and getChild returns previous. setParent and setChild write these same
   * two fields.
   */
  private ComponentNode previous;
  private ComponentNode next;
  

  public final TreeNode getParent()
  {
    return this.next;
  }
  
  public final TreeNode getChild()
  {
    return this.previous;
  }
  
  /**
   * Passing a TreeNode that is not a ComponentNode throws ClassCastException.
   */
  public final void setParent(final TreeNode node)
  {
    this.next = ((ComponentNode)node);
  }
  
  public final void setChild(final TreeNode node)
  {
    this.previous = ((ComponentNode)node);
  }
  
  public final void addChild(final ComponentNode child)
  {
    if (child != null)
    {
      if (this.children == null)
        this.children = new Vector();
      // A duplicate child is ignored. Otherwise both sides are updated, so the link runs both
      // ways.
      if (!this.children.contains(child))
      {
        if (child.parents == null)
          child.parents = new Vector();
        child.parents.addElement(this);
        this.children.addElement(child);
      }
    }
  }
  
  public final void removeChild(final ComponentNode child)
  {
    if ((this.children != null) && (child != null) && 
      (this.children.contains(child)))
    {
      // Removes one occurrence of this node from the child's parents.
      if (child.parents != null)
        child.parents.removeElement(this);
      this.children.removeElement(child);
    }
  }
  
  /**
   * Example: if there is no lookup value and no list, and the children are A then B, then B is
   * asked first and its non-null result is returned.
   */
  public final Object getValue(final String name)
  {
    Object value = null;
    if ((value = lookup(name)) == null) {
      // resolveValue returns null when no list exists, which lets the child search run.
      value = resolveValue(name, true);
    }
    if ((value == null) && (this.children != null)) {
      for (int i = this.children.size() - 1; 
           (i >= 0) && 
           ((value = ((ComponentNode)this.children
           .elementAt(i)).getValue(name)) == null); i--) {}
    }
    return value;
  }
  
  protected Object lookup(final String name)
  {
    return null;
  }
  
  /**
   * A value that is not a String causes a ClassCastException, which is caught here so the method
   * returns null.
   */
  public final String getString(final String name)
  {
    try
    {
      return (String)getValue(name);
    }
    catch (Exception e) {}
    return null;
  }
  
  /**
   * Returns null when nothing is stored or when the stored value is not a NodeList, because the
   * cast failure is caught.
   */
  private NodeList getList(final String name)
  {
    try
    {
      if (this.properties == null) {
        return null;
      }
      return (NodeList)this.properties.get(name);
    }
    catch (Exception e) {}
    return null;
  }
  
  private ComponentNode findNode(final String name, final boolean first)
  {
    NodeList nodeList;
    if ((nodeList = getList(name)) != null){
	      // first true gives the head and false gives the tail.
	      return !first ? (ComponentNode)nodeList.getTail() : (ComponentNode)nodeList.getHead();
    }
    return null;
  }
  
  public final int getPropertyCount(final String name)
  {
    NodeList nodeList;
    if ((nodeList = getList(name)) != null) {
      return nodeList.getSize();
    }
    return 0;
  }
  
  public final ComponentNode getFirstNode(String name)
  {
    return findNode(name, true);
  }
  
  public final ComponentNode getLastNode(String name)
  {
    return findNode(name, false);
  }
  
  /**
   * With useFilter set, a filter registered under the name filters the iteration.
   */
  public final FilteredIterator resolveValue(String name, boolean useFilter)
  {
    NodeList nodeList;
    if ((nodeList = getList(name)) != null)
    {
      Indexable condition = null;
      if ((useFilter) && (this.filters != null)) {
    	  condition = (Indexable)this.filters.get(name);
      }
      return nodeList.iterator(condition);
    }
    return null;
  }
  
  /**
   * Returns the list size after appending. Returns -1 for a null value, or when the name is
   * already mapped to something that is not a NodeList.
   */
  public int addProperty(String name, ComponentNode value)
  {
    NodeList nodeList;
    if (value != null)
    {
      if (this.properties == null) {
        this.properties = new Hashtable();
      }
      if (((nodeList = getList(name)) == null) && 
        (!this.properties.containsKey(name)))
      {
        nodeList = new NodeList();
        this.properties.put(name, nodeList);
      }
      if (nodeList != null)
      {
        nodeList.append(value);
        fireEvent((byte)1, name, value, null);
        return nodeList.getSize();
      }
    }
    return -1;
  }
  
  public final int removeProperty(String name, ComponentNode value)
  {
    NodeList nodeList;
    if ((value != null) && (this.properties != null) && 
      ((nodeList = getList(name)) != null))
    {
      // Returns the new size, which is the old size minus one, only when remove shrank the list.
      // The removal event fires either way, even when the value was absent.
      int len = nodeList.getSize();
      nodeList.remove(value);
      fireEvent((byte)4, name, value, null);
      if (nodeList.getSize() < len) {
        return len - 1;
      }
    }
    return -1;
  }
  
  /**
   * Drops the whole list. Event 7 fires even if the name was absent, as long as a properties table
   * exists.
   */
  public final void clearProperty(String name)
  {
    if (this.properties != null)
    {
      this.properties.remove(name);
      fireEvent((byte)7, name, null, null);
    }
  }
  
  public final boolean containsProperty(String name, ComponentNode node)
  {
    NodeList nodeList;
    // Membership is tested by findBest with an EqualsMatcher built from this node and the given
    // node.
    return ((node != null) && ((nodeList = getList(name)) != null) && (nodeList.findBest(new EqualsMatcher(this, node)) != null));
  }
  
  /**
   * Returns 0 for every pair unless a subclass overrides it.
   */
  public int compareTo(final TreeNode other, final int index)
  {
    return 0;
  }
  
  public final void sortProperty(String name, int mode)
  {
    NodeList nodeList;
    if ((nodeList = getList(name)) != null)
    {
      nodeList.sort(mode);
      // The sort event carries a fresh filtered iterator over the sorted list.
      fireEvent((byte)5, name, null, resolveValue(name, true));
    }
  }
  
  /**
   * Acts only when a list exists for the name. A null filter removes any filter registered under
   * that name.
   */
  public final void setFilter(String name, Indexable filter)
  {
	  NodeList nodeList;
	  if ((nodeList = getList(name)) != null)
	  {
		  if (filter != null) {
			  if (this.filters == null) {
				  this.filters = new Hashtable();
			  }
			  this.filters.put(name, filter);
		  }
		  // Clearing without a filters table removes nothing and fires no event.
		  if (this.filters == null) {
			  return;
		  }
		  if (filter == null && this.filters.containsKey(name)) {
			  this.filters.remove(name);
		  }
		  // The event iterator uses the given filter, or no filter when clearing.
		  fireEvent((byte)6, name, null, nodeList.iterator(filter));
	  }
  }
  
  /**
   * Binds the listener to this node and calls onAdded. A listener that is already registered is
   * skipped without a second onAdded.
   */
  public final void addListener(final Element listener)
  {
	  if (this.listeners == null) {
		  this.listeners = new Vector();
	  } else if (this.listeners.contains(listener)) {
		  return;
	  }
	  this.listeners.addElement(listener);
	  listener.setComponent(this);
	  listener.onAdded();
  }
  
  public final void removeListener(final Element listener)
  {
    if (this.listeners != null)
    {
    	// The listener is unbound even if it was never registered here.
    	listener.setComponent((ComponentNode)null);
    	this.listeners.removeElement(listener);
    }
  }
  
  /**
   * Listeners are called in reverse registration order. Then each parent repeats the notification,
   * so the change reaches every ancestor.
   */
  protected void notifyChanged(final String name) {
	    if (this.listeners != null) {
	    	for (int i = this.listeners.size() - 1; i >= 0; i--) {
				((Element)this.listeners
				.elementAt(i)).onChanged(name);
			}
	    }
	    if (this.parents != null) {
	      for (int i = this.parents.size() - 1; i >= 0; i--) {
	        ((ComponentNode)this.parents
	          .elementAt(i)).notifyChanged(name);
	      }
	    }
  }
  
  /**
   * Uses the same order as notifyChanged. The iterator may be null for events that carry none.
   */
  private void fireEvent(final byte type, final String name, final ComponentNode node, final FilteredIterator itr)
  {
	  int i;
    if (this.listeners != null) {
      for (i = this.listeners.size() - 1; i >= 0; i--) {
        ((Element)this.listeners
          .elementAt(i)).onEvent(type, name, node, itr);
      }
    }
    if (this.parents != null) {
      for (i = this.parents.size() - 1; i >= 0; i--) {
        ((ComponentNode)this.parents
          .elementAt(i)).fireEvent(type, name, node, itr);
      }
    }
  }
}
