/*
 * News entry node whose parse fills its five fields from the child elements of one XML element.
 * lookup returns those fields by name, with id turned into a string.
 */
package unnamed;

import java.io.IOException;

public final class NewsItem extends ComponentNode {

	private int id;

	private String topic;

	private String summary;

	private String news;

	private String date;

	protected Object lookup(String name) {
		if ("id".equals(name)) {
			return String.valueOf(id);
		}
		if ("topic".equals(name)) {
			return topic;
		}
		if ("summary".equals(name)) {
			return summary;
		}
		if ("news".equals(name)) {
			return news;
		}
		if ("date".equals(name)) {
			return date;
		}
		return null;
	}

	public void parse(XmlReader reader) throws IOException, PositionedException {
		// Moves onto the first child tag before the loop checks for event type 3.
		reader.nextTag();
		// looking until the end tag match
		while (reader.getEventType() != 3) {
			String name = reader.getName();
			if ("id".equals(name)) {
				// A non-numeric id throws NumberFormatException out of parse.
				this.id = Integer.parseInt(reader.nextText());
			} else if ("topic".equals(name)) {
				this.topic = reader.nextText();
			} else if ("summary".equals(name)) {
				this.summary = reader.nextText();
			} else if ("news".equals(name)) {
				this.news = reader.nextText();
			} else if ("date".equals(name)) {
				this.date = reader.nextText();
			} else {
				// Unknown child elements are skipped whole, so parsing resumes after them.
				reader.skipSubTree();
			}
			// Advances past the element just read, so the next pass sees the following child or
			// the end tag.
			reader.nextTag();
		}
	}

}
