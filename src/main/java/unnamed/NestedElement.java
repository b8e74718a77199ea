package unnamed;

/**
 * Represents a nested element within a hierarchical structure.
 */
public interface NestedElement extends Record {

    /**
     * Returns the id of this element, the one its cache keys it by.
     *
     * @return the id of this element
     */
    int getEntityId();

    /**
     * Copies the data of another element of the same class into this one.
     *
     * @param other the element to copy from
     */
    void mergeFrom(NestedElement other);
}
