/*
 * A list node that also owns a child NodeList and a wrapped Selector. Its parent and child links
 * map to the next and previous fields, which NodeList uses as its forward and backward links. Two
 * static helpers parse strings.
 */
package unnamed;

public class TreeNode2 implements TreeNode {

    private Selector element;
    private NodeList children;
    private TreeNode2 previous;
    private TreeNode2 next;

    public TreeNode2(Selector element) {
        this.element = element;
        children = new NodeList();
    }

    public final TreeNode getParent() {
        return next;
    }

    public final TreeNode getChild() {
        return previous;
    }

    public final void setParent(TreeNode parent) {
        next = (TreeNode2) parent;
    }

    public final void setChild(TreeNode child) {
        previous = (TreeNode2) child;
    }

    public final Selector getElement() {
        return element;
    }

    public final NodeList getChildren() {
        return children;
    }

    /**
     * Walks the children from the head along the parent (forward) links and returns the first
     * whose key equals name, or null if none matches. Every child is assumed to be a CacheEntry.
     */
    public final CacheEntry findChild(String name) {
        if (children.getHead() != null) {
            CacheEntry t = (CacheEntry) children.getHead();
            while (t != null) {
                if (t.getKey().equals(name)) {
                    return t;
                }
                t = (CacheEntry) t.getParent();
            }
        }
        return null;
    }

    public final void addChild(CacheEntry child) {
        children.append(child);
    }

    public final int compareTo(TreeNode node, int mode) {
        // Always 0, so NodeList.sort never swaps nodes of this type.
        return 0;
    }

    public TreeNode2() {
    }

    public static String asTrimmedString(Object object) {
        if (object != null) {
            // Any non-null argument must be a String, or the cast throws ClassCastException.
            return ((String) object).trim();
        }
        return "";
    }

    public static byte[] parseByteArray(String value, String delimiter) {
        Tokenizer tokens = new Tokenizer(value, delimiter);
        // The array is sized from the token count before parsing. Each token is trimmed, so with
        // delimiter "," the input "1, 2" gives {1, 2}.
        byte ids[] = new byte[tokens.countTokens()];
        try {
            for (int i = 0; tokens.hasMoreTokens(); i++) {
                ids[i] = Byte.parseByte(tokens.nextToken().trim());
            }
            return ids;
        } catch (Exception e) {
            DebugLog.logError(e);
            return null;
        }
    }
}
