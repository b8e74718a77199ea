/*
 * A node in a doubly linked list that holds an EventHandler and maps TreeNode's parent and child
 * to the previous and next links. compareTo returns 0 for any pair, so ordering treats all nodes
 * as equal. A removed flag, set through the static helpers, marks the node as unlinked.
 */
package unnamed;

final class LinkNode implements TreeNode {
	private EventHandler item;
	private LinkNode next;
	private LinkNode previous;
	private boolean removed = false;

	public LinkNode(FrameHandler frames, EventHandler handler) {
		// frames is not stored.
		item = handler;
	}

	public final TreeNode getParent() {
		return previous;
	}

	public final TreeNode getChild() {
		return next;
	}

	public final void setParent(TreeNode p) {
		// Casts, so passing any TreeNode that is not a LinkNode throws ClassCastException.
		previous = (LinkNode) p;
	}

	public final void setChild(TreeNode c) {
		next = (LinkNode) c;
	}

	public final int compareTo(TreeNode o, int k) {
		return 0;
	}

	static LinkNode previousOf(LinkNode obj) {
		return obj.previous;
	}

	static EventHandler itemOf(LinkNode obj) {
		return obj.item;
	}

	static boolean isRemoved(LinkNode obj) {
		return obj.removed;
	}

	static LinkNode nextOf(LinkNode obj) {
		return obj.next;
	}

	static boolean markRemoved(LinkNode obj, boolean v) {
		// Stores true whatever v holds.
		return obj.removed = true;
	}
}
