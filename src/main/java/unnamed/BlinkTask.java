/*
 * Timer task that toggles the owner widget's details visibility on each run and invalidates the
 * widget so the change is redrawn.
 */
package unnamed;

import java.util.TimerTask;

final class BlinkTask extends TimerTask 
{
	private final HeadWidget owner;
	
	BlinkTask(HeadWidget owner)
	{
		this.owner = owner;
	}
	
  public final void run()
  {
    HeadWidget.setDetailsVisible(this.owner, (!HeadWidget.isDetailsVisible(this.owner)));
    this.owner.invalidate();
  }
}
