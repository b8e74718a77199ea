package unnamed;

/**
 * Represents a nested element within a hierarchical structure.
 */
public interface NestedElement extends Record {

    /**
     * Returns the depth of this element.
     *
     * @return the depth of this element
     */
    int getDepth();

    /**
     * Sets the parent of this element.
     *
     * @param parent the new parent element
     */
    void setParent(NestedElement parent);
}
