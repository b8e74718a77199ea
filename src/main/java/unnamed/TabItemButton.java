/*
 * Button for a tab item that makes its owner the current tab of the owner's folder when fired. It
 * holds an optional text child and an optional image child, created on demand and disposed when
 * set to null.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class TabItemButton extends CheckBox {
   private final TabItem owner;
   private AnimatedPicture imageBox;
   private TextSlider textBox;

   public TabItemButton(TabItem owner) {
      super("tabitembutton");
      this.owner = owner;
   }

   public final boolean fireAction() {
      // Does nothing when the owner has no folder, and returns true in every case.
      if (TabItem.folderOf(this.owner) != null) {
         TabItem.folderOf(this.owner).setCurrentTabItem(this.owner);
      }

      return true;
   }

   public final boolean isFocusable() {
      return false;
   }

   /**
    * The first call creates the child and passes the text on even when s is null; a later null
    * disposes the child, and the next call creates it again.
    */
   public final void setText(String s) {
      if (this.textBox == null) {
         this.textBox = new TextSlider();
         this.addChild(this.textBox);
      } else if (s == null) {
         this.textBox.dispose();
         this.textBox = null;
         return;
      }

      this.textBox.setText(s);
   }

   /**
    * The text source and the Image share one imageBox, so setIconText and setIcon replace each
    * other's content.
    */
   public final void setIconText(String s) {
      if (this.imageBox == null) {
         this.imageBox = new AnimatedPicture();
         this.addChild(this.imageBox);
      } else if (s == null) {
         this.imageBox.dispose();
         this.imageBox = null;
         return;
      }

      this.imageBox.setSource(s);
   }

   public final void setIcon(Image image) {
      if (this.imageBox == null) {
         this.imageBox = new AnimatedPicture();
         this.addChild(this.imageBox);
      } else if (image == null) {
         this.imageBox.dispose();
         this.imageBox = null;
         return;
      }

      this.imageBox.setImage(image);
   }
}
