/*
 * List row that draws one user as a bar: the rank icon at the right, the nickname and respect
 * points on the top line, and the status below. setAttribute("user") binds the user and caches its
 * rank image. layoutContent builds the texts and x positions from the row width, and paint draws
 * them in colors chosen by focus and enabled state. The positions are static fields, so each row's
 * layout overwrites those of the rows laid out before it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.kalmeo.kuix.core.f;

public final class UserRow extends ListItem {
   /**
    * Both bar images are loaded once for all rows; barImage also sets the row height.
    */
   private static final Image barImage = ImageCache.instance.loadImage("/lrg_bar.png");
   private static final Image barFocusImage = ImageCache.instance.loadImage("/lrg_bar_f.png");
   private static final int barHeight;
   private static final int titleY;
   private static final int statusY;
   /**
    * Shared by all rows and set in layoutContent from the width and icon of the row laid out last.
    */
   private static int iconX;
   private static int textX;
   private static int rightTextX;
   private static int contentWidth;
   private User user;
   private Image icon;
   private String title;
   private String rankText;
   private String statusText;
   private int lastWidth = -1;

   protected final void onAdded(Element element) {
   }

   /** The texts are made in layoutContent, so a change of the user's values lays the row out again. */
   public final void onChanged(String name) {
      super.onChanged(name);
      this.invalidate();
   }

   public final void paint(Graphics graphics) {
      // Nothing is drawn until a user is set.
      if(this.user == null) {
         return;
      }

      graphics.setFont(UiUtil.fontSmall);
      // The bar image is tiled left of textX; from textX a plain rectangle contentWidth wide fills
      // the icon area.
      UiUtil.tileImageHorizontally(graphics, 0, this.getBorder().top, textX, this.isFocused()?barFocusImage:barImage, true);
      graphics.setColor(this.isFocused()?0xcccccc:0x333333);
      graphics.fillRect(textX, this.getBorder().top, contentWidth, barHeight);
      if(this.icon != null) {
         graphics.drawImage(this.icon, iconX, 2 + this.getBorder().top, 20);
      }

      int baseTitleColor = this.isFocused()?0:0xffffff;
      int baseStatusColor = this.isFocused()?0x333333:0xcccccc;
      // Disabled rows draw both lines in gray, focused or not.
      int titleColor = this.isEnabled()?baseTitleColor:0x999999;
      int statusColor = this.isEnabled()?baseStatusColor:0x999999;
      graphics.setColor(titleColor);
      graphics.setFont(UiUtil.fontSmallBold);
      graphics.drawString(this.title, 8, titleY + this.getBorder().top, 20);
      // Anchor 24 is TOP|RIGHT in lcdui, so the points text ends at rightTextX, just left of the
      // icon.
      graphics.drawString(this.rankText, rightTextX, titleY + this.getBorder().top, 24);
      graphics.setFont(UiUtil.fontSmall);
      graphics.setColor(statusColor);
      graphics.drawString(this.statusText, 8, statusY + this.getBorder().top, 20);
      graphics.setColor(titleColor);
      this.paintContent(graphics);
   }

   protected final void layoutContent() {
      if(this.icon != null) {
         // For a 176-pixel row with a 20-pixel icon, iconX is 154 and contentWidth 24; without an
         // icon, the icon area has zero width at the right edge.
         iconX = this.getWidth() - this.icon.getWidth() - 2;
         contentWidth = this.icon.getWidth() + 4;
      } else {
         iconX = this.getWidth();
         contentWidth = 0;
      }

      rightTextX = iconX;
      textX = iconX;
      byte gameCount;
      if((gameCount = this.user.compareGameCount()) >= 0) {
         String.valueOf(gameCount);
      }

      if(this.user.getStatus() != null && !this.user.getStatus().equals("")) {
         // The status, or the NO_STATUS2 text when it is null or empty, is cut to textX - 16
         // pixels as measured with the bold font.
         this.statusText = UiUtil.truncateText(this.user.getStatus(), UiUtil.fontSmallBold, textX - 16);
      } else {
         this.statusText = UiUtil.truncateText(f.a_14("NO_STATUS2"), UiUtil.fontSmallBold, textX - 16);
      }

      this.rankText = f.a("RP", new String[]{String.valueOf(this.user.getRespectPoints())});
      // The nickname gets the width left after the points text and 24 pixels of padding; e.g.
      // textX 154 and a 40-pixel points text leave 90 pixels.
      this.title = UiUtil.truncateText(this.user.getNickname(), UiUtil.fontSmallBold, textX - 24 - UiUtil.fontSmallBold.stringWidth(this.rankText));
      this.markLayoutValid();
   }

   public final LayoutBox getPreferredSize(int width) {
      LayoutBox layout;
      // The layout is rebuilt only when the width changes. The height is always the bar height
      // plus the top and bottom borders.
      if(width != this.lastWidth) {
         this.lastWidth = width;
         layout = super.getPreferredSize(width);
         layout.height = barHeight + this.getBorder().top + this.getBorder().bottom;
      } else {
         layout = this.getCachedSize();
      }

      return layout;
   }

   public final boolean setAttribute(String name, Object value) {
      if("user".equals(name)) {
         this.user = (User)value;
         // The rank image is cached here; layoutContent reads it to place the icon and size the
         // icon area.
         this.icon = this.user.getUserRank().getImage();
         return true;
      } else {
         return super.setAttribute(name, value);
      }
   }

   public final boolean supportsAttribute(String name) {
      return "user".equals(name)?true:super.supportsAttribute(name);
   }

   public final void paintOverlay(Graphics graphics) {
      super.paintOverlay(graphics);
   }

   static {
      barHeight = barImage.getHeight();
      int smallHeight = UiUtil.fontSmall.getHeight();
      int boldHeight = UiUtil.fontSmallBold.getHeight();
      // each text line gets half of the bar height minus the padding
      int lineHeight;
      // For a 40-pixel bar, a 14-pixel small font and a 15-pixel bold font, lineHeight is 17,
      // statusY is 4 + 17 + 1 = 22 and titleY is 2 + 1 = 3.
      statusY = 4 + (lineHeight = (barHeight - 6) / 2) + (lineHeight - smallHeight) / 2;
      titleY = 2 + (lineHeight - boldHeight) / 2;
   }
}
