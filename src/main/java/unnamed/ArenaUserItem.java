/*
 * Draws one list row for a user: a bar image tiled across the left part, a dark box at the right
 * holding the avatar of the user's active character, then bold nickname and respect-point text on
 * the top line and the status on the bottom line. setAttribute("user") must run before
 * layoutContent, which reads the avatar and the user to place everything and to truncate the
 * texts. paint draws nothing until a user is set. Positions live in static fields, so every
 * instance shares the values from the most recent layout.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ArenaUserItem extends ListItem {

   private static final int TOP_BAR_HEIGHT;
   private static final int TEXT_TOP_Y;
   private static final int TEXT_BOTTOM_Y;
   /**
    * Static, so each layoutContent call on any instance overwrites these for all rows.
    */
   private static int avatarX;
   private static int barX;
   private static int rightTextX;
   private static int barWidth;
   private String displayName;
   private String rpText;
   private String subtitle;

   private static final Image barImage = ImageCache.instance.loadImage("/lrg_bar.png");
   private static final Image barFocusedImage = ImageCache.instance.loadImage("/lrg_bar_f.png");
   private User user;
   private Image avatar;
   private int lastWidth;

   public ArenaUserItem() {
      super("arenauser");
      this.lastWidth = -1;
   }

   public final boolean setAttribute(String name, Object value) {
      if("user".equals(name)) {
         this.user = (User)value;
         CharacterHead characterHead = this.user.getActiveHead();
         int characterId = characterHead.getCharacterId();
         // The avatar path comes from the character id, e.g. id 3 gives "/OA_c3.png".
         String path = new StringBuffer().append("/OA_c").append(characterId).append(".png").toString();
         this.avatar = ImageCache.instance.loadImage(path);
         return true;
      } else {
         return super.setAttribute(name, value);
      }
   }

   public final boolean supportsAttribute(String name) {
      return "user".equals(name)?true:super.supportsAttribute(name);
   }

   public final ItemEventListener getLayout() {
      return null;
   }

   public final void paint(Graphics g) {
      if(this.user == null) {
         return;
      }

      g.setFont(UiUtil.fontSmall);
      // The tiled bar covers x 0 up to barX, where the avatar box begins.
      UiUtil.tileImageHorizontally(g, 0, 0, barX, isFocused()?barFocusedImage:barImage, true);
      g.setColor(3355443);
      g.fillRect(barX, 0, barWidth, TOP_BAR_HEIGHT);
      g.drawImage(this.avatar, avatarX, 2, 20);

      // Focused rows get a black title on the bar, unfocused rows a white one; disabled rows use
      // one gray for title and subtitle whatever the focus.
      int selectedTitleColor = isFocused()?0:16777215;
      int selectedSubtitleColor = isFocused()?3355443:13421772;
      int titleColor = isEnabled()?selectedTitleColor:10066329;
      int subtitleColor = isEnabled()?selectedSubtitleColor:10066329;
      g.setColor(titleColor);
      g.setFont(UiUtil.fontSmallBold);
      g.drawString(displayName, 8, TEXT_TOP_Y, 20);
      g.setColor(isEnabled()?2402523:1402239);
      // Anchor 24 is TOP|RIGHT, so the points text ends at rightTextX, while the anchor 20 strings
      // start at their x.
      g.drawString(rpText, rightTextX, TEXT_TOP_Y, 24);
      g.setFont(UiUtil.fontSmall);
      g.setColor(subtitleColor);
      g.drawString(subtitle, 8, TEXT_BOTTOM_Y, 20);
      g.setColor(titleColor);
   }

   protected final void layoutContent() {
      // Example: width 176 and a 30 px avatar give avatarX 144, rightTextX 136, barX 142 and
      // barWidth 34, so the box runs from 142 to 176 with 2 px around the avatar.
      avatarX = getWidth() - this.avatar.getWidth() - 2;
      rightTextX = avatarX - 8;
      barX = avatarX - 2;
      barWidth = this.avatar.getWidth() + 4;
      byte compareGameCount;
      if((compareGameCount = this.user.compareGameCount()) >= 0) {
         String.valueOf(compareGameCount);
      }

      // The status starts at x 8 and must end 8 px before the avatar box.
      this.subtitle = UiUtil.truncateText(this.user.getStatus(), UiUtil.fontSmall, barX - 16);
      this.rpText = org.kalmeo.kuix.core.f.a("RP", new String[]{String.valueOf(this.user.getRespectPoints())});
      // The nickname shares the top line with rpText, so its room is barX less the points text
      // width and 24 px of margins.
      this.displayName = UiUtil.truncateText(this.user.getNickname(), UiUtil.fontSmallBold, barX - 24 - UiUtil.fontSmallBold.stringWidth(this.rpText));
      this.markLayoutValid();
   }

   public final LayoutBox getPreferredSize(int width) {
      LayoutBox box;
      // lastWidth starts at -1, so the first call computes the box too.
      if(width != this.lastWidth) {
         this.lastWidth = width;
         (box = super.getPreferredSize(width)).height = TOP_BAR_HEIGHT;
      } else {
         box = this.getCachedSize();
      }

      return box;
   }

   static {
      // Static initializers run in text order, so barImage (initialized above) is already loaded
      // here.
      TOP_BAR_HEIGHT = barImage.getHeight();
      int smallHeight = UiUtil.fontSmall.getHeight();
      int boldHeight = UiUtil.fontSmallBold.getHeight();
      // Example: a bar 46 high gives halfBar 20; a bold font 14 high gives TEXT_TOP_Y 5, and a
      // small font 12 high gives TEXT_BOTTOM_Y 28.
      int halfBar = (TOP_BAR_HEIGHT - 6) / 2;
      TEXT_TOP_Y = 2 + (halfBar - boldHeight) / 2;
      TEXT_BOTTOM_Y = halfBar + 4 + (halfBar - smallHeight) / 2;
   }
}
