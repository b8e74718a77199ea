/*
 * Holds one player's result and draws it as a bordered panel over a slice of the owner's
 * background image. Callers set the package-visible counters (correct, incorrect) and then call
 * computeValues, which derives the penalty, the score and the display strings and sets ready.
 * Until then, paint shows only the title and a waiting line. After that it shows the title plus
 * four label/value rows.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class ProgressPanel {

    int maxSkips;
    short correct;
    short incorrect;
    byte skipsUsed;
    float score;

    private String title;
    private float penaltyRate;
    private float penalty;
    private String correctLabel;
    private String incorrectLabel;
    private String penaltyLabel;
    private String totalLabel;
    private String correctText;
    private String incorrectText;
    private String penaltyText;
    private String scoreText;
    private String waitingText;
    boolean ready;
    private Font font;
    private int gap;
    private int lineHeight;
    private final DuelScreen owner;

    public ProgressPanel(DuelScreen owner, String title, float penaltyRate, int maxSkips) {
        correctLabel = org.kalmeo.kuix.core.f.a_14("G105_C");
        incorrectLabel = org.kalmeo.kuix.core.f.a_14("G105_I");
        penaltyLabel = org.kalmeo.kuix.core.f.a_14("G105_P");
        totalLabel = org.kalmeo.kuix.core.f.a_14("G105_T");
        waitingText = org.kalmeo.kuix.core.f.a_14("WAITING");
        ready = false;
        font = UiUtil.fontMediumBold;
        // The gap between label and value is twice the width of a space, so a 4-pixel space gives
        // an 8-pixel gap.
        gap = font.charWidth(' ') << 1;
        lineHeight = font.getHeight();
        this.owner = owner;
        this.title = title;
        this.penaltyRate = penaltyRate;
        this.maxSkips = maxSkips;
    }

    /**
     * Must run after correct and incorrect change, since paint only reads the cached strings. The
     * score can go negative when the penalty exceeds correct, and String.valueOf on a float prints
     * whole values as e.g. "100.0".
     */
    final void computeValues() {
        // Example: correct 100, incorrect 3, penaltyRate 2.5 gives penalty 7.5, score 92.5, and
        // penaltyText "3 x 2.5".
        this.penalty = incorrect * penaltyRate;
        this.score = correct - this.penalty;
        correctText = String.valueOf(correct);
        incorrectText = String.valueOf(incorrect);
        penaltyText = (new StringBuffer()).append(incorrect).append(" x ").append(penaltyRate).toString();
        scoreText = String.valueOf(score);
        ready = true;
    }

    final void paint(Graphics g, int x, int y, int width, int height, int center, int base) {
        // Crops a panel-wide strip centred horizontally in the background image, untransformed,
        // and anchors it at TOP|LEFT (20).
        g.drawRegion(DuelScreen.getBackgroundImage(owner), (DuelScreen.getBackgroundImage(owner).getWidth() - width) / 2, 0, width, height, 0, x, y, 20);
        // Draw border
        g.setColor(0x666666);
        g.drawRect(x, y, width - 1, height - 1);
        
        if (ready) {
            // Centres five lines (the title and four rows) on base. With lineHeight 20 and base
            // 100, top is 50 and the rows sit at 70, 90, 110 and 130.
            int top = (base - ((lineHeight * 5) >> 1));
            int baseline = (top + lineHeight);
            g.setFont(font);
            g.setColor(0x24A8DB);
            // Anchor 17 is HCENTER|TOP, so the title is centred on center.
            g.drawString(title, center, top, 17);
            int cursor = baseline;
            cursor = drawRow(g, center, cursor, 0xFFFFFF, 0xFF00, correctLabel, correctText);
            // These rows turn red when incorrect is positive and grey when it is zero.
            cursor = drawRow(g, center, cursor, 0xFFFFFF, incorrect > 0 ? 0xFF0000 : 0x999999, incorrectLabel, incorrectText);
            cursor = drawRow(g, center, cursor, 0xFFFFFF, incorrect > 0 ? 0xFF0000 : 0x999999, penaltyLabel, penaltyText);
            drawRow(g, center, cursor, 0xFFFFFF, 0xFF9900, totalLabel, scoreText);
        } else {
            // Two lines (the title and the waiting text) are centred on base, so top is base minus
            // one lineHeight.
            int top = (base - ((lineHeight << 1) >> 1));
            int baseline = (top + lineHeight);
            g.setFont(font);
            g.setColor(0x24A8DB);
            g.drawString(title, center, top, 17);
            g.setColor(0xFFFFFF);
            g.drawString(waitingText, center, baseline, 17);
        }
    }

    /**
     * Centres the label, gap and value as one block on center. With label 40, gap 8 and value 20
     * (total 68) and center 120, the label starts at 86 and the value at 134. Returns y advanced
     * by one line, so the calls chain downward.
     */
    private int drawRow(Graphics g, int center, int y, int labelColor, int valueColor, String label, String value) {
        int labelWidth = font.stringWidth(label);
        int valueWidth = font.stringWidth(value);
        int totalWidth = labelWidth + gap + valueWidth;
        int startX = center - (totalWidth >> 1);
        g.setColor(0xFFFFFF);
        g.drawString(label, startX, y, 20);
        startX = startX + (labelWidth + gap);
        g.setColor(valueColor);
        g.drawString(value, startX, y, 20);
        return y + lineHeight;
    }

}
