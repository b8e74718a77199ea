/*
 * Action that shows the loading overlay, removes the owning account screen and pushes a new
 * MainMenuScreen built for the same host, then returns true.
 */
package unnamed;

import org.kalmeo.kuix.core.f;

final class ExitAction implements Action
{
	private final AccountScreenController owner;
	
	ExitAction(AccountScreenController owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final boolean execute() 
	{
		f.a_3().d();
		
		ProgressOverlay.showLoading();
		f.a().remove(owner);
		f.a().push(new MainMenuScreen(AccountScreenController.getHost(this.owner), true));
		return true;
	}
}
