/*
 * A node with parent and child links and a comparison that takes a mode argument.
 */
package unnamed;

public interface TreeNode {
   TreeNode getParent();

   void setParent(TreeNode parent);

   TreeNode getChild();

   void setChild(TreeNode child);

   int compareTo(TreeNode other, int mode);
}
