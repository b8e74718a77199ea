package unnamed;

import org.kalmeo.kuix.core.f;

/**
 * Built from "/force_portrait_s.xml". It ignores every event and closes only from onResume.
 */
public final class PortraitScreen extends AbstractScreen
{
  public PortraitScreen()
  {
  }

  public final void onFinish()
  {
    content = f.a_8("/force_portrait_s.xml", null);
    show();
  }

  public final boolean handleEvent(Object pTarget, Object[] pArgs)
  {
    return false;
  }

  // Closes this screen once the display is in portrait orientation again
  public final void onResume()
  {
    // A square display does not count as portrait, so the screen stays open.
    if (f.a_3().getWidth() < f.a_3().getHeight())
    {
      f.a().remove(this);
    }
  }
}
