/*
 * Screen that lists blocked users and lets one be unblocked. onFinish builds the view from the
 * BlockedUsers model and either shows an offline error, asks before connecting, or dispatches
 * "yes" itself. "yes" fetches the list, "select" stores the chosen user, "askUnblock" confirms,
 * and "unblock" sends the request. Responses reach onResponse under the shared lock; a per-request
 * token tells the list reply from the unblock reply, and a successful unblock fetches the list
 * again.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import org.nordetec.MainMidlet;

public final class BlockListScreen extends SyncedScreen {

   private PlayerState authSession;
   /**
    * Each request gets a fresh Object as token, so onResponse matches replies by identity and a
    * token from an older request no longer matches.
    */
   private Object blockListToken;
   private Object unblockToken;
   private BlockedUsers blockList = new BlockedUsers();

   public BlockListScreen(PlayerState authSession) {
      this.authSession = authSession;
   }

   public final void onFinish() {
      this.content = org.kalmeo.kuix.core.f.a_8("/blocklist_s.xml", this.blockList);
      if(MainMidlet.OFFLINE_MODE) {
         // In offline mode only a "back" choice is offered, so no request is made.
         org.kalmeo.kuix.core.f.a(org.kalmeo.kuix.core.f.a_14("E_OFFLINE_MODE"), 72, "back", null);
      } else if(this.authSession.isAskConnection()) {
         org.kalmeo.kuix.core.f.a(org.kalmeo.kuix.core.f.a_14("ASK_BLOCKLIST"), 784, "yes", "back");
      } else {
         // Without a prompt, "yes" is dispatched straight away and goes through the same fetch
         // path as the confirmed choice.
         org.kalmeo.kuix.core.f.a().dispatch("yes", null);
      }

      this.setState(Alignment.CENTER);
   }

   public final boolean handleEvent(Object action, Object[] args) {
      if("yes".equals(action)) {
         // A fetch starts only when dirty is false, so pressing "yes" again while a request is
         // pending sends no second request.
         if(!this.dirty) {
            synchronized(this.lock) {
               ProgressOverlay.showLoading();
               this.requestBlockList();
            }
         }

         return false;
      } else if("select".equals(action)) {
         this.blockList.setSelectedUser((User)args[0]);
         return false;
      } else if("askUnblock".equals(action)) {
         // Relies on a user stored by an earlier "select" event.
         org.kalmeo.kuix.core.f.a(org.kalmeo.kuix.core.f.a("ASK_UNBLOCK_USER", new Object[]{this.blockList.getSelectedUser().getNickname()}), 784, "unblock", null);
         return false;
      } else if("unblock".equals(action)) {
         ProgressOverlay.showLoading();
         this.dirty = true;
         // The user id is taken from getEntityId() of the selected user.
         QueryParam[] queryParams = new QueryParam[]{new QueryParam("user_id", String.valueOf(this.blockList.getSelectedUser().getEntityId()))};
         QueryParam[] headerParams = new QueryParam[]{new QueryParam("authorization", this.authSession.getUserHash())};
         this.unblockToken = new Object();
         HttpRequest unblockRequest = HttpRequest.get(HttpUtil.buildUrl("/unblockUser.xml"), queryParams, null, headerParams, false, true, this, this.unblockToken);
         TaskQueue.getInstance().enqueue(unblockRequest);
         return false;
      } else if("back".equals(action)) {
         org.kalmeo.kuix.core.f.a().remove(this);
         return false;
      } else {
         // Only actions this screen does not know return true.
         return true;
      }
   }

   public final void onResponse(Object token, HttpResponse response) throws IOException {
      synchronized(this.lock) {
         String error = null;

         try {
            // Replies arriving while dirty is false are dropped, but the finally block below still
            // closes their body.
            if(!this.dirty) {
               return;
            }

            Exception exception;
            if((exception = response.getError()) != null) {
               error = exception.getMessage();
            } else if(token.equals(this.blockListToken)) {
               XmlReader reader;
               (reader = new XmlReader()).setInput((InputStream)response.getBody(), "UTF-8");
               String message;
               if((message = HttpUtil.parseResponse(reader)) == null) {
                  // The old list is cleared only once the response status parses without an error
                  // message, then the reader must be at a blocked_users element.
                  this.blockList.clearBlockedUsers();
                  reader.nextTag();
                  reader.require(2, null, "blocked_users");
                  this.blockList.parse(reader);
               }

               error = message;
               if(message == null) {
                  this.clearState();
               }
            } else if(token.equals(this.unblockToken)) {
               XmlReader r;
               (r = new XmlReader()).setInput((InputStream)response.getBody(), "UTF-8");
               error = HttpUtil.parseResponse(r);
               if(error == null) {
                  // A successful unblock keeps dirty set and starts a new list request, so the
                  // screen shows the list without that user.
                  this.requestBlockList();
               }
            }
         } catch (Exception ex) {
            // Any exception while reading, parsing or requesting becomes one generic error text.
            error = org.kalmeo.kuix.core.f.a_14("E_UNEXPECTED");
         } finally {
            Object body;
            if((body = response.getBody()) instanceof InputStream) {
               ((InputStream)body).close();
            }

         }

         // Any error clears the state, shows the message and closes the screen.
         if(error != null) {
            this.clearState();
            org.kalmeo.kuix.core.f.a(error, 72);
            org.kalmeo.kuix.core.f.a().remove(this);
         }

      }
   }

   private void requestBlockList() {
      // dirty is set before enqueueing so that the reply is not dropped by onResponse.
      this.dirty = true;
      QueryParam[] queryParams = new QueryParam[0];
      QueryParam[] headerParams = new QueryParam[]{new QueryParam("authorization", this.authSession.getUserHash())};
      this.blockListToken = new Object();
      HttpRequest listRequest = HttpRequest.get(HttpUtil.buildUrl("/getBlockList.xml"), queryParams, null, headerParams, false, true, this, this.blockListToken);
      TaskQueue.getInstance().enqueue(listRequest);
   }
}
