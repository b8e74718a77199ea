/*
 * Routes profile menu actions to other screens and uploads a new user status. onFinish attaches a
 * ProfileInfoProvider to the application and onPause stops and detaches it, so the provider lives
 * only while the screen is active. handleEvent stores each action in pendingAction, so showPrompt
 * can offer it again as a retry. cso saves the status in the account and then asks first or goes
 * straight to csoa, which sends it with a fresh token. onResponse acts only while dirty is set.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.kalmeo.kuix.core.f;

public final class ProfileScreen extends SyncedScreen implements UiCallback {
   private PlayerState application;
   private ProfileInfoProvider infoProvider = null;
   private String pendingAction = null;
   private Object pendingToken;

   public ProfileScreen(PlayerState application) {
      this.application = application;
   }

   public final void onFinish() {
      // The null check keeps a second onFinish from adding another provider.
      if(this.infoProvider == null) {
         this.infoProvider = new ProfileInfoProvider(this.application);
         this.application.addChild(this.infoProvider);
      }

      this.content = f.a_8("/profile_s.xml", this.application);
      this.show();
   }

   public final void onPause() {
      if(this.infoProvider != null) {
         this.infoProvider.stopRefreshing();
         this.application.removeChild(this.infoProvider);
         this.infoProvider = null;
      }

      super.onPause();
   }

   public final boolean handleEvent(Object action, Object[] args) {
      // Stored before dispatch, even for unknown actions, so a retry prompt repeats the latest
      // action.
      this.pendingAction = (String)action;
      if("userranks".equals(action)) {
         ProgressOverlay.showLoading();
         f.a().push(new UserRanksScreen(this.application));
         return false;
      } else if("achievements".equals(action)) {
         ProgressOverlay.showLoading();
         f.a().push(new AchievementsController(this.application));
         return false;
      } else if("showHood".equals(action)) {
         // Without location support, the DIS_LOC message is shown instead of the map screen.
         if(this.application.isLocationSupported()) {
            ProgressOverlay.showLoading();
            f.a().push(new MapLocationScreen(this.application));
         } else {
            f.a(f.a_14("DIS_LOC"), 68);
         }

         return false;
      } else if("headz".equals(action)) {
         f.a().push(new HeadsSortHandler(this.application));
         return false;
      } else if("back".equals(action)) {
         f.a().remove(this);
         return false;
      } else if("cso".equals(action)) {
         try {
            // The status is saved in the account before anything is sent; any Throwable in this
            // block is caught, so a failed save sends nothing.
            String newStatus = TreeNode2.asTrimmedString(args[0]);
            User account;
            (account = this.application.loadAccount()).setStatus(newStatus);
            account.save();
            // With isAskConnection set, a prompt whose action is csoa asks first; otherwise csoa
            // runs now with null args.
            if(this.application.isAskConnection()) {
               f.a(f.a_14("ASK_CSO"), 784, "csoa", null);
            } else {
               this.handleEvent("csoa", null);
            }
         } catch (Throwable e) {
            ;
         }

         return false;
      } else if("csoa".equals(action)) {
         // While a request is still in flight (dirty set), csoa does nothing.
         if(this.dirty) {
            return false;
         } else {
            String status = this.application.loadAccount().getStatus();
            ProgressOverlay.showActivity(f.a_14("ACT_SUS"));
            this.dirty = true;
            String encodedStatus = status;

            try {
               // Decodes the UTF-8 bytes again with the platform's default charset; if UTF-8 is
               // unsupported, the status is sent unchanged.
               encodedStatus = new String(status.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
               e.printStackTrace();
            }

            QueryParam[] params = new QueryParam[]{new QueryParam("status", encodedStatus)};
            QueryParam[] headers = new QueryParam[]{new QueryParam("authorization", this.application.getUserHash())};
            // Each request gets a fresh token, and onResponse parses only responses whose token
            // equals it.
            this.pendingToken = new Object();
            HttpRequest request = HttpRequest.get(HttpUtil.buildUrl("/setUserStatus.xml"), params, null, headers, false, true, this, this.pendingToken);
            TaskQueue.getInstance().enqueue(request);
            return false;
         }
      } else {
         return true;
      }
   }

   public final void showMessage(String key) {
      f.a(f.a_14(key), 2);
   }

   public final void showWarning(String key) {
      this.showPrompt(key, false);
   }

   /**
    * With retry, the dialog's action is the last handled action, so confirming repeats it;
    * showWarning is the case without retry.
    */
   public final void showPrompt(String key, boolean retry) {
      if(retry) {
         f.a(f.a_14(key), 776, this.pendingAction, null);
      } else {
         f.a(f.a_14(key), 8);
      }

   }

   public final void hideDialog() {
      ProgressOverlay.hideActivity();
   }

   public final void showActivity(String key) {
      ProgressOverlay.showActivity(f.a_14(key));
   }

   /**
    * An error, or a non-null result from parseResponse, becomes the message; a reply whose token
    * differs from pendingToken is neither parsed nor reported.
    */
   public final void onResponse(Object token, HttpResponse response) throws IOException {
      synchronized(this.lock) {
         String message = null;

         try {
            if(!this.dirty) {
               return;
            }

            Exception error;
            if((error = response.getError()) != null) {
               message = error.getMessage();
            } else if(token.equals(this.pendingToken)) {
               XmlReader reader;
               (reader = new XmlReader()).setInput((InputStream)response.getBody(), "UTF-8");
               if((message = HttpUtil.parseResponse(reader)) == null) {
                  // On success the state is cleared and no message is shown.
                  this.clearState();
               }
            }
         } catch (Exception e) {
            message = f.a_14("E_UNEXPECTED");
         } finally {
            Object body;
            // The body is closed on every path, including the early return.
            if((body = response.getBody()) instanceof InputStream) {
               ((InputStream)body).close();
            }

         }

         // A failure also clears the state, then shows the message.
         if(message != null) {
            this.clearState();
            f.a(message, 72);
         }

      }
   }
}
