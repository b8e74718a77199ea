/*
 * Wraps a named element whose item info comes from Gauge.getFillInfo on its owner.
 */
package unnamed;

final class OwnerBridge
	extends Element
{
	private final Gauge owner;

	OwnerBridge( Gauge owner, String name )
	{
		super( name );
		this.owner = owner;
	}

	public final ItemInfo getItemInfo()
	{
		return Gauge.getFillInfo( owner );
	}
}
