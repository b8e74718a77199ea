/*
 * Loads an achievement's PNG from a path built from its internal name and stores it on the
 * achievement. The "achi_img" change is signalled only when an image came back; failures are
 * printed, and execute always returns true.
 */
package unnamed;

import org.nordetec.MainMidlet;

final class AchievementImageLoader implements Action
{
  private final Achievement owner;

  AchievementImageLoader(Achievement achievement)
  {
    owner = achievement;
  }

  public final boolean execute()
  {
    try
    {
      StringBuffer path = new StringBuffer();
      path.append("/mobile/p3/achievements/");
      path.append(Achievement.getInternalName(owner));
      path.append(".png");

      // The second argument is true only when the app is not in offline mode.
      Achievement.setAchiImage(owner, ImageLoader.load(path.toString(), !MainMidlet.OFFLINE_MODE));

      if (Achievement.getAchiImage(owner) != null)
      {
        Achievement.notifyKeyChanged(owner, "achi_img");
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    return true;
  }
}
