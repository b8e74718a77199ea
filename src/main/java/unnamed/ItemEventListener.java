package unnamed;

/**
 * Callback for layout events on an element and for the selection of an element.
 */
public interface ItemEventListener {
    void onItemEvent(Element element, int eventType, LayoutBox layoutBox);

    void onItemSelected(Element element);
}
