/*
 * Action that hands the owning message box's close target, paired with the box, to the framework
 * and returns true.
 */
package unnamed;

import org.kalmeo.kuix.core.f;

final class CloseAction implements Action
{
	private final MessageBox owner;
	
	CloseAction(MessageBox owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final boolean execute() 
	{
		f.a(f.a(MessageBox.getCloseTarget(owner), this.owner));
		return true;
	}
}
