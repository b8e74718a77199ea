/*
 * Fills the "clans" property with MemberGroup entries 1 through 7, in that order.
 */
package unnamed;

public final class ClanList extends ComponentNode {
	public ClanList() {
		for (int i = 1; i <= 7; i++) {
			addProperty("clans", MemberGroup.get(i));
		}
	}
}
