package unnamed;

import org.kalmeo.kuix.core.f;

/**
 * A menu entry whose action goes through its owner screen. It is shown while both its own flag and
 * a flag set by the screen allow it.
 */
public final class ToggleItem extends MenuButton {
   private final XmlScreen owner;
   private ItemInfo cachedStyle;
   private boolean firstMenu;
   private boolean forward;
   private boolean shown;
   private boolean shownByScreen;

   public ToggleItem(XmlScreen owner, String text, boolean firstMenu, boolean forward) {
      super(text);
      this.owner = owner;
      this.shown = true;
      this.shownByScreen = true;
      this.firstMenu = firstMenu;
      this.forward = forward;
   }

   public final ItemInfo getItemInfo() {
      if (this.cachedStyle == null) {
         Alignment alignment;
         // The alignment is LEFT when firstMenu matches f.a_6 and RIGHT otherwise. The result is
         // cached until resetStyle clears it.
         if (f.a_6 && this.firstMenu || !f.a_6 && !this.firstMenu) {
            alignment = Alignment.LEFT;
         } else {
            alignment = Alignment.RIGHT;
         }

         ItemInfo style = super.getItemInfo();
         if (style instanceof ViewLocation) {
            ViewLocation location = (ViewLocation)style;
            // Keeps the inherited width and height and merges the alignment into the inherited one.
            this.cachedStyle = new ViewLocation(Alignment.combine(location.alignment, alignment), location.width, location.height);
         } else {
            this.cachedStyle = new ViewLocation(alignment);
         }
      }

      return this.cachedStyle;
   }

   public final void resetStyle(boolean recursive) {
      this.cachedStyle = null;
      super.resetStyle(recursive);
   }

   public final boolean isFocusable() {
      return false;
   }

   public final void hideMenu() {
      this.owner.showMenus();
      super.hideMenu();
   }

   public final void showPopup() {
      this.showAt(this.getX(), this.getY());
   }

   public final boolean fireAction() {
      // The third argument is true only for the owner's first toggle going forward, or its second
      // toggle going backward. When toggle returns false, the default action runs instead.
      return this.owner.toggle(this, this.forward, this.forward && this == XmlScreen.getFirstToggle(this.owner) || !this.forward && this == XmlScreen.getSecondToggle(this.owner))?true:super.fireAction();
   }

   public final void setVisible(boolean visible) {
      this.shown = visible;
      this.updateVisible();
   }

   private void updateVisible() {
      super.setVisible(this.shownByScreen && this.shown);
   }

   /**
    * Lets the owner screen set its flag, then shows or hides the item again.
    */
   static void setShownByScreen(ToggleItem item, boolean shown) {
      item.shownByScreen = shown;
      item.updateVisible();
   }
}
