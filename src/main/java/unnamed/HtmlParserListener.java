/*
 * Callbacks a parser makes for each start tag with its attributes, each end tag, each text run,
 * and the end of the document.
 */
package unnamed;

import java.util.Hashtable;

public interface HtmlParserListener {
	void startElement(String name, Hashtable attrs);
	
	void endElement(String name);
	
	void characters(String data, boolean hasEntities);
	
	void endDocument();
}
