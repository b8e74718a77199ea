package unnamed;

import java.util.Vector;

/**
 * A doubly linked list of {@link TreeNode} objects.
 *
 */
public class NodeList {

    /**
     * Head of the list.
     */
    private TreeNode head;
    /**
     * Tail of the list.
     */
    private TreeNode tail;
    /**
     * Current size of the list.
     */
    private int size;

    /**
     * Returns the head of the list.
     */
    public TreeNode getHead() {
        // Nodes are linked head to tail through getParent, and back through getChild. The head's
        // child and the tail's parent are null.
        return head;
    }

    /**
     * Returns the tail of the list.
     */
    public TreeNode getTail() {
        return tail;
    }

    /**
     * Returns the current size of the list.
     */
    public int getSize() {
        return size;
    }

    /**
     * Is the list empty?
     */
    public boolean isEmpty() {
        // Emptiness is judged by the head link, not by size.
        return (head == null);
    }

    /**
     * Finds the tree node that best matches the specified selector.
     */
    public TreeNode findBest(Indexable selector) {
        // A score of 0 means no match, so the result is null when nothing scores. Because of ">=",
        // the node nearest the tail wins a tie.
        int bestCount = 0;
        TreeNode bestMatch = null;
        TreeNode node = head;
        while (node != null) {
            int matchCount = selector.score(node);
            if (matchCount != 0) {
                if (matchCount >= bestCount) {
                    bestCount = matchCount;
                    bestMatch = node;
                }
            }
            node = node.getParent();
        }
        return bestMatch;
    }

    /**
     * Finds all the tree nodes that match the specified selector. The list is
     * sorted in descending order of importance.
     */
    public Vector collectMatches(Indexable selector) {
        // We have to sort the result
        Vector counts = new Vector();
        // This is an insertion sort by score. Because of ">=", a later node goes before earlier
        // nodes of equal score. Example: A=2, B=3, C=2 gives B, C, A.
        Vector result = new Vector();

        TreeNode node = head;
        while (node != null) {
            int matchCount = selector.score(node);
            if (matchCount != 0) {
                Integer mc = new Integer(matchCount);
                boolean matched = false;
                for (int i = 0; i < counts.size(); i++) {
                    if (matchCount >= ((Integer) counts.elementAt(i)).intValue()) {
                        counts.insertElementAt(mc, i);
                        result.insertElementAt(node, i);
                        matched = true;
                        break;
                    }
                }

                if (!matched) {
                    counts.addElement(mc);
                    result.addElement(node);
                }
            }

            node = node.getParent();
        }

        return result;
    }

    /**
     * Appends a new element to the list.
     */
    public void append(TreeNode node) {
        // A null node is ignored. The node becomes the tail, so its parent link is reset. It is
        // not unlinked from any list it was already in.
        if (node != null) {
            if (head == null) {
                tail = node;
                head = node;
                node.setChild(null);
                size = 1;
            } else {
                node.setChild(tail);
                tail.setParent(node);
                tail = node;
                size++;
            }
            node.setParent(null);
        }
    }

    /**
     * Removes a node in the list.
     */
    public void remove(TreeNode node) {
        // Only a node found by walking from the head is removed. An unknown node leaves the list
        // and size unchanged.
        TreeNode n = head;
        while (n != null) {
            if (n == node) {
                if (n == head) {
                    head = n.getParent();
                }

                if (n == tail) {
                    tail = n.getChild();
                }

                if (n.getChild() != null) {
                    n.getChild().setParent(n.getParent());
                }
                if (n.getParent() != null) {
                    n.getParent().setChild(n.getChild());
                    n.setParent(null);
                }
                n.setChild(null);
                size--;
                return;
            }

            n = n.getParent();
        }
    }

    /**
     * Clears the list.
     */
    public void clear() {
        TreeNode n = head;
        while (n != null) {
            // The next link is read before this node's links are changed.
            TreeNode next = n.getParent();
            n.setChild(null);
            n = next;
        }
        head = null;
        tail = null;
        size = 0;
    }

    /**
     * Sorts the list of elements using a bubble sort algorithm.
     */
    public void sort(int mode) {
        // This is a bubble sort that repeats passes until one makes no swap. A pair is swapped
        // only when compareTo is positive, so equal nodes keep their order.
        boolean swapped = true;
        TreeNode curr = null;
        while (swapped) {
            swapped = false;
            curr = head;
            if (curr != null) {
                TreeNode comparee = curr.getParent();
                while (comparee != null) {
                    int diff = curr.compareTo(comparee, mode);
                    if (diff > 0) {
                        swapped = true;
                        TreeNode prev = curr.getChild();
                        if (prev != null) {
                            prev.setParent(comparee);
                        } else {
                            head = comparee;
                        }
                        TreeNode next = comparee.getParent();
                        if (next != null) {
                            next.setChild(curr);
                        } else {
                            tail = curr;
                        }
                        comparee.setChild(prev);
                        comparee.setParent(curr);
                        curr.setChild(comparee);
                        curr.setParent(next);
                        // After a swap, curr has moved one step toward the tail and is compared
                        // with its new successor.
                        comparee = curr.getParent();
                    } else {
                        curr = comparee;
                        comparee = curr.getParent();
                    }
                }
            }
        }
    }

    /**
     * Returns an enumeration on the list that does not return elements which do
     * not match the specified <code>filter</code>.
     */
    public FilteredIterator iterator(Indexable filter) {
        return new FilteredIterator(this, filter);
    }

    /**
     * Returns the head of the list.
     */
    static TreeNode getFirstNode(NodeList list) {
        return list.head;
    }

}
