package unnamed;

/**
 * Marker for the layout data of a child (its "layout-data" style): ViewLocation for StackLayout,
 * GameMode2 for the region layout.
 */
public interface ItemInfo {
}
