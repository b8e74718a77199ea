/*
 * Downloads a game's leaderboard on a "dl" event and inserts the parsed rankings into the screen
 * content. handleEvent sets the DownloadStatus to state 1, sets dirty and enqueues a GET with the
 * game id and the user hash, passing this screen and the status with the request. onResponse,
 * under the lock, casts its source back to that status, parses the XML into globalList and
 * localList properties, adds a widget from /leaderboard_w.xml and sets state 2. Any failure puts
 * the status back to state 0 and shows a message.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import org.nordetec.MainMidlet;
import org.kalmeo.kuix.core.f;

public final class LeaderboardScreen extends SyncedScreen {
   private PlayerState application;
   private LeaderboardList leaderboardModel;

   public LeaderboardScreen(PlayerState application) {
      this.application = application;
      this.leaderboardModel = new LeaderboardList();
   }

   public final void onResponse(Object source, HttpResponse response) throws IOException {
      synchronized(this.lock) {
         DownloadStatus status = (DownloadStatus)source;
         String message = null;

         try {
            // Responses that arrive while dirty is false are dropped; the finally block still
            // closes their body.
            if(!this.dirty) {
               return;
            }

            Exception error;
            if((error = response.getError()) != null) {
               message = error.getMessage();
            } else {
               XmlReader reader;
               (reader = new XmlReader()).setInput((InputStream)response.getBody(), "UTF-8");
               String result;
               // A non-null result from parseResponse is used as the error message, and the body
               // is then not parsed.
               if((result = HttpUtil.parseResponse(reader)) == null) {
                  reader.nextTag();
                  // The elements must come as leaderboard, game_id, game_name, global; game_id and
                  // game_name are skipped whole, and if require throws, the catch reports
                  // E_UNEXPECTED.
                  reader.require(2, null, "leaderboard");
                  reader.nextTag();
                  reader.require(2, null, "game_id");
                  reader.skipSubTree();
                  reader.nextTag();
                  reader.require(2, null, "game_name");
                  reader.skipSubTree();
                  reader.nextTag();
                  reader.require(2, null, "global");

                  RankingEntry entry;
                  // Reads the children of global until the event type is 3; each ranking becomes a
                  // RankingEntry under globalList, and other elements are skipped whole.
                  for(reader.nextTag(); reader.getEventType() != 3; reader.nextTag()) {
                     if("ranking".equals(reader.getName())) {
                        (entry = new RankingEntry()).readFrom(reader);
                        status.addProperty("globalList", entry);
                     } else {
                        reader.skipSubTree();
                     }
                  }

                  // Steps past the end of global to local, whose rankings go into localList the
                  // same way.
                  reader.nextTag();
                  reader.require(2, null, "local");

                  for(reader.nextTag(); reader.getEventType() != 3; reader.nextTag()) {
                     if("ranking".equals(reader.getName())) {
                        (entry = new RankingEntry()).readFrom(reader);
                        status.addProperty("localList", entry);
                     } else {
                        reader.skipSubTree();
                     }
                  }
               }

               message = result;
               if(result == null) {
                  // Only after a full parse: the widget is bound to the status and added to the
                  // component with id lb_ plus the game id, e.g. lb_42 for game 42.
                  Element widget = f.a_9("/leaderboard_w.xml", status);
                  Element container = this.content.findComponent("lb_" + status.getSource().getId());
                  container.addChild(widget);
                  status.setDownloadState(2);
               }
            }
         } catch (Exception e) {
            // Any exception while parsing or inserting replaces the message with the E_UNEXPECTED
            // text.
            message = f.a_14("E_UNEXPECTED");
         } finally {
            Object body;
            if((body = response.getBody()) instanceof InputStream) {
               ((InputStream)body).close();
            }

         }

         // A message puts the status back to state 0, which handleEvent requires before it starts
         // another download, and then shows the message.
         if(message != null) {
            status.setDownloadState(0);
            f.a(message, 72);
         }

      }
   }

   /**
    * back removes this screen. dl starts a download only when the status in args[0] is in state 0,
    * so repeated taps while it is 1 or 2 do nothing.
    */
   public final boolean handleEvent(Object action, Object[] args) {
      if("back".equals(action)) {
         f.a().remove(this);
         return false;
      } else {
         if("dl".equals(action)) {
            DownloadStatus status;
            if((status = (DownloadStatus)args[0]).getDownloadState() == 0) {
               status.setDownloadState(1);
               this.dirty = true;
               QueryParam[] params = new QueryParam[]{new QueryParam("game_id", Integer.toString(status.getSource().getId()))};
               QueryParam[] headers = new QueryParam[]{new QueryParam("authorization", this.application.getUserHash())};
               HttpRequest request = HttpRequest.get(HttpUtil.buildUrl("/getLeaderboard.xml"), params, null, headers, false, true, this, status);
               TaskQueue.getInstance().enqueue(request);
            }

            return false;
         } else {
            // dlNoAsk downloads at once only when isAskConnection is false; otherwise it returns
            // true without acting, like an unknown action.
            return "dlNoAsk".equals(action)?this.application.isAskConnection()?true:this.handleEvent("dl", args):true;
         }
      }
   }

   public final void onFinish() {
      // The content is built over the leaderboard model; in offline mode a message whose action is
      // back is shown as well.
      this.content = f.a_8("/leaderboards_s.xml", this.leaderboardModel);
      if(MainMidlet.OFFLINE_MODE) {
         f.a(f.a_14("E_OFFLINE_MODE"), 72, "back", null);
      }

      this.setState(Alignment.LEFT);
   }
}
