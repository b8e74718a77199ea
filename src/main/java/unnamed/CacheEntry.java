package unnamed;

/**
 * Node in a doubly linked chain of cache entries: the parent is the previous entry and the child
 * is the next. The key is kept in lower case.
 */
public class CacheEntry implements TreeNode {

    /**
     * The key.
     */
    private String key;

    /**
     * The path used to load the resource.
     */
    private String path;

    /**
     * The cached resource.
     */
    private Object resource;

    /**
     * The next entry.
     */
    private CacheEntry next;

    /**
     * The previous entry.
     */
    private CacheEntry prev;

    public CacheEntry() {
        // EMPTY
    }

    public CacheEntry(String key, String path) {
        // Lower-cases the key; a null key throws NullPointerException here.
        this.key = key.toLowerCase();
        this.path = path;
    }

    public TreeNode getParent() {
        return prev;
    }

    public TreeNode getChild() {
        return next;
    }

    public void setParent(TreeNode parentNode) {
        prev = (CacheEntry) parentNode;
    }

    public void setChild(TreeNode childNode) {
        next = (CacheEntry) childNode;
    }

    /**
     * Returns the key.
     *
     * @return The key
     */
    public String getKey() {
        return key;
    }

    /**
     * Returns the ressource.
     *
     * @return The ressource
     */
    public Object getResource() {

        // Loads lazily on the first call only. Clearing the path means a later call returns the
        // stored object without loading again, even if the load returned null.
        if (path != null) {
            resource = org.kalmeo.kuix.core.f.a_2().a_3(key, path);
            path = null;
        }

        return resource;
    }

    /**
     * Copies this entry (child and nested ones are not copied!)
     *
     * @return The copy of this entry
     */
    public CacheEntry copy() {
        // The copy shares the same resource object. If the resource is not loaded yet, the copy
        // keeps the path and loads it on its own.
        CacheEntry entry = new CacheEntry(key, path);
        entry.resource = resource;
        return entry;
    }

    /**
     * Always 0, so any two entries compare as equal.
     */
    public int compareTo(TreeNode element, int key) {
        return 0;
    }

}
