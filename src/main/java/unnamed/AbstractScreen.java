/*
 * Base for screens that show an XmlScreen content with a slide transition and then hide the
 * loading overlay. show enters the centered state through setState. When onPause finds the active
 * frame is a screen, it re-applies a slide for the stored state, refreshes that frame and then
 * releases this screen's content.
 */
package unnamed;

import org.kalmeo.kuix.core.f;

public abstract class AbstractScreen implements EventHandler 
{
	protected XmlScreen content;
	private Alignment state;

	public void show() 
	{
		setState(Alignment.CENTER);
	}

	public void setState(final Alignment state) 
	{
		this.state = state;
		f.a_3().a(new SlideTransition(this.state));
		if (this.content != null)
			this.content.show();
		ProgressOverlay.hideLoading();
	}

	public void refresh() 
	{
		if (this.content != null)
			this.content.show();
	}

	public void onPause() 
	{
		EventHandler handler = f.a().getActiveFrame();
		if (((handler != null && handler instanceof AbstractScreen)) || (handler instanceof ResourceListener2)) 
		{
			if(this.state != null)
			{
				final Alignment al = this.state;
				f.a_3().a(new SlideTransition(al.isCenter() ? Alignment.CENTER : 
					al.isRight() ? Alignment.RIGHT : 
					al.isTop() ? Alignment.TOP : 
					al.isBottom() ? Alignment.BOTTOM : al));				
			}
			((AbstractScreen) handler).refresh();
		}
		// Content is cleaned up before it is disposed, and the field is set to null so that later
		// refresh and setState calls skip it.
		if (this.content != null)
		{
			this.content.cleanUp();
			this.content.dispose();
			this.content = null;
		}
	}
	
	public void onResume()
	{
		UiUtil.switchToMainScreenIfLandscape();
	}
}
