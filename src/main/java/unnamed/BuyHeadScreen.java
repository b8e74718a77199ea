/*
 * Screen that offers a character's head for purchase. "buy" opens the character's buy URL with the
 * account locale appended, unless the app is offline. "back" removes the screen.
 */
package unnamed;

import org.nordetec.MainMidlet;
import org.kalmeo.kuix.core.f;

public final class BuyHeadScreen extends AbstractScreen
{
  private PlayerState owner;

  private Character character;

  public BuyHeadScreen(PlayerState pOwner, Character pCharacter)
  {
    owner = pOwner;
    character = pCharacter;
  }

  public final void onFinish()
  {
    content = f.a_8("/buy_head_s.xml", character);
    show();
  }

  public final void onPause()
  {
    // content stays null until onFinish has run, so the refresh task is cancelled only once the
    // layout exists.
    if (content != null)
    {
      ((HeadWidget) content.findComponent("buyHeadWidget")).cancelRefreshTask();
    }

    super.onPause();
  }

  public final boolean handleEvent(Object pTarget, Object[] pArgs)
  {
    if ("buy".equals(pTarget))
    {
      if (MainMidlet.OFFLINE_MODE)
      {
        f.a(f.a_14("E_OFFLINE_MODE"), 8);
      }
      else
      {
        try
        {
          StringBuffer url = new StringBuffer();
          url.append(character.getBuyUrl());
          url.append("&");
          url.append("language=");
          // This extends the query from getBuyUrl, giving for example ...?character_id=7&language=
          // followed by the locale.
          url.append(owner.loadAccount().getLocale());

          MainMidlet.getDefault().platformRequest(url.toString());
        }
        catch (Exception e)
        {
          DebugLog.logException(e);
        }
      }
    }

    // The buy branch falls through to this check and then returns true.
    if ("back".equals(pTarget))
    {
      f.a().remove(this);

      return false;
    }

    return true;
  }
}
