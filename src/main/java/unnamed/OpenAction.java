/*
 * Action that hands the owning message box's open target, paired with the box, to the framework
 * and returns true.
 */
package unnamed;

import org.kalmeo.kuix.core.f;

final class OpenAction implements Action
{
	private final MessageBox owner;
	
	OpenAction(MessageBox owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final boolean execute() 
	{
		f.a(f.a(MessageBox.getOpenTarget(owner), owner));
		return true;
	}
}
