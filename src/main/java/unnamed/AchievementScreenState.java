/*
 * Answers achievement summary keys: the earned count is always "0", the total is the number of
 * properties added so far, and the id list joins the "achievements" collection.
 */
package unnamed;

public final class AchievementScreenState extends ComponentNode
{
  private int total;

  public AchievementScreenState()
  {
  }

  public final Object lookup(String pName)
  {
    if ("achEarned".equals(pName))
    {
      return String.valueOf(0);
    }
    else if ("achTotal".equals(pName))
    {
      return String.valueOf(total);
    }
    else if ("achiIds".equals(pName))
    {
      StringBuffer lSB = new StringBuffer();
      // Each achievement's getEntityId value is joined with ", ", for example "3, 5, 9", with no
      // trailing separator.
      FilteredIterator lAchievements = resolveValue("achievements", false);

      while (lAchievements.hasNext())
      {
        Achievement lAchi = (Achievement) lAchievements.next();

        lSB.append(lAchi.getEntityId());

        if (lAchievements.hasNext())
        {
          lSB.append(", ");
        }
      }

      return lSB.toString();
    }

    // Any other key gives null.
    return null;
  }

  public final int addProperty(String pName, ComponentNode pProperty)
  {
    // Every call counts, whatever the name, so adding the same name twice counts twice.
    total++;

    return super.addProperty(pName, pProperty);
  }
}
