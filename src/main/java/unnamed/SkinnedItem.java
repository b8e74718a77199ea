package unnamed;

final class SkinnedItem extends Element {
   private final TabFolder tabFolder;

   SkinnedItem(TabFolder tabFolder, String text) {
      super(text);
      this.tabFolder = tabFolder;
   }

   public final ItemEventListener getSkin() {
      // The skin and style are fixed for every instance.
      return StackLayout.INSTANCE;
   }

   public final ItemInfo getStyle() {
      return GameMode2.FIRST;
   }

   protected final void onChildChanged(Element child) {
      // Only a change in the folder's current tab moves the folder's selection. Other children are
      // ignored.
      if(child == TabFolder.currentTabOf(this.tabFolder)) {
         this.tabFolder.moveSelection(true, true);
      }

   }
}
