/*
 * Multi-line text element that rebuilds its children, one element per row, whenever the text,
 * styling, orientation or available width changes. The rebuild happens lazily in getPreferredSize:
 * plain text is word-wrapped by wrapText, while styled text is wrapped in t tags and parsed as
 * HTML into an HtmlTextBuilder. setText lines the alignment up with the reading direction, and
 * painting skips rows outside the clip.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextAreaWidget extends TextElement
{
    private static final ItemEventListener defaultLayout;
    /**
     * When true, the text is parsed as markup instead of being wrapped as plain text.
     */
    private boolean styled;
    /**
     * Set by every change that affects line breaks; getPreferredSize clears it when it rebuilds
     * the lines.
     */
    private boolean needsRefresh;
    /**
     * Cached space width used as horizontal spacing; cleared in resetStyle.
     */
    private Point charSize;
    private boolean rtl;
    /**
     * Width of the last rebuild; -1 until a positive width is first seen.
     */
    private int lastWidth;
    
    public TextAreaWidget() {
        this("textarea");
    }
    
    private TextAreaWidget(final String s) {
        super(s);
        this.styled = false;
        new StringBuffer();
        this.lastWidth = -1;
        // The initial direction is the result of f.c(); an orientation attribute can override it.
        this.rtl = org.kalmeo.kuix.core.f.c();
    }
    
    public final boolean setAttribute(final String name, final String value) {
        if ("styled".equals(name)) {
            this.styled = Edge.parseBoolean(value);
            this.needsRefresh = true;
            return true;
        }
        if ("orientation".equals(name)) {
            if ("RTL".equals(value)) {
                this.rtl = true;
                this.needsRefresh = true;
                return true;
            }
            if ("LTR".equals(value)) {
                this.rtl = false;
                this.needsRefresh = true;
                return true;
            }
            // Any other orientation value is rejected and rtl stays as it was.
            return false;
        }
        else {
            return super.setAttribute(name, value);
        }
    }
    
    /**
     * Before storing the text, a left alignment becomes right in RTL by clearing the LEFT bits and
     * setting the RIGHT bits, and the reverse happens in LTR; other alignments are left alone.
     */
    public final TextElement setText(final String s) {
        if (this.rtl) {
            final Alignment alignment;
            if ((alignment = this.getAlignment()).isLeft()) {
                // The returned Alignment is changed in place, and invalidate asks for a new
                // layout.
                alignment.value &= ~Alignment.LEFT.value;
                alignment.value |= Alignment.RIGHT.value;
                this.invalidate();
            }
        }
        else {
            final Alignment alignment2;
            if ((alignment2 = this.getAlignment()).isRight()) {
                alignment2.value &= ~Alignment.RIGHT.value;
                alignment2.value |= Alignment.LEFT.value;
                this.invalidate();
            }
        }
        super.setText(s);
        // Set after the text is stored so the next getPreferredSize rebuilds the lines.
        this.needsRefresh = true;
        return this;
    }
    
    public final ItemEventListener getLayout() {
        return TextAreaWidget.defaultLayout;
    }
    
    public final LayoutBox getPreferredSize(final int width) {
        final Bounds insets = this.getInsets();
        // Horizontal reserve is the larger of the insets sum and four space widths, e.g. insets 2
        // + 2 with a 5 px space give max(4, 20) = 20.
        final int max = Math.max(insets.left + insets.right, this.getSpacing().x << 2);
        // A zero or negative width keeps the last positive one; a new positive width forces a
        // rebuild.
        if (this.lastWidth != width && width > 0) {
            this.needsRefresh = true;
            this.lastWidth = width;
        }
        if (this.needsRefresh) {
            // E.g. width 200 with a reserve of 20 leaves 180 px for each line.
            final int availableWidth = this.lastWidth - max;
            this.needsRefresh = false;
            this.clear();
            // For null or empty text no line is added.
            if (this.text != null && this.text.length() != 0) {
                if (!this.styled) {
                    this.wrapText(this.text, 0, availableWidth);
                }
                else {
                    // The t element gives the markup one root, e.g. "a <b>b</b>" becomes "<t>a
                    // <b>b</b></t>".
                    final String string = new StringBuffer("<t>").append(this.text).append("</t>").toString();
                    try {
                        HtmlParser.parse(new ByteArrayInputStream(string.getBytes("UTF-8")), "UTF-8", new HtmlTextBuilder(this, availableWidth));
                    }
                    catch (Exception ex) {
                        // A parse error is printed and not rethrown, so sizing goes on.
                        ex.printStackTrace();
                    }
                }
            }
        }
        return super.getPreferredSize(width);
    }
    
    /**
     * x is the width of a space in the current font, cached until resetStyle.
     */
    public final Point getSpacing() {
        // Only x is measured; y is always 0.
        if (this.charSize == null) {
            this.charSize = new Point(this.getFont().charWidth(' '), 0);
        }
        return this.charSize;
    }
    
    protected final void paintContent(final Graphics graphics) {
        final int clipY;
        // The visible band runs from the clip top to its bottom edge.
        final int clipBottom = (clipY = graphics.getClipY()) + graphics.getClipHeight();
        for (Element next = this.getFirstChild(); next != null; next = next.nextSibling) {
            // A row is painted if it overlaps that band, e.g. with the clip at 100..150 a row
            // spanning 40..90 is skipped.
            if (next.getY() + next.getHeight() >= clipY && next.getY() < clipBottom) {
                next.paintOverlay(graphics);
            }
        }
    }
    
    public final void resetStyle(final boolean b) {
        // Dropping the cached width makes the next getSpacing measure it with the new font.
        this.charSize = null;
        super.resetStyle(b);
    }
    
    protected final void onChildChanged(final Element element, final boolean b) {
    }
    
    // Splits the text into one child line per row, breaking at the last space that still fits.
    private void wrapText(final String s, final int fontStyle, final int maxWidth) {
        // Leading and trailing spaces are dropped before wrapping.
        final String trim = s.trim();
        final Font font = this.getFont();
        TextSlider measure;
        (measure = new TextSlider()).setFontSize(font.getSize());
        if (fontStyle != 0) {
            measure.setFontStyle(fontStyle);
        }
        int lineStart = 0;
        // Index of the last character before the latest space on the current line, or -1 if it has
        // none yet.
        int lastBreak = -1;
        for (int i = 0; i < trim.length(); ++i) {
            final char current;
            if ((current = trim.charAt(i)) == ' ') {
                lastBreak = i - 1;
            }
            // Each step measures the current line from lineStart through i.
            measure.setText(trim.substring(lineStart, i + 1));
            final int width = measure.getPreferredSize(maxWidth).width;
            // A line is flushed on the last character or once the prefix reaches maxWidth.
            if (i >= trim.length() - 1 || width >= maxWidth) {
                String line;
                // The last character flushes the rest of the text, even if it is too wide.
                if (i == trim.length() - 1) {
                    line = trim.substring(lineStart);
                }
                else if (lastBreak != -1) {
                    // Break at the last space: for "ab cde" overflowing at 'd', the line is "ab",
                    // lineStart becomes 3 ('c'), and the loop increment moves on to measure "cd".
                    line = trim.substring(lineStart, lastBreak + 1);
                    i = lastBreak + 2;
                    lastBreak = -1;
                    // Runs of spaces after the break are skipped so the next line starts on a
                    // non-space; trimming leaves one at the end.
                    while (trim.charAt(i) == ' ') {
                        ++i;
                    }
                    lineStart = i;
                }
                else {
                    // No space yet on this line: the overflowing character starts the next one,
                    // e.g. "abcdef" overflowing at 'e' yields "abcd", and the next line starts at
                    // 'e'.
                    line = trim.substring(lineStart, i);
                    lineStart = i;
                }
                // A new child per row, given the same style as the measuring element.
                final TextSlider lineWidget = new TextSlider();
                if (fontStyle != 0) {
                    lineWidget.setFontStyle(fontStyle);
                }
                lineWidget.setText(line);
                this.addChild(lineWidget);
            }
        }
    }
    
    /**
     * Appends wrapped rows with a given style and width without touching needsRefresh or the
     * existing children.
     */
    static void appendWrappedText(final TextAreaWidget widget, final String s, final int fontStyle, final int maxWidth) {
        widget.wrapText(s, fontStyle, maxWidth);
    }
    
    static {
        // Rows flow from the top-left; one layout is shared by all instances.
        defaultLayout = new FlowLayout(Alignment.TOP_LEFT);
    }
}
