/*
 * Reads the child elements of a list tag, turns each "news" element into a NewsItem property, and
 * skips any other element. It serves the item count as a string under "newsTotal", and notifies
 * that key once after parsing.
 */
package unnamed;

import java.io.IOException;

public final class NewsList extends ComponentNode {
	private int newsCount;

	protected final Object lookup(String key) {
		if ("newsTotal".equals(key)) {
			return String.valueOf(newsCount);
		}
		return null;
	}

	public final void parse(XmlReader reader) throws IOException,
			PositionedException {
		reader.nextTag();
		// 3 marks the end of the enclosing element
		while (reader.getEventType() != 3) {
			if ("news".equals(reader.getName())) {
				NewsItem item = new NewsItem();
				item.parse(reader);
				addProperty("news", item);
				// Never reset, so a second parse call adds to the earlier count.
				newsCount++;
			} else {
				reader.skipSubTree();
			}
			reader.nextTag();
		}
		notifyChanged("newsTotal");
	}
}
