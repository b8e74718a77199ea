/*
 * Stack-layout container styled with GameMode2.CENTER that keeps a tab folder's selection valid:
 * when the folder's current tab item is removed from it, the selection is moved with
 * moveSelection(true, true).
 */
package unnamed;

final class SkinnedItem extends Element {
   private final TabFolder tabFolder;

   SkinnedItem(TabFolder tabFolder, String text) {
      super(text);
      this.tabFolder = tabFolder;
   }

   public final ItemEventListener getLayout() {
      return StackLayout.INSTANCE;
   }

   public final ItemInfo getItemInfo() {
      return GameMode2.CENTER;
   }

   protected final void onChildRemoved(Element child) {
      if(child == this.tabFolder.getCurrentTabItem()) {
         this.tabFolder.moveSelection(true, true);
      }

   }
}
