/*
 * Fills one ranking row from an XML element. It stores position, wins, losses and points, and
 * attaches the parsed user and head as child nodes. lookup then turns those fields into display
 * strings and passes any other field name to the parent's lookup.
 */
package unnamed;

import java.io.IOException;

public final class RankingEntry extends ComponentNode {
	private int position;
	private int wins;
	private int losses;
	private float points;
	private User user;
	private CharacterHead head;
	
	public RankingEntry() {
		super();
	}
	
	public final void readFrom(XmlReader r) throws IOException, PositionedException {
		// Steps to the first child element. The loop stops at event type 3, with the reader left
		// on the closing element.
		r.nextTag();
		
		while(r.getEventType() != 3) {
			boolean mapped = false;
			
			final String name = r.getName();
			
			if("position".equals(name)) {
				position = Integer.parseInt(r.nextText());
				mapped = true;
			} else if("wins".equals(name)) {
				wins = Integer.parseInt(r.nextText());
				mapped = true;
			} else if("losses".equals(name)) {
				losses = Integer.parseInt(r.nextText());
				mapped = true;
			} else if("points".equals(name)) {
				points = Float.parseFloat(r.nextText());
				mapped = true;
			} else if("user".equals(name)) {
				user = new User();
				user.parseFrom(r);
				// Kept in a field and also added as a child node; the same holds for head.
				addChild(user);
				mapped = true;
			} else if("head".equals(name)) {
				head = new CharacterHead();
				head.readFields(r);
				addChild(head);
				mapped = true;
			} 
			
			// Unknown elements are skipped whole, so nextTag moves on to the next sibling.
			if(!mapped) {
				r.skipSubTree();
			}
			
			r.nextTag();
		}
	}

	protected final Object lookup(String field) {
		Object value = null;
		
		if("position".equals(field)) {
			// Positions above 100 are shown as a cap: 100 gives "100", while 101 gives "100+".
			// Zero and negative positions print as they are.
			if(position <= 100) {
				value = String.valueOf(position);	
			} else {
				value = "100+";
			}
		} else if("wins".equals(field)) {
			value = String.valueOf(wins);
		} else if("losses".equals(field)) {
			value = String.valueOf(losses);
		} else if("points".equals(field)) {
			value = String.valueOf(points);
		} else {
			value = super.lookup(field);
		}
		
		return value;
	}
	
	public final String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("position:").append(position);
		sb.append(", wins:").append(wins);
		sb.append(", losses:").append(losses);
		sb.append(", points:").append(points);
		// The user is not included, only the head.
		sb.append(", head:").append(head);
		
		return sb.toString();
	}
}
