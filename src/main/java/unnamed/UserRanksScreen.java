/*
 * Shows the user rankings screen, filled by one HTTP request. onFinish loads the XML layout with a
 * buffer holding the player context, then shows an offline message, asks for confirmation, or
 * dispatches "yes" at once. "yes" starts a request unless one is already running, marked by dirty.
 * onResponse parses each userrank element into the buffer under "userranks"; any failure shows a
 * message and removes the screen.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import org.nordetec.MainMidlet;

public final class UserRanksScreen extends SyncedScreen {

    private PlayerState context;
    
    private Object requestToken;
    
    private CustomCache userRanksBuffer = new CustomCache();
    
    public UserRanksScreen(PlayerState context) {
        this.context = context;
    }
    
    public final void onFinish() {
        // The context goes into the buffer before a_8 receives it, so the loaded layout can read
        // both the context and the ranks added later.
        userRanksBuffer.addChild(context);
        content = org.kalmeo.kuix.core.f.a_8("/useranks_s.xml", userRanksBuffer);
        
        if (MainMidlet.OFFLINE_MODE) {
            org.kalmeo.kuix.core.f.a(org.kalmeo.kuix.core.f.a_14("E_OFFLINE_MODE"), 72, "back", null);
        } else if (context.isAskConnection()) {
            org.kalmeo.kuix.core.f.a(org.kalmeo.kuix.core.f.a_14("ASK_USERRANKS"), 784, "yes", "back");
        } else {
            org.kalmeo.kuix.core.f.a().dispatch("yes", null);
        }
        show();
    }
    
    public final boolean handleEvent(Object name, Object[] param) {
        // Hands a locale-specific web address to platformRequest and only logs a failure. It does
        // not return, so the name is still tested against "yes" and "back".
        if ("gotoWeb".equals(name)) {
            try {
                MainMidlet.getDefault().platformRequest("http://games.example/" + context.loadAccount().getLocale() + "/Account/Userranks/");
            } catch (Exception e) {
                DebugLog.logException(e);
            }
        }
        
        if ("yes".equals(name)) {            
            // While dirty is set, a second "yes" starts no new request.
            if (!dirty) {
                ProgressOverlay.showActivity(org.kalmeo.kuix.core.f.a_14("ACT_GET_USERRANKS"));
                
                openConnection();
            }
            
            return false;
        }
        
        if ("back".equals(name)) {
            org.kalmeo.kuix.core.f.a().remove(this);
            return false;
        }
        return true;
    }
    
    private void openConnection() {
        
        // dirty is set before the request is queued, so onResponse will process its answer and
        // repeated "yes" events are ignored.
        dirty = true;
        
        final QueryParam[] params = 
            new QueryParam[] {
            new QueryParam("language", context.loadAccount().getLocale())
        };
        
        // token identifying the response to this request
        requestToken = new Object();
        
        // A fresh token per request lets onResponse parse only the answer to the latest request;
        // answers carrying an older token are skipped without error.
        final HttpRequest request = 
            HttpRequest.get(HttpUtil.buildUrl("/getUserranks.xml"), 
                            params, null, null, false, true, this, requestToken);
        
        TaskQueue.getInstance().enqueue(request);
    }
    
    /**
     * Runs under lock. It returns early when no request is pending. A response error becomes the
     * message text, and any exception while parsing becomes E_UNEXPECTED. The body stream is
     * closed in finally on every path, including the early return.
     */
    public final void onResponse(Object token, HttpResponse response) throws IOException {
        
        synchronized (lock) {
            
            String error = null;
            
            try {
                if (!dirty) {
                    return;
                }
                
                final Exception e;
                if ((e = response.getError()) != null) {
                    error = (e.getMessage());
                } else if (token.equals(requestToken)) {                    
                    final XmlReader parser = new XmlReader();
                    parser.setInput((InputStream)response.getBody(), "UTF-8");
                    
                    if ((error = HttpUtil.parseResponse(parser)) == null) {
                        // on userranks root
                        parser.nextTag();
                        parser.require(2, null, "userranks");
                        
                        final CustomCache provider = UserRanksScreen.this.userRanksBuffer;
                        parser.nextTag();
                        // Reads sibling elements until event type 3. userrank elements are parsed,
                        // and any other element is skipped with its whole subtree.
                        while (parser.getEventType() != 3) {
                            if ("userrank".equals(parser.getName())) {
                                final UserRank userRank = new UserRank();
                                userRank.parse(parser);
                                // Every rank is appended under the same "userranks" key, in
                                // document order.
                                provider.addProperty("userranks", userRank);
                            } else {
                                parser.skipSubTree();
                            }
                            parser.nextTag();
                        }
                    }
                    
                    if (error == null) {
                        clearState();
                    }
                }
            } catch (Exception e) {
                error = org.kalmeo.kuix.core.f.a_14("E_UNEXPECTED");
            } finally {
                final Object body;
                if ((body = response.getBody()) instanceof InputStream) {
                    ((InputStream) body).close();
                }
            }
            
            // On any error the state is cleared, the message is shown and the screen is removed.
            if (error != null) {
            	clearState();
            	org.kalmeo.kuix.core.f.a(error, 72);
                org.kalmeo.kuix.core.f.a().remove(UserRanksScreen.this);
            }
        }
    }
}
