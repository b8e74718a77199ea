package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;

public class ItemList extends Element {
	private static final Transition alignValue = Transition.ALIGN_LIST;
	private static final ItemEventListener layoutValue = new FlowLayout(false, Transition.ALIGN_ITEMS);
	private final Hashtable loadedViews = new Hashtable();
	private ByteArrayInputStream rendererStream;
	
	public ItemList() {
		this("list");
	}
	
	public ItemList(String id) {
		super(id);
	}
	
	/**
	 * An empty or null renderer is refused and any previous one is kept. The text is held as bytes
	 * so each item is built from the same template.
	 */
	public boolean setStringAttribute(String key, String value) {
		if ("renderer".equals(key)) {
			if (value == null || value.length() == 0) {
				return false;
			}
			rendererStream = new ByteArrayInputStream(value.getBytes());
			return true;
		}
		return super.setStringAttribute(key, value);
	}
	
	/**
	 * null clears the list; any value that is not a FilteredIterator is refused.
	 */
	public final boolean setObjectAttribute(String id, Object value) {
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
		return super.setObjectAttribute(id, value);
	}
	
	public final boolean hasAttribute(String id) {
		if ("items".equals(id)) {
			return true;
		}
		return super.hasAttribute(id);
	}
	
	protected final Object getAttribute(String id) {
		if ("layout".equals(id)) {
			return layoutValue;
		}
		if ("align".equals(id)) {
			return alignValue;
		}
		return super.getAttribute(id);
	}
	
	/**
	 * The list is always cleared first. A node of the wrong type stops loading, keeping the items
	 * added so far.
	 */
	private void addItems(FilteredIterator iterator) {
		resetItems();
		if (iterator == null) {
			return;
		}
		try {
			iterator.reset();
			while (iterator.hasNext()) {
				DataNode node = (DataNode) iterator.next();
				loadItem(node, null, false);
			}
		} catch (ClassCastException cce) {
			cce.printStackTrace();
		}
	}
	
	/**
	 * Without a renderer nothing is created and null is returned. The stream is rewound because
	 * every item reads the same template from the start.
	 */
	private Element loadItem(DataNode child, DataNode parent, boolean after) {
		if (rendererStream != null) {
			rendererStream.reset();
			return createItem(child, rendererStream, parent != null ? getItem(parent) : null, after);
		}
		return null;
	}
	
	private Element createItem(DataNode child, InputStream rendererStream, Element parent, boolean after) {
		Element view = org.kalmeo.kuix.core.f.a(rendererStream, child);
		view.setNode(child);
		if (parent != null) {
			insertChild(view, parent, after);
		} else {
			addChild(view);
		}
		// Views are keyed by their data node so later change events can find them.
		loadedViews.put(child, view);
		return view;
	}
	
	private void removeItem(Element item) {
		if (item != null) {
			loadedViews.remove(item.getKey());
			item.deactivate();
			item.dispose();
		}
	}
	
	public void resetItems() {
		this.detachAll();
		this.clearChildren();
		loadedViews.clear();
	}
	
	private Element getItem(DataNode child) {
		return (Element) loadedViews.get(child);
	}
	
	/**
	 * Only the first bound node whose options include identifier acts, and true is returned; false
	 * when inactive or nothing matches. Types 2 and 3 place the view beside the neighbour's view,
	 * or append it when the neighbour has none.
	 */
	public final boolean handleEvent(byte changeType, String identifier, DataNode key, FilteredIterator newValue) {
		if (isActive()) {
			for (BoundNode boundNode = (BoundNode) boundNodes.getHead(); boundNode != null; boundNode = boundNode.previous) {
				if (!boundNode.hasOption(identifier)) {
					continue;
				}
				switch (changeType) {
				case 1:
					loadItem(key, null, false);
					
					return true;
				case 2:
					loadItem(key, (DataNode) key.getParent(), false);
					
					return true;
				case 3:
					loadItem(key, (DataNode) key.getChild(), true);
					
					return true;
				case 4:
					removeItem(getItem(key));
					
					return true;
				// The first node's view is reparented, then each later view is moved after the
				// previous one; nodes without a view are skipped.
				case 5:
					Element lastView = null;
					newValue.reset();
					
					if (newValue.hasNext()) {
						DataNode newParent = (DataNode) newValue.next();
						lastView = getItem(newParent);
						reparent(lastView);
					}
					
					// switch nodes
					while (newValue.hasNext()) {
						DataNode newChild = (DataNode) newValue.next();
						Element view = getItem(newChild);
						if (view != null) {
							moveAfter(view, lastView, true);
							lastView = view;
						}
					}	
					
					return true;
				// Walks the source list once with two cursors, the next new node and the current
				// view. Both match: keep the view and advance both. Only the new node matches:
				// insert its view at the current one, or append when no views are left. Only the
				// view matches: remove it. Stops once both run out; an empty result clears the
				// list.
				case 6:
					newValue.reset();
					
					if (newValue.hasNext()) {
						NodeList source = newValue.getSource();
						
						TreeNode newKey = newValue.next();
						Element view = currentItem();
						for (TreeNode sourceNode = source.getHead(); sourceNode != null; sourceNode = sourceNode.getParent()) {	
							boolean equalsNew = sourceNode.equals(newKey);
							boolean equalsView = view != null && sourceNode.equals(view.getKey());
							if (equalsView || equalsNew) {
								if (equalsView && equalsNew) {
									newKey = null;
									if (newValue.hasNext()) {
										newKey = newValue.next();
									}
									view = view.next;
								} else {
									if (!equalsView && equalsNew) {
										if (view != null) {
											if (rendererStream != null) {
												rendererStream.reset();
											}
											createItem((DataNode) newKey, rendererStream, view, false);
										} else {
											loadItem((DataNode) newKey, null, false);
										}
										if (newValue.hasNext()) {
											newKey = newValue.next();
										} else {
											newKey = null;
										}
									} else if (equalsView && !equalsNew) {
										Element next = view.next;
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
