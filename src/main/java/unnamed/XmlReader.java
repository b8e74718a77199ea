package unnamed;

import java.io.IOException;
import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pull parser over the served kXML2 parser. Event types are those of XmlPull (2 = start tag,
 * 3 = end tag); a parse error is reported as a PositionedException that carries this position.
 */
public final class XmlReader implements TextPosition
{
    private final KXmlParser parser = new KXmlParser();

    public XmlReader() {
        super();
    }

    /**
     * Starts reading the given stream; a null encoding lets the parser detect it.
     */
    public void setInput(final InputStream in, final String encoding) throws PositionedException {
        try {
            this.parser.setInput(in, encoding);
        } catch (XmlPullParserException e) {
            throw this.wrap(e);
        }
    }

    /**
     * Moves to the next start or end tag, skipping whitespace, and returns its event type.
     */
    public int nextTag() throws IOException, PositionedException {
        try {
            return this.parser.nextTag();
        } catch (XmlPullParserException e) {
            throw this.wrap(e);
        }
    }

    /**
     * Fails unless the current event has the given type, namespace and name (null matches any).
     */
    public void require(final int type, final String namespace, final String name) throws IOException, PositionedException {
        try {
            this.parser.require(type, namespace, name);
        } catch (XmlPullParserException e) {
            throw this.wrap(e);
        }
    }

    /**
     * Called on a start tag: returns the element's text and leaves the parser on its end tag.
     */
    public String nextText() throws IOException, PositionedException {
        try {
            return this.parser.nextText();
        } catch (XmlPullParserException e) {
            throw this.wrap(e);
        }
    }

    /**
     * Called on a start tag: skips the element with all its children, up to its end tag.
     */
    public void skipSubTree() throws IOException, PositionedException {
        try {
            this.parser.skipSubTree();
        } catch (XmlPullParserException e) {
            throw this.wrap(e);
        }
    }

    public int getEventType() throws PositionedException {
        try {
            return this.parser.getEventType();
        } catch (XmlPullParserException e) {
            throw this.wrap(e);
        }
    }

    /**
     * The tag name of the current start or end tag.
     */
    public String getName() {
        return this.parser.getName();
    }

    /**
     * The value of an attribute of the current start tag, or null when it is absent.
     */
    public String getAttributeValue(final String namespace, final String name) {
        return this.parser.getAttributeValue(namespace, name);
    }

    public String describe() {
        return this.parser.getPositionDescription();
    }

    private PositionedException wrap(final XmlPullParserException e) {
        return new PositionedException(e.getMessage(), this, e);
    }
}
