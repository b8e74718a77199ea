/*
 * A scroll pane whose default for the "layout-data" key is GameMode2.NORTH; every other key falls
 * through to the superclass.
 */
package unnamed;

final class LayoutDataItem extends ScrollPane {
   LayoutDataItem(TabFolder folder, String text, boolean flag) {
      super(text, false);
   }

   protected final Object getDefaultValue(String key) {
      return "layout-data".equals(key)?GameMode2.NORTH:super.getDefaultValue(key);
   }
}
