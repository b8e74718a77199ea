/*
 * Supplies rotating status texts for a profile view. Each instance schedules a ProfileRefreshTask
 * on one timer shared by all instances. lookup picks a text by tickCount: profileInfo cycles
 * through five texts (achievements, friends, heads, rank, nickname with respect points), and
 * communityInfo alternates between new news and friend count. Example: tickCount 7 gives the head
 * count for profileInfo and the friend count for communityInfo. The static helpers let the task
 * advance the count and raise change notices.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

public final class ProfileInfoProvider extends ComponentNode {

  private PlayerState controller;
  private int tickCount = 0;
  /**
   * Static, so every provider's task runs on this one timer thread; stopRefreshing cancels only
   * this instance's task.
   */
  private static final Timer refreshTimer = new Timer();
  private final TimerTask refreshTask;

  public ProfileInfoProvider(PlayerState controller) {
    this.controller = controller;
    refreshTask = new ProfileRefreshTask(this);
    // The first run comes after 2000 ms and then every 2000 ms.
    refreshTimer.schedule(refreshTask, 2000, 2000);
  }
  
  public final void stopRefreshing() {
    refreshTask.cancel();
  }

  protected Object lookup(String key) {
    if ("profileInfo".equals(key)) {
      switch (tickCount % 5) {
        case 0: {
          String earned = (String)controller.loadAccount().lookup("achEarned");
          String count = String.valueOf(controller.loadAccount().getAchievementsMap().size());
          // When the earned count is missing or empty, the tick moves on and a change notice is
          // raised, so the next lookup can show the friend count; this call falls through to
          // super.lookup.
          if (earned == null || count == null || earned.equals("") || count.equals("")) {
            tickCount++;
            notifyChanged(key);
          } else {
            return org.kalmeo.kuix.core.f.a_14("ACHIEVEMENTS") + ": " + org.kalmeo.kuix.core.f.a("ACH_COMPLETED", new String[]{earned, count});
          }
          break;
        }
        case 1: {
          return org.kalmeo.kuix.core.f.a("FRIEND_COUNT", new Object[]{String.valueOf(controller.loadAccount().getFriendsMap().size())});
        }
        case 2: {
          return org.kalmeo.kuix.core.f.a("HEAD_COUNT", new Object[]{String.valueOf(controller.loadAccount().getHeadsMap().size())});
        }
        case 3: {
          return org.kalmeo.kuix.core.f.a_14("CURR_USRRNK") + " " + controller.loadAccount().getUserRank().getRankName();
        }
        case 4: {
          return controller.loadAccount().getNickname() + ": " + org.kalmeo.kuix.core.f.a("RP", new Object[]{String.valueOf(controller.loadAccount().getRespectPoints())});
        }
      }
    } else if ("communityInfo".equals(key)) {
      switch (tickCount % 2) {
        case 0: {
          return org.kalmeo.kuix.core.f.a("NEW_NEWS", new Object[]{String.valueOf(controller.getNewNews())});
        }
        case 1: {
          return org.kalmeo.kuix.core.f.a("FRIEND_COUNT", new Object[]{String.valueOf(controller.loadAccount().getFriendsMap().size())});
        }
      }
    }
    return super.lookup(key);
  }

  static int incrementTickCount(ProfileInfoProvider provider) {
    // Pre-increment, so the new count is returned.
    return ++provider.tickCount;
  }

  static void notifyKeyChanged(ProfileInfoProvider provider, String key) {
    provider.notifyChanged(key);
  }

  static void refreshKey(ProfileInfoProvider provider, String key) {
    provider.notifyChanged(key);
  }

}
