package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * Reads markup from a stream and reports it to a listener, element by element: the start of an
 * element with its attributes, its text, its end, and the end of the document. The parser is
 * lenient, so HTML-like text (undeclared entities, attributes without quotes) still reads.
 */
public final class HtmlParser {

    private HtmlParser() {
    }

    /**
     * Text comes with the standard entities already decoded; its flag is true when it is only
     * white space. An empty element such as br reports a start and an end.
     */
    public static void parse(InputStream in, String encoding, HtmlParserListener listener) throws Exception {
        KXmlParser parser = new KXmlParser();
        parser.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
        parser.setInput(in, encoding);
        int type = parser.getEventType();
        while (type != XmlPullParser.END_DOCUMENT) {
            switch (type) {
                case XmlPullParser.START_TAG:
                    Hashtable attributes = new Hashtable();
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                    listener.startElement(parser.getName(), attributes);
                    break;
                case XmlPullParser.END_TAG:
                    listener.endElement(parser.getName());
                    break;
                case XmlPullParser.TEXT:
                    listener.characters(parser.getText(), parser.isWhitespace());
                    break;
                default:
                    break;
            }
            type = parser.next();
        }
        listener.endDocument();
    }
}
