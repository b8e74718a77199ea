/*
 * Draws a list item for one CharacterHead. It has a tinted header, an icon box, and three bars on
 * the left: name, condition or group name, and level progress. An optional stats column on the
 * right shows three star rows. The static block computes the shared geometry once from the small
 * font and the Character image size, and cuts the bar sprites. layoutContent derives the x
 * positions from the widget width and then builds the truncated texts. paint uses those positions
 * and texts, so layout has to run before a head can paint fully. While the widget is attached, a
 * shared timer runs a BlinkTask every three seconds.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HeadWidget extends ListItem
{
    /**
     * Vertical geometry shared by every instance and fixed in the static block. Only the
     * horizontal positions below depend on width.
     */
    private static final int headerHeight;
    private static final int barWidth;
    private static final int barHeight;
    private static final int iconWidth;
    private static final int iconHeight;
    private static final int rowHeight;
    private static final int starWidth;
    private static final int starHeight;
    private static final int barImageWidth;
    private static final int barImageHeight;
    private static final int labelWidth;
    private static final int firstRowY;
    private static final int secondRowY;
    private static final int thirdRowY;
    private static final int firstStarY;
    private static final int secondStarY;
    private static final int thirdStarY;
    private static final int firstLabelY;
    private static final int secondLabelY;
    private static final int thirdLabelY;
    private static final int iconY;
    /**
     * Horizontal positions and the bar length, recomputed by layoutContent whenever the widget is
     * laid out.
     */
    private int barX;
    private int iconX;
    private int barLength;
    private int contentX;
    private int statsX;
    private int textGap;
    private int textX;
    private int statsLabelX;
    private int starsX;
    /**
     * -1 means layout has not run yet. updateTexts does nothing until layoutContent sets it.
     */
    private int maxTextWidth;
    /**
     * Changed through the static accessors at the bottom. It chooses whether the second row shows
     * the condition name or the formatted GAMES text.
     */
    private boolean detailsVisible;
    private boolean showStats;
    private static final Image starsImage;
    private static final Image starsAddedImage;
    private static final Image starsOffImage;
    private static final Image barImage;
    private static final Image levelBarImage;
    /**
     * Four condition tiers, indexed by getConditionTier, cut from vertically stacked rows of two
     * sprite sheets.
     */
    private static final Image[] barFillImages;
    private static final Image[] barOverlayImages;
    private CharacterHead head;
    private Character headIcon;
    private String headName;
    private String gamesText;
    private String nextStarText;
    private String maxStarsText;
    private int lastWidth;
    /**
     * A single Timer, and so a single background thread, shared by every HeadWidget. Each instance
     * holds at most one scheduled task.
     */
    private static final Timer refreshTimer;
    private TimerTask refreshTask;

    public HeadWidget() {
        super("headwidget");
        this.maxTextWidth = -1;
        this.detailsVisible = false;
        this.showStats = true;
        this.refreshTask = null;
        this.lastWidth = -1;
    }

    public final void cancelRefreshTask() {
        if (this.refreshTask != null) {
            // Cleared after cancelling, so a repeated call or a later onAdded does not act on a
            // dead task.
            this.refreshTask.cancel();
            this.refreshTask = null;
        }
    }

    @Override
    public final void onRemoved(final Element element) {
        this.cancelRefreshTask();
        super.onRemoved(element);
    }

    @Override
    public final void dispose() {
        this.cancelRefreshTask();
        super.dispose();
    }

    @Override
    public final void onAdded(final Element element) {
        // Cancels any earlier task first so that repeated onAdded calls never leave two tasks
        // running. A new BlinkTask is created because a cancelled TimerTask cannot be scheduled
        // again. The first run comes after 3000 ms and then every 3000 ms.
        this.cancelRefreshTask();
        this.refreshTask = new BlinkTask(this);
        HeadWidget.refreshTimer.schedule(this.refreshTask, 3000L, 3000L);
        super.onAdded(element);
    }

    @Override
    public final boolean setAttribute(final String name, final Object value) {
        if ("head".equals(name)) {
            // The value must be a CharacterHead, or a ClassCastException is thrown. It is
            // dereferenced at once, so null fails. If layout has not yet run, the texts stay unset
            // until layoutContent.
            this.head = (CharacterHead)value;
            this.headIcon = this.head.getCharacter();
            this.updateTexts();
            return true;
        }
        return super.setAttribute(name, value);
    }

    @Override
    public final boolean setAttribute(final String name, final String value) {
        if ("stars".equals(name)) {
            // Invalidates because barX and every other horizontal position depend on whether the
            // stats column is shown.
            this.showStats = Edge.parseBoolean(value);
            this.invalidate();
            return true;
        }
        return super.setAttribute(name, value);
    }

    @Override
    public final boolean supportsAttribute(final String name) {
        // Reports only "head" here, although setAttribute also handles "stars".
        if ("head".equals(name)) {
            return true;
        }
        return super.supportsAttribute(name);
    }

    @Override
    public final ItemEventListener getLayout() {
        // Returns no layout. Together with addChild returning null, this means the widget draws
        // everything itself and holds no children.
        return null;
    }

    @Override
    public final void paint(final Graphics graphics) {
        super.paint(graphics);
        // Until a head is set, only the base ListItem painting happens.
        if (this.head == null) {
            return;
        }
        graphics.setFont(UiUtil.fontSmall);
        if (this.isFocused()) {
            // The focused header uses the same color that marks an active head's icon box below.
            graphics.setColor(16750848);
        }
        else {
            graphics.setColor(4210752);
        }
        graphics.fillRect(0, 0, this.getWidth(), HeadWidget.headerHeight);
        // An active head's icon box is highlighted only when the widget is unfocused. When
        // focused, the box is white.
        if (this.head.isActive() && !this.isFocused()) {
            graphics.setColor(16750848);
        }
        else {
            graphics.setColor(16777215);
        }
        graphics.fillRect(this.barX, HeadWidget.firstRowY, HeadWidget.barWidth, HeadWidget.barHeight);
        // Anchor 20 is TOP|LEFT. The icon sits 2 px inside the box horizontally and 4 px from the
        // top.
        graphics.drawImage(this.headIcon.getImage(), this.iconX, HeadWidget.iconY, 20);
        UiUtil.tileImageHorizontally(graphics, this.contentX, HeadWidget.firstRowY, this.barLength, HeadWidget.barImage, true);
        graphics.setColor(16777215);
        // Anchor 17 is TOP|HCENTER, so each label is centered on textX, the middle of the left
        // bars.
        graphics.drawString(this.headName, this.textX, HeadWidget.firstLabelY, 17);
        // When getConditionAdjusted returns 127, the second row shows the group name on a plain
        // bar. Otherwise it shows the tiered condition bar with GAMES or condition text.
        if (this.head.getConditionAdjusted() != 127) {
            UiUtil.tileImageHorizontally(graphics, this.contentX, HeadWidget.secondRowY, this.barLength, HeadWidget.barFillImages[this.head.getConditionTier()], true);
            // The overlay length is proportional to the percent, with integer division. For
            // example, 50 percent of a 64 px bar gives 32 px. getConditionTier must be 0 to 3 to
            // index the four-element arrays.
            final int n = this.head.getConditionPercent() * this.barLength / 100;
            UiUtil.tileImageHorizontally(graphics, this.contentX, HeadWidget.secondRowY, n, HeadWidget.barOverlayImages[this.head.getConditionTier()], true);
            graphics.setColor(16777215);
            graphics.drawString(this.gamesText, this.textX, HeadWidget.secondLabelY, 17);
        }
        else {
            UiUtil.tileImageHorizontally(graphics, this.contentX, HeadWidget.secondRowY, this.barLength, HeadWidget.barImage, true);
            graphics.setColor(16777215);
            graphics.drawString(this.maxStarsText, this.textX, HeadWidget.secondLabelY, 17);
        }
        UiUtil.tileImageHorizontally(graphics, this.contentX, HeadWidget.thirdRowY, this.barLength, HeadWidget.barImage, true);
        // Level progress is scaled the same way over the plain third-row bar.
        final int n2 = this.head.getLevelProgress() * this.barLength / 100;
        UiUtil.tileImageHorizontally(graphics, this.contentX, HeadWidget.thirdRowY, n2, HeadWidget.levelBarImage, true);
        graphics.setColor(16777215);
        // When the text is the localized NEXT_STAR, it is shifted left by half a star and a star
        // is drawn textGap px after it. For example, with contentX 4, barLength 60, text width 40,
        // textGap 2 and starWidth 10, the text spans 9 to 49 and the star's left edge lands at 4 +
        // 30 + 20 + 2 - 5 = 51.
        if (this.nextStarText.equals(org.kalmeo.kuix.core.f.a_14("NEXT_STAR"))) {
            final int n3 = HeadWidget.starWidth / 2;
            graphics.drawString(this.nextStarText, this.textX - n3, HeadWidget.thirdLabelY, 17);
            graphics.drawRegion(HeadWidget.starsAddedImage, 0, 0, HeadWidget.starWidth, HeadWidget.starHeight, 0, this.contentX + (int)(this.barLength / 2.0f + graphics.getFont().stringWidth(this.nextStarText) / 2.0f + this.textGap) - n3, HeadWidget.thirdRowY + HeadWidget.rowHeight / 2, 6);
        }
        else {
            graphics.drawString(this.nextStarText, this.textX, HeadWidget.thirdLabelY, 17);
        }
        if (this.showStats) {
            UiUtil.tileImageHorizontally(graphics, this.statsX, HeadWidget.firstRowY, this.barLength, HeadWidget.barImage, true);
            UiUtil.tileImageHorizontally(graphics, this.statsX, HeadWidget.secondRowY, this.barLength, HeadWidget.barImage, true);
            UiUtil.tileImageHorizontally(graphics, this.statsX, HeadWidget.thirdRowY, this.barLength, HeadWidget.barImage, true);
            graphics.setColor(16777215);
            // The three stats rows are labelled S, C and T. They are anchored TOP|LEFT at
            // statsLabelX and use the same label y values as the left bars.
            graphics.drawString("S:", this.statsLabelX, HeadWidget.firstLabelY, 20);
            graphics.drawString("C:", this.statsLabelX, HeadWidget.secondLabelY, 20);
            graphics.drawString("T:", this.statsLabelX, HeadWidget.thirdLabelY, 20);
            // Each stat passes its current value and its base value, which drawStars compares.
            this.drawStars(graphics, this.head.getSwift(), this.head.getBaseSwift(), HeadWidget.firstStarY);
            this.drawStars(graphics, this.head.getClever(), this.head.getBaseClever(), HeadWidget.secondStarY);
            this.drawStars(graphics, this.head.getTough(), this.head.getBaseTough(), HeadWidget.thirdStarY);
        }
    }

    /**
     * The strip image holds five stars side by side, so a region of k * starWidth shows k stars.
     * Anchor 6 is VCENTER|LEFT.
     */
    private void drawStars(final Graphics graphics, final byte stars, final byte baseStars, final int y) {
        // The lit count is min(stars, baseStars).
        final byte litStars = (byte)((stars < baseStars) ? stars : baseStars);
        graphics.drawRegion(HeadWidget.starsImage, 0, 0, litStars * HeadWidget.starWidth, HeadWidget.starHeight, 0, this.starsX, y, 6);
        if (stars < baseStars) {
            // For a stat below base, the missing slots are drawn with the off image right after
            // the lit ones. For example, stars 2 and base 4 give 2 lit stars, then 2 off stars
            // starting at starsX + 2 * starWidth.
            graphics.drawRegion(HeadWidget.starsOffImage, 0, 0, (baseStars - stars) * HeadWidget.starWidth, HeadWidget.starHeight, 0, this.starsX + stars * HeadWidget.starWidth, y, 6);
        }
        if (stars > baseStars) {
            // For a stat above base, the added image covers (stars - baseStars) slots drawn from
            // starsX itself. For example, stars 4 and base 2 put 2 added stars over the first 2
            // lit slots.
            graphics.drawRegion(HeadWidget.starsAddedImage, 0, 0, (stars - baseStars) * HeadWidget.starWidth, HeadWidget.starHeight, 0, this.starsX, y, 6);
        }
    }

    @Override
    public final Element addChild(final Element element) {
        return null;
    }

    /**
     * Rebuilds every displayed string. Each is uppercased and truncated to maxTextWidth where
     * truncation is applied. nextStarText is the localized NEXT_STAR while getLevel is below
     * getMaxLevel, and MAX_STARS otherwise. paint compares against that same localized string.
     */
    private void updateTexts() {
        if (this.maxTextWidth != -1) {
            this.headName = UiUtil.truncateText("- " + this.headIcon.getName().toUpperCase() + " -", UiUtil.fontSmall, this.maxTextWidth);
            if (this.detailsVisible) {
                this.gamesText = UiUtil.truncateText(this.head.getConditionName().toUpperCase(), UiUtil.fontSmall, this.maxTextWidth);
            }
            else {
                // The condition value is boxed into a Byte array to serve as the argument of the
                // localized GAMES format.
                final Byte b = new Byte(this.head.getConditionAdjusted());
                this.gamesText = org.kalmeo.kuix.core.f.a("GAMES", new Byte[] { b });
            }
            this.nextStarText = org.kalmeo.kuix.core.f.a_14((this.head.getLevel() < this.head.getMaxLevel()) ? "NEXT_STAR" : "MAX_STARS");
            this.maxStarsText = UiUtil.truncateText(this.headIcon.getGroup().getName().toUpperCase(), UiUtil.fontSmall, this.maxTextWidth);
        }
    }

    @Override
    protected final void layoutContent() {
        // With stats shown, the icon box is centered. Without stats, it sits at the right edge.
        // For example, with width 176 and barWidth 36, barX is 70 with stats (barLength 64, statsX
        // 108, stats bars ending at 172) and 140 without.
        this.barX = (this.getWidth() - HeadWidget.barWidth) / (this.showStats ? 2 : 1);
        this.iconX = this.barX + 2;
        this.contentX = 4;
        this.statsX = this.barX + HeadWidget.barWidth + 2;
        this.barLength = this.barX - this.contentX - 2;
        this.textX = this.contentX + this.barLength / 2;
        // Text is allowed 2 px of margin on each side of the bar.
        this.maxTextWidth = this.barLength - 4;
        this.statsLabelX = this.statsX + 4;
        // Right-aligns the full five-star strip inside the stats bar, 4 px from its end, so a full
        // row of stars ends at the same place on every row.
        this.starsX = this.statsX + this.barLength - 4 - HeadWidget.starsImage.getWidth();
        // Texts are rebuilt here because maxTextWidth has only just been set to a real width.
        this.updateTexts();
        HeadWidget.starsImage.getWidth();
        this.textGap = 2;
        // Marked valid only after every position and text has been recomputed.
        this.markLayoutValid();
    }

    @Override
    public final LayoutBox getPreferredSize(final int width) {
        LayoutBox box;
        // The layout box is recomputed only when the width changes (it starts at -1, so the first
        // call computes it). Its height is always forced to the header height.
        if (width != this.lastWidth) {
            this.lastWidth = width;
            box = super.getPreferredSize(width);
            box.height = HeadWidget.headerHeight;
        }
        else {
            // Same width as last time, so the previously computed box is returned.
            box = this.getCachedSize();
        }
        return box;
    }

    /**
     * Static accessors for detailsVisible. The setter returns the new value. Neither calls
     * updateTexts, so the GAMES or condition text changes only on the next updateTexts call.
     */
    static boolean setDetailsVisible(final HeadWidget w, final boolean detailsVisible) {
        return w.detailsVisible = detailsVisible;
    }

    static boolean isDetailsVisible(final HeadWidget w) {
        return w.detailsVisible;
    }

    static {
        final String[] multipliers = { "x1", "x2", "x3", "x4", "x5", "x6", "x7", "x8", "x9", "x10" };
        barFillImages = new Image[4];
        barOverlayImages = new Image[4];
        Font font;
        // fontHeight is used to turn each row's vertical center into a top-anchored label y.
        final int fontHeight = (font = UiUtil.fontSmall).getHeight();
        labelWidth = font.stringWidth("T:");
        iconWidth = Character.imgWidth;
        iconHeight = Character.imgHeight;
        // The header and icon box are the icon size plus 4 px padding on each side. For example,
        // with a 30 px icon, headerHeight is 38, barHeight is 34 and rowHeight is 10. That puts
        // rows at y 2, 14 and 26, and star centers at 7, 19 and 31.
        headerHeight = Character.imgHeight + 4 + 4;
        barWidth = iconWidth + 4;
        rowHeight = ((barHeight = iconHeight + 4) - 4) / 3;
        firstRowY = 2;
        thirdRowY = (secondRowY = 2 + rowHeight + 2) + rowHeight + 2;
        firstStarY = firstRowY + rowHeight / 2;
        secondStarY = secondRowY + rowHeight / 2;
        thirdStarY = thirdRowY + rowHeight / 2;
        firstLabelY = firstStarY - fontHeight / 2;
        secondLabelY = secondStarY - fontHeight / 2;
        thirdLabelY = thirdStarY - fontHeight / 2;
        iconY = 4;
        starsImage = ImageCache.instance.loadImage("/stars.png");
        starsAddedImage = ImageCache.instance.loadImage("/stars_added.png");
        starsOffImage = ImageCache.instance.loadImage("/stars_off.png");
        // The star strip holds five stars side by side, so one star is a fifth of its width.
        starWidth = HeadWidget.starsImage.getWidth() / 5;
        starHeight = HeadWidget.starsImage.getHeight();
        barImage = ImageCache.instance.loadImage("/bar.png");
        barImageWidth = HeadWidget.barImage.getWidth();
        barImageHeight = HeadWidget.barImage.getHeight();
        final Image image = ImageCache.instance.loadImage("/cnd_bars.png");
        final Image image2 = ImageCache.instance.loadImage("/cnd_bars_overlay.png");
        levelBarImage = ImageCache.instance.loadImage("/lvl_bar.png");
        for (int i = 0; i < HeadWidget.barFillImages.length; ++i) {
            // Tier i is the horizontal band at y = i * barImageHeight, the height of bar.png. Both
            // sheets must be at least four bands tall, or createImage throws
            // IllegalArgumentException.
            HeadWidget.barFillImages[i] = Image.createImage(image, 0, i * HeadWidget.barImageHeight, HeadWidget.barImageWidth, HeadWidget.barImageHeight, 0);
            HeadWidget.barOverlayImages[i] = Image.createImage(image2, 0, i * HeadWidget.barImageHeight, HeadWidget.barImageWidth, HeadWidget.barImageHeight, 0);
        }
        refreshTimer = new Timer();
    }
}
