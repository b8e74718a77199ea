/*
 * A doubly linked node seen through TreeNode: previous acts as parent, next as child, and
 * compareTo returns 0 for every pair.
 */
package unnamed;

public final class ListNode implements TreeNode {
 
	public Tile2[] items;
	public int count, row, column;
	public int slotIndex;
 
	public ListNode previous, next;

	public boolean dirty;
	
	public TreeNode getParent() {
		return previous;
	}
	
	public void setParent(TreeNode parent) {
		previous = (ListNode) parent;
	}
	
	public TreeNode getChild() {
		return next;
	}
	
	public void setChild(TreeNode child) {
		next = (ListNode) child;
	}
	
	public int compareTo(TreeNode target, int mode) {
		return 0;
	}
}
