package unnamed;

import org.kalmeo.kuix.core.f;

/**
 * A menu entry whose action goes through its owner screen. The focus it shows combines its own
 * flag with a flag set by the parent.
 */
public final class ToggleItem extends MenuButton {
   private final XmlScreen owner;
   private ItemInfo cachedStyle;
   private boolean mirrored;
   private boolean forward;
   private boolean active;
   private boolean parentActive;

   public ToggleItem(XmlScreen owner, String text, boolean mirrored, boolean forward) {
      super(text);
      this.owner = owner;
      this.active = true;
      this.parentActive = true;
      this.mirrored = mirrored;
      this.forward = forward;
   }

   public final ItemInfo getItemInfo() {
      if (this.cachedStyle == null) {
         Alignment alignment;
         // The alignment is LEFT when mirrored matches f.a_6 and RIGHT otherwise. The result is
         // cached until resetStyle clears it.
         if (f.a_6 && this.mirrored || !f.a_6 && !this.mirrored) {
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

   public final void setVisible(boolean active) {
      this.active = active;
      this.updateActive();
   }

   private void updateActive() {
      // The item shows as focused only while both it and its parent are active.
      super.setVisible(this.parentActive && this.active);
   }

   /**
    * Lets the owner set the parent flag, then re-applies the focus state.
    */
   static void setParentActive(ToggleItem item, boolean parentActive) {
      item.parentActive = parentActive;
      item.updateActive();
   }
}
