/*
 * Turns HTML parser callbacks into widgets on a text area. Text is held in pendingText and written
 * out by flushText when the next tag starts or a non-link tag ends. Bold, italic and underline
 * flags come from nesting counters. An anchor's text becomes a hyperlink button with a goUrl
 * action; img adds a picture, and br, p and div add line breaks.
 */
package unnamed;

import java.util.Hashtable;

final class HtmlTextBuilder implements HtmlParserListener {
    private final int lineWidth;
    private final TextAreaWidget textArea;
    /**
     * Counters rather than booleans keep a style on until its outermost tag closes; in
     * <b><b>x</b>y</b>, y is still bold.
     */
    private short boldDepth;
    private short italicDepth;
    private short underlineDepth;
    /**
     * Holds only the latest text run: characters overwrites it, so of two runs with no tag
     * between, only the second is kept.
     */
    private String pendingText;
    private String linkUrl;

    HtmlTextBuilder(TextAreaWidget textArea, int width) {
        this.textArea = textArea;
        this.lineWidth = width;
        boldDepth = 0;
        italicDepth = 0;
        underlineDepth = 0;
        pendingText = null;
        linkUrl = null;
    }

    public final void startElement(String tag, Hashtable attrs) {
        // Flushing first gives the preceding text the styles in force before this tag.
        flushText();

        if ("b".equals(tag) || "strong".equals(tag)) {
            ++boldDepth;
        } else if ("i".equals(tag)) {
            ++italicDepth;
        } else if ("u".equals(tag)) {
            ++underlineDepth;
        } else if ("a".equals(tag)) {
            Object href = attrs.get("href");
            if (href != null) {
                linkUrl = (String) href;
            }
        } else if ("img".equals(tag)) {
            Object src = attrs.get("src");
            if (src != null) {
                AnimatedPicture picture = new AnimatedPicture().setSource((String) src);
                textArea.addChild(picture);
            }
        }
    }

    public final void characters(String text, boolean isWhitespace) {
        pendingText = text;
    }

    public final void endElement(String tag) {
        // The link takes whatever text is pending, unstyled, instead of sending it through
        // flushText.
        if ("a".equals(tag)) {
            ButtonWidget link = new ButtonWidget("hyperlink");
            TextElement text = new TextSlider().setText(pendingText);
            link.addChild(text);
            if (linkUrl != null) {
                link.setAction("goUrl(" + linkUrl + ")");
                // Reset so a later anchor without href gets no action.
                linkUrl = null;
            }
            textArea.addChild(link);
            pendingText = null;
        } else {
            flushText();

            if ("br".equals(tag) || "p".equals(tag) || "div".equals(tag)) {
                Element lineBreak = new Element("break");
                textArea.addChild(lineBreak);
                // p and div add a line holding a space and a second break, leaving an empty line.
                if ("p".equals(tag) || "div".equals(tag)) {
                    TextElement paraText = new TextSlider().setText(" ");
                    textArea.addChild(paraText);
                    textArea.addChild(new Element("break"));
                }
            } else if ("b".equals(tag) || "strong".equals(tag)) {
                --boldDepth;
            } else if ("i".equals(tag)) {
                --italicDepth;
            } else if ("u".equals(tag)) {
                --underlineDepth;
            }
        }
    }

    public final void endDocument() {
    }

    private void flushText() {
        if (pendingText != null) {
            // style flags: 1 = bold, 2 = italic, 4 = underline
            int flags = 0;
            if (boldDepth != 0) {
                flags |= 1;
            }
            if (italicDepth != 0) {
                flags |= 2;
            }
            if (underlineDepth != 0) {
                flags |= 4;
            }
            TextAreaWidget.appendWrappedText(textArea, pendingText, flags, lineWidth);
            pendingText = null;
        }
    }
}
