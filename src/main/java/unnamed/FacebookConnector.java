/*
 * Links the player's stored account to a social account through the game server and posts shares
 * there, reporting progress and outcomes through the UiCallback given to init. connectFacebook
 * opens the server's auth page on the device and sets a flag. Once the caller sees
 * isConnectRequested, fetchUser asks the server for the user and copies its enabled flag into the
 * stored account. The upload methods queue a GET to shareOnFacebook.xml through postToFacebook.
 * Every request carries a fresh token object and the user hash as its authorization header, and
 * onResponse, the listener passed with each request, uses the tokens to tell the replies apart.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import org.nordetec.MainMidlet;

public final class FacebookConnector implements ResponseListener {
    /**
     * Set only after the auth page was requested successfully, and cleared when fetchUser starts;
     * isConnectRequested exposes it so the caller knows when to fetch the user.
     */
    private boolean authStarted = false;

    private PlayerState context;
    private UiCallback gameActions;
    private boolean initialized;
    private boolean uploadPending = false;
    /**
     * These hold the tokens of the latest user request and the latest share request. Each new
     * request replaces its token, so a reply to an older request of the same kind matches neither
     * token in onResponse; only its transport error, if any, is shown.
     */
    private Object userRequestToken;
    private Object shareRequestToken;
    /**
     * Serializes onResponse so that two replies are never handled at the same time.
     */
    private Object lock = new Object();
    private static FacebookConnector instance;

    /**
     * Must run before connectFacebook, which throws IllegalStateException otherwise. The fetch and
     * upload methods use context and gameActions without that check, so they depend on init having
     * run as well.
     */
    public final void init(PlayerState context, UiCallback gameActions) {
        this.context = context;
        this.gameActions = gameActions;
        this.initialized = true;

    }

    public final void connectFacebook() throws javax.microedition.io.ConnectionNotFoundException {
        if (!initialized) {
            throw new IllegalStateException(getClass().getName() + " not yet initialized");
        }

        // Requests doFacebookAuth.php under the server root, with the stored account's entity id
        // as user_id. A ConnectionNotFoundException from platformRequest reaches the caller before
        // authStarted is set, so a failed request leaves the flag false.
        MainMidlet.getDefault()
                  .platformRequest(HttpUtil.buildUrl("/") + "doFacebookAuth.php"
                + "?user_id=" + context.loadAccount().getEntityId());
        authStarted = true;
    }

    public final void fetchUser() {
        authStarted = false;
        gameActions.showActivity("ACT_GET_USER");
        uploadPending = true;
        // Sends the client version as mobile_version and the user hash as authorization; the reply
        // is matched in onResponse through userRequestToken.
        QueryParam[] queryParams = { new QueryParam("mobile_version", MainMidlet.CLIENT_VERSION_STR) };
        QueryParam[] headers = { new QueryParam("authorization", context.getUserHash()) };
        userRequestToken = new Object();
        HttpRequest request = HttpRequest.get(HttpUtil.buildUrl("/getUser.xml"),
                                              queryParams, null, headers, false, false, this, userRequestToken);
        TaskQueue.getInstance().enqueue(request);
    }

    public final boolean isConnectRequested() {
        return authStarted;
    }

    /**
     * Created lazily on the first call; every caller then shares this one instance and its init
     * state.
     */
    public static FacebookConnector getInstance() {
        if (instance == null) {
            instance = new FacebookConnector();
        }
        return instance;
    }

    private FacebookConnector() {
    }

    /**
     * The achiIds entry of the previous screen state is cast to String, so any other type there
     * throws ClassCastException.
     */
    public final void uploadAchievements(AchievementScreenState previousState) {
        gameActions.showActivity("ACT_UPL_TO_FB");
        uploadPending = true;
        postToFacebook(new QueryParam[] {
                           new QueryParam("type", "achievement"),
                           new QueryParam("achievement_id", (String) previousState.lookup("achiIds"))
                       });
    }

    public final void uploadAchievementIds(int[] achIds) {
        gameActions.showActivity("ACT_UPL_TO_FB");
        uploadPending = true;
        // The ids go into one achievement_id parameter, joined by BoundNode.join with a comma
        // separator.
        postToFacebook(new QueryParam[] {
                           new QueryParam("type", "achievement"),
                           new QueryParam("achievement_id", BoundNode.join(achIds, ","))
                       });
    }

    public final void uploadGameResult(User opponent, GameMode game) {
        gameActions.showActivity("ACT_UPL_TO_FB");
        uploadPending = true;
        postToFacebook(new QueryParam[] {
                           new QueryParam("type", "gameresult"),
                           new QueryParam("game_id", String.valueOf(game.getId())),
                           new QueryParam("opponent_name", opponent.getNickname())
                       });
    }

    public final void uploadFirstFriend(User friend) {
        gameActions.showActivity("ACT_UPL_TO_FB");
        uploadPending = true;
        postToFacebook(new QueryParam[] {
                           new QueryParam("type", "first_friend"),
                           new QueryParam("opponent_name", friend.getNickname())
                       });
    }

    public final void uploadFriends() {
        gameActions.showActivity("ACT_UPL_TO_FB");
        uploadPending = true;
        // num_friends is the size of the stored account's friends map at the moment of the call.
        postToFacebook(new QueryParam[] {
                           new QueryParam("type", "friends"),
                           new QueryParam("num_friends", String.valueOf(context.loadAccount().getFriendsMap().size()))
                       });
    }

    /**
     * Shared by every upload: the same endpoint and authorization header, a fresh
     * shareRequestToken, and the reply handled by the share branch of onResponse.
     */
    private void postToFacebook(QueryParam[] queryParams) {
        QueryParam[] headers = { new QueryParam("authorization", context.getUserHash()) };
        shareRequestToken = new Object();
        HttpRequest request = HttpRequest.get(HttpUtil.buildUrl("/")
                                              + "shareOnFacebook.xml", queryParams, null, headers,
                                              false, false, this, shareRequestToken);
        TaskQueue.getInstance().enqueue(request);

    }

    public final void onResponse(Object token, HttpResponse response) throws IOException {
        synchronized (lock) {
            String errorId = null;
            try {
                if (uploadPending) {
                    // A transport error takes precedence over the body, and its message becomes
                    // the warning id.
                    Exception e = response.getError();
                    if (e != null) {
                        errorId = e.getMessage();
                    } else if (token.equals(userRequestToken)) {
                        XmlReader reader = new XmlReader();
                        reader.setInput((InputStream) response.getBody(), "UTF-8");
                        // parseResponse yields an error id, or null when the reply carries none;
                        // the user element is read only in the null case.
                        String xmlErrorId = HttpUtil.parseResponse(reader);
                        if (xmlErrorId == null) {
                            reader.nextTag();
                            reader.require(2, null, "user");
                            User account = new User();
                            account.parseFrom(reader);
                            // The stored account stays and takes the parsed user's flag.
                            context.loadAccount().setFacebookEnabled(account.isFacebookEnabled());
                            context.loadAccount().save();
                        }
                        errorId = xmlErrorId;
                        if (errorId == null) {
                            // This check reads the stored account, so it sees the flag just saved.
                            // An enabled account gets FB_CONN_EST; otherwise the FB_NOT_CONN_RT
                            // prompt is shown.
                            if (context.loadAccount().isFacebookEnabled()) {
                                gameActions.hideDialog();
                                gameActions.showMessage("FB_CONN_EST");
                            } else {
                                gameActions.showPrompt("FB_NOT_CONN_RT", true);
                            }
                        }
                    } else if (token.equals(shareRequestToken)) {
                        XmlReader reader = new XmlReader();
                        reader.setInput((InputStream) response.getBody(), "UTF-8");
                        String xmlErrorId = HttpUtil.parseResponse(reader);
                        errorId = xmlErrorId;
                        // A share succeeds when the reply has no error id; a server error id falls
                        // through to the warning below.
                        if (xmlErrorId == null) {
                            gameActions.hideDialog();
                            gameActions.showMessage("DONE_FB_SHARE");
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception while reading or handling the reply is reported as E_UNEXPECTED,
                // through the same warning path as the other errors.
                errorId = "E_UNEXPECTED";
            } finally {
                // The body stream is closed whether or not parsing succeeded. An IOException from
                // close leaves the method before the warning below is shown.
                Object body = response.getBody();
                if (body instanceof InputStream) {
                    ((InputStream) body).close();
                }
            }
            // Transport errors, server error ids and exceptions end up here alike: the dialog is
            // hidden and a warning is shown with the id.
            if (errorId != null) {
                gameActions.hideDialog();
                gameActions.showWarning(errorId);
            }
        }
    }
}
