/*
 * Shows one news item from /newsItem_s.xml and handles its link and back actions.
 */
package unnamed;

import org.nordetec.MainMidlet;
import org.kalmeo.kuix.core.f;

public final class NewsScreen extends AbstractScreen {
   private NewsItem newsItem;

   public NewsScreen(PlayerState application, NewsItem newsItem) {
      this.newsItem = newsItem;
   }

   public final void onFinish() {
      this.content = f.a_8("/newsItem_s.xml", this.newsItem);
      this.show();
   }

   public final boolean handleEvent(Object action, Object[] args) {
      // goUrl hands args[0] to the platform and logs any exception, then returns true, since only
      // back removes the screen and returns false.
      if ("goUrl".equals(action)) {
         try {
            MainMidlet.getDefault().platformRequest((String)args[0]);
         } catch (Exception e) {
            DebugLog.logException(e);
         }
      }

      if ("back".equals(action)) {
         f.a().remove(this);
         return false;
      } else {
         return true;
      }
   }
}
