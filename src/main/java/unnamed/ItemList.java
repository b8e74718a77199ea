/*
 * Builds one child view per bound node from renderer markup held as bytes, and keys each view in
 * loadedViews by its node so that later change events can find, move or drop it. The items
 * attribute rebuilds the list from a FilteredIterator, while onEvent applies single changes or
 * merges a new ordering into the existing views. Every view is parsed from the same stream, so
 * each path that parses rewinds it first.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;

public class ItemList extends Element {
	private static final Alignment alignValue = Alignment.TOP_LEFT;
	private static final ItemEventListener layoutValue = new LinearLayout(false, Alignment.FILL);
	/**
	 * Maps each ComponentNode to the view built for it; resetItems clears it together with the
	 * children.
	 */
	private final Hashtable loadedViews = new Hashtable();
	private ByteArrayInputStream rendererStream;
	
	public ItemList() {
		this("list");
	}
	
	public ItemList(String id) {
		super(id);
	}
	
	public boolean setAttribute(String key, String value) {
		if ("renderer".equals(key)) {
			// An empty or missing renderer returns false and keeps any earlier one.
			if (value == null || value.length() == 0) {
				return false;
			}
			rendererStream = new ByteArrayInputStream(value.getBytes());
			return true;
		}
		return super.setAttribute(key, value);
	}
	
	/**
	 * For items, a null value empties the list; any type other than FilteredIterator returns false
	 * and leaves the list unchanged.
	 */
	public final boolean setAttribute(String id, Object value) {
		if ("items".equals(id)) {
			if (value instanceof FilteredIterator) {
				addItems((FilteredIterator) value);
				return true;
			}
			if (value == null) {
				addItems(null);
				return true;
			}
			return false;
		}
		return super.setAttribute(id, value);
	}
	
	public final boolean supportsAttribute(String id) {
		if ("items".equals(id)) {
			return true;
		}
		return super.supportsAttribute(id);
	}
	
	protected final Object getDefaultValue(String id) {
		if ("layout".equals(id)) {
			return layoutValue;
		}
		if ("align".equals(id)) {
			return alignValue;
		}
		return super.getDefaultValue(id);
	}
	
	private void addItems(FilteredIterator iterator) {
		// Existing views are dropped first, so setting items replaces rather than appends.
		resetItems();
		if (iterator == null) {
			return;
		}
		try {
			iterator.reset();
			while (iterator.hasNext()) {
				ComponentNode node = (ComponentNode) iterator.next();
				loadItem(node, null, false);
			}
		} catch (ClassCastException cce) {
			cce.printStackTrace();
		}
	}
	
	private Element loadItem(ComponentNode child, ComponentNode parent, boolean after) {
		// Without a renderer no view is built and null is returned.
		if (rendererStream != null) {
			rendererStream.reset();
			return createItem(child, rendererStream, parent != null ? getItem(parent) : null, after);
		}
		return null;
	}
	
	private Element createItem(ComponentNode child, InputStream rendererStream, Element parent, boolean after) {
		Element view = org.kalmeo.kuix.core.f.a(rendererStream, child);
		view.setNode(child);
		if (parent != null) {
			// Given a parent view, the new view is placed beside it according to after; otherwise
			// it goes at the end.
			insertChild(view, parent, after);
		} else {
			addChild(view);
		}
		loadedViews.put(child, view);
		return view;
	}
	
	private void removeItem(Element item) {
		if (item != null) {
			loadedViews.remove(item.getComponent());
			item.cleanUp();
			item.dispose();
		}
	}
	
	public void resetItems() {
		this.detachAll();
		this.clear();
		loadedViews.clear();
	}
	
	private Element getItem(ComponentNode child) {
		return (Element) loadedViews.get(child);
	}
	
	/**
	 * Only the first bound node whose options include identifier acts, and true is returned; false
	 * when the list renders no items or nothing matches. A list that is not shown keeps in step
	 * too, so that it is right when it is shown again. Types 2 and 3 place the view beside the
	 * neighbour's view, or append it when the neighbour has none.
	 */
	public final boolean onEvent(byte changeType, String identifier, ComponentNode key, FilteredIterator newValue) {
		if (rendererStream != null) {
			// Walks bound nodes from the head through previous links; a change type outside 1 to 7
			// moves on to the next bound node.
			for (BoundNode boundNode = (BoundNode) boundNodes.getHead(); boundNode != null; boundNode = boundNode.previous) {
				if (!boundNode.hasOption(identifier)) {
					continue;
				}
				switch (changeType) {
				case 1:
					loadItem(key, null, false);
					
					return true;
				case 2:
					loadItem(key, (ComponentNode) key.getParent(), false);
					
					return true;
				case 3:
					loadItem(key, (ComponentNode) key.getChild(), true);
					
					return true;
				case 4:
					removeItem(getItem(key));
					
					return true;
				case 5:
					// Reorders without rebuilding: the first new node's view is inserted relative
					// to the first child, then each following view goes after the last one placed,
					// and nodes without a view are skipped.
					Element lastView = null;
					newValue.reset();
					
					if (newValue.hasNext()) {
						ComponentNode newParent = (ComponentNode) newValue.next();
						lastView = getItem(newParent);
						insertChild(lastView, getFirstChild(), false);
					}
					
					// switch nodes
					while (newValue.hasNext()) {
						ComponentNode newChild = (ComponentNode) newValue.next();
						Element view = getItem(newChild);
						if (view != null) {
							insertChild(view, lastView, true);
							lastView = view;
						}
					}	
					
					return true;
				case 6:
					newValue.reset();
					
					if (newValue.hasNext()) {
						NodeList source = newValue.getSource();
						
						TreeNode newKey = newValue.next();
						Element view = getFirstChild();
						// Merges by walking the source in order against the next new node and the
						// current view. If both match, the view is kept and both advance; if only
						// the new node matches, a view is built before the current one; if only
						// the view matches, it is removed. For example, views A,C with source
						// A,B,C and new A,B keep A, build B before C and remove C.
						for (TreeNode sourceNode = source.getHead(); sourceNode != null; sourceNode = sourceNode.getParent()) {	
							boolean equalsNew = sourceNode.equals(newKey);
							boolean equalsView = view != null && sourceNode.equals(view.getComponent());
							if (equalsView || equalsNew) {
								if (equalsView && equalsNew) {
									newKey = null;
									if (newValue.hasNext()) {
										newKey = newValue.next();
									}
									view = view.nextSibling;
								} else {
									if (!equalsView && equalsNew) {
										if (view != null) {
											if (rendererStream != null) {
												rendererStream.reset();
											}
											createItem((ComponentNode) newKey, rendererStream, view, false);
										} else {
											loadItem((ComponentNode) newKey, null, false);
										}
										if (newValue.hasNext()) {
											newKey = newValue.next();
										} else {
											newKey = null;
										}
									} else if (equalsView && !equalsNew) {
										Element next = view.nextSibling;
										removeItem(view);
										view = next;
									}
									if (newKey == null && view == null) {
										return true;
									}
								}
							}
						}
					} else {
						// An empty new set clears every view.
						resetItems();
					}
					return true;
				case 7:
					resetItems();
					
					return true;
				default:
				}
			}
		}
		return false;
	}
	
}
