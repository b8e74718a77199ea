/*
 * Menu item of a popup screen menu whose action also disposes the owner popup. Its style is a
 * ViewLocation aligned LEFT or RIGHT by firstMenu and f.a_6, computed once and cached until
 * resetStyle clears it.
 */
package unnamed;

import org.kalmeo.kuix.core.f;

public final class ScreenMenuItem extends MenuItem {
   private final PopupBox screenOwner;
   private ItemInfo cachedStyle;
   private boolean firstMenu;

   public ScreenMenuItem(PopupBox screenOwner, String text, boolean firstMenu) {
      super(text);
      this.screenOwner = screenOwner;
      this.firstMenu = firstMenu;
   }

   public final String getTypeName() {
      return this.firstMenu?"screenfirstmenu":"screensecondmenu";
   }

   public final ItemInfo getItemInfo() {
      if(this.cachedStyle == null) {
         Alignment alignment;
         // LEFT when firstMenu equals f.a_6 (both true or both false), RIGHT otherwise.
         if(f.a_6 && this.firstMenu || !f.a_6 && !this.firstMenu) {
            alignment = Alignment.LEFT;
         } else {
            alignment = Alignment.RIGHT;
         }

         ItemInfo style = super.getItemInfo();
         if(style instanceof ViewLocation) {
            ViewLocation location = (ViewLocation)style;
            // Keeps the inherited width and height and merges the alignment into the inherited one.
            this.cachedStyle = new ViewLocation(Alignment.combine(location.alignment, alignment), location.width, location.height);
         } else {
            // Without an inherited ViewLocation, only the alignment is set.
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

   public final boolean fireAction() {
      // The popup is disposed after the action runs, whatever its result.
      boolean handled = super.fireAction();
      this.screenOwner.dispose();
      return handled;
   }
}
