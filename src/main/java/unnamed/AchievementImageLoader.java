package unnamed;

import org.nordetec.MainMidlet;

final class AchievementImageLoader implements Action
{
  private final Achievement owner;

  AchievementImageLoader(Achievement achievement)
  {
    owner = achievement;
  }

  /**
   * Always returns true, even when loading fails. Failures are only printed.
   */
  public final boolean execute()
  {
    try
    {
      StringBuffer lSB = new StringBuffer();
      lSB.append("/mobile/p3/achievements/");
      lSB.append(Achievement.getInternalName(owner));
      lSB.append(".png");

      // The second argument is true only outside offline mode.
      Achievement.setAchiImage(owner, ImageLoader.load(lSB.toString(), !MainMidlet.OFFLINE_MODE));

      if (Achievement.getAchiImage(owner) != null)
      {
        // The tag is applied only when an image was obtained.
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
