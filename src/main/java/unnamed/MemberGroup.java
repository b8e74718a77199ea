/*
 * Keeps one shared MemberGroup for each id 0..7, created on first use with a fixed name and a
 * description looked up by key "GRP_n". lookup exposes the id, name, description and the members
 * ranked by total stats to ComponentNode property reads.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class MemberGroup extends ComponentNode {

	private static MemberGroup[] cache = new MemberGroup[8];

	private static final String[] groupNames = new String[] { "Unknown",
			"Natives", "Goddesses", "Hoodz", "Chemistz", "Stealerz", "Mecz", "Individualz" };

	private int id;

	private String name;

	private String description;

	private MemberGroup(int id, String name, String description) {

		this.id = id;
		this.name = name;
		this.description = description;

	}

	public final String getName() {

		return this.name;

	}

	public static MemberGroup get(final int id) {

		// Ids above 7 map to group 0, "Unknown"; ids must not be negative, or the array access
		// throws.
		int index = id > 7 ? 0 : id;
		if (cache[index] == null) {

			final String key = "GRP_" + index;
			cache[index] = new MemberGroup(index, groupNames[index], org.kalmeo.kuix.core.f.a_14(key));

		}
		return cache[index];

	}

	protected final Object lookup(final String name) {

		if ("grpId".equals(name)) {

			return id + "";

		} else if ("grpName".equals(name)) {

			return String.valueOf(this.name);

		} else if ("grpDesc".equals(name)) {

			return String.valueOf(description);

		} else if ("grpMembers".equals(name)) {

			final Vector members = Character.getCharacters(this);

			final CustomCache ccache = new CustomCache();
			
			int n = members.size();
			
			// Sort members by total stats, highest first
			for (int i=0; i < n-1; i++) {
		         
		         for(int j=0; j < n-1-i; j++) {
		        	 Character found = (Character) members.elementAt(j);
		        	 Character foundNext = (Character) members.elementAt(j+1);
		        	 
		            if (found.getTotalStats() < foundNext.getTotalStats()) {
		            	
		            	members.setElementAt(foundNext, j);
		            	members.setElementAt(found, j+1);
		                //swap the elements!
		            }
		         }
		      }
			
			for (final Enumeration e = members.elements(); e.hasMoreElements();) {

				final Character child = (Character) e.nextElement();
				
				// Each member is appended under the "members" property in ranked order.
				ccache.addProperty("members", child);

			}
			
			return ccache;
		}
		// Unrecognised names yield null.
		return null;

	}

}
