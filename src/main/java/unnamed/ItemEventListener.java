package unnamed;

/**
 * A layout: measures the preferred size of an element's content for a given width, and places
 * the element's children inside its bounds.
 */
public interface ItemEventListener {
    void measure(Element element, int width, LayoutBox size);

    void layout(Element element);
}
