/*
 * Main menu screen that turns menu events into pushed screens, dialogs, or background HTTP
 * requests, and handles the server replies. A "sync" event starts a chain of three GET requests
 * (user, then heads, then friends), each issued from onResponse only after the previous reply
 * parsed without error, ending in a SaveTask2 thread. The inherited dirty flag marks a request in
 * flight: onResponse drops replies once it is cleared, and each request gets a fresh token object
 * so that a reply can be matched to its step. The last parsed heads and friends lists are kept in
 * fields and exposed through package-level static getters.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import org.nordetec.MainMidlet;
import org.kalmeo.kuix.core.KuixMIDlet;
import org.kalmeo.kuix.core.f;

public final class MainMenuScreen extends SyncedScreen {

    /**
     * Set by the constructor, so it refers to the most recently constructed menu screen.
     */
    public static MainMenuScreen instance;

    private PlayerState session;
    private boolean askEnableSound;
    /**
     * Each request field holds the token passed with the latest request of that kind; onResponse
     * compares the reply's token against these to decide which step it answers.
     */
    private Object statusRequest;
    private Object userRequest;
    private Object headsRequest;
    private Object friendsRequest;
    private Object updateRequest;
    /**
     * Null until a heads reply parses, and reset to null at the start of each heads parse, so a
     * failed parse leaves it null.
     */
    private Vector heads;
    private Vector users;
    /**
     * Written only by parseVersion and read right after it in onResponse to choose which dialog to
     * show.
     */
    private boolean updateAvailable = false;

    public MainMenuScreen(PlayerState session, boolean askEnableSound) {
        this.session = session;
        this.askEnableSound = askEnableSound;
        instance = this;
    }

    /**
     * show, setState and refresh each run the superclass step first and then notify the session,
     * so account-dependent content is re-announced whenever the screen is shown or redrawn.
     */
    public void show() {
        super.show();
        this.session.notifyAccountChanged();
    }

    public void setState(Alignment transition) {
        super.setState(transition);
        this.session.notifyAccountChanged();
    }

    public void refresh() {
        super.refresh();
        this.session.notifyAccountChanged();
    }

    /**
     * Returns false for every event handled here; unknown events, "toogleAccountInfo" (which falls
     * through after toggling), and any Throwable thrown by a branch return true.
     */
    public boolean handleEvent(Object event, Object[] params) {
        try {
        if ("headz".equals(event)) {
            ProgressOverlay.showLoading();
            f.a().push(new HeadsSortHandler(session));
            return false;
        } else if ("onlineArena".equals(event)) {
            ProgressOverlay.showLoading();
            if(MainMidlet.OFFLINE_MODE) {
                f.a().push(new ArenaScreen(this.session));
            } else {
                f.a().push(new OnlineArenaFrame(this.session));
            }
            return false;
        } else if ("askExit".equals(event)) {
            f.a(f.a_14("ASK_EXIT"), 784, "!exit", null);
            return false;
        } else if ("settings".equals(event)) {
            f.a().push(new MenuController(this.session));
            return false;
        } else if ("profile".equals(event)) {
            f.a().push(new ProfileScreen(this.session));
            return false;
        } else if ("community".equals(event)) {
            f.a().push(new CommunityScreen(this.session));
            return false;
        } else if ("shop".equals(event)) {
            ProgressOverlay.showLoading();
            f.a().push(new RedeemScreen(this.session));
            return false;
        } else if ("about".equals(event)) {
            f.a().push(new AboutScreen());
            return false;
        } else if ("resetHelp".equals(event)) {
            HelpManager.getInstance().reset();
            HelpManager.getInstance().show((byte) 0);
            return false;
        } else if ("blocklist".equals(event)) {
            f.a().push(new BlockListScreen(this.session));
            return false;
        } else if ("sync".equals(event)) {
            ProgressOverlay.showActivity(f.a_14("ACT_GET_USER"));

            // Marks a request as in flight before enqueuing; without it onResponse would discard
            // the reply.
            this.dirty = true;
            QueryParam btParam = null;

            String btAddress = this.session.getBtAddress();
            // The Bluetooth parameter is included only for a non-empty address; otherwise that
            // array slot stays null.
            if (btAddress != null && !btAddress.equals("")) {
                btParam = new QueryParam("bt_address", btAddress);
            }

            try {
                new String(MainMidlet.PLATFORM.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }

            QueryParam[] query = {new QueryParam("mobile_platform", MainMidlet.PLATFORM),
                                      new QueryParam("mobile_version", MainMidlet.CLIENT_VERSION_STR),
                                      btParam,
                                      new QueryParam("client_type", String.valueOf(2)),
                                      new QueryParam("current_time", String.valueOf(MainMidlet.currentTimeMillis()))};
            QueryParam[] headers = {new QueryParam("authorization", this.session.getUserHash())};

            // A new token per sync means a reply to an older request no longer matches
            // userRequest.
            this.userRequest = new Object();
            HttpRequest request = HttpRequest.get(HttpUtil.buildUrl("/getUser.xml"), query, null, headers, false, false, this, this.userRequest);
            TaskQueue.getInstance().enqueue(request);

            return false;
        } else if ("checkUpd".equals(event)) {
            ProgressOverlay.showActivity(f.a_14("CHK_NEW_VERSION"));
            this.dirty = true;

            this.updateRequest = new Object();
            HttpRequest request = HttpRequest.get(HttpUtil.buildUrl("/getLatestVersion.xml"), null, null, null, false, false, this, this.updateRequest);
            TaskQueue.getInstance().enqueue(request);

            return false;
        } else if ("doneok".equals(event)) {
            WorkerQueue.INSTANCE.addTask(new ReturnHandler(this));
            
            return false;
        } else if ("cmsb".equals(event)) {
            ProgressOverlay.showActivity(f.a_14("ACT_SAVING"), false);
            (new ProfileSaveThread(this, null, true)).start();
            return false;
        } else if ("cdusb".equals(event)) {
            // pass the configured language bundle on to the update URL

            String preferences = "?";
            String languageBundle = KuixMIDlet.getDefault().getAppProperty("languageBundleName");
            if (languageBundle != null && languageBundle.length() > 0) {
                preferences += "languageBundle=" + languageBundle;
            }
            // A bare "?" means no bundle was configured, so the query part is dropped; with a
            // bundle such as "de" the URL becomes "/getUpdate.xml?languageBundle=de".
            if ("?".equals(preferences)) {
                preferences = "";
            }

            MainMidlet.getDefault().platformRequest(HttpUtil.buildUrl("/getUpdate.xml" + preferences));
            // The application is shut down right after requesting the platform to open the update
            // URL.
            MainMidlet.getDefault().destroyImpl();
            return false;
        } else if ("newpw".equals(event)) {
            String pw = TreeNode2.asTrimmedString(params[0]);

            ProgressOverlay.showActivity(f.a_14("ACT_SAVING"), false);
            (new PasswordUpdater(this, pw)).start();
            return false;
        } else if ("cancel".equals(event)) {
            this.clearState();
            return false;
        } else if ("cso".equals(event)) {
        	// The status is saved locally before any network call, so a later upload failure still
        	// keeps it on the device; any Throwable here is swallowed and the event counts as
        	// handled.
        	try {
        		String status = TreeNode2.asTrimmedString(params[0]);

                User u = this.session.loadAccount();
                u.setStatus(status);
                u.save();

                // When the session asks before connecting, the upload waits for a confirmation
                // that raises "csoa"; otherwise "csoa" is dispatched directly with no parameters.
                if (this.session.isAskConnection()) {
                    f.a(f.a_14("ASK_CSO"), 784, "csoa", null);
                } else {
                    this.handleEvent("csoa", (Object[]) null);
                }
        	} catch (Throwable ignore) {
        		;
        	}
        	return false;
        } else if ("csoa".equals(event)) {
            // Refuses to start a status upload while another request is in flight, so the dirty
            // flag also guards against overlapping requests.
            if(this.dirty) return false;
            // Reads the status back from the stored account rather than from event parameters,
            // which is why "csoa" works with null params.
            String status = this.session.loadAccount().getStatus();

            ProgressOverlay.showActivity(f.a_14("ACT_SUS"));

            this.dirty = true;

            String internalStatus = status;
            try {
                internalStatus = new String(status.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }
            QueryParam[] query = {new QueryParam("status", internalStatus)};
            QueryParam[] headers = {new QueryParam("authorization", this.session.getUserHash())};

            this.statusRequest = new Object();
            HttpRequest request = HttpRequest.get(HttpUtil.buildUrl("/setUserStatus.xml"), query, null, headers, false, true, this, this.statusRequest);
            TaskQueue.getInstance().enqueue(request);

            return false;
        } else if ("toogleAccountInfo".equals(event)) {
            this.session.toggleShowAccount();
        }
        } catch (Throwable t) {
            return true;
        }

        return true;
    }

    /**
     * Loads the menu layout bound to the session, shows it centered, optionally asks about
     * enabling sound (answering raises "cmsb"), then shows help page 0; any failure ends the
     * method silently.
     */
    public void onFinish() {
        try {
            this.content = f.a_8("/main_menu_s.xml", this.session);
            this.setState(Alignment.CENTER);

            if (this.askEnableSound) {
                f.a(f.a_14("ASK_EN_SOUND"), 784, "cmsb", null);
            }

            HelpManager.getInstance().show((byte) 0);
        } catch (Throwable t) {
            return;
        }
    }

    /**
     * Returns the server's error text or null; on success the session account is replaced with the
     * freshly parsed user.
     */
    private String parseUser(HttpResponse response) throws IOException, PositionedException {
        String error = null;

        XmlReader reader = new XmlReader();
        reader.setInput((InputStream) response.getBody(), "UTF-8");

        error = HttpUtil.parseResponse(reader);
        if (error == null) {
            reader.nextTag();
            reader.require(2, null, "user");

            // keep the locally stored values that the server does not send back
            String password = this.session.loadAccount().getPassword();
            User user = new User();
            user.parseFrom(reader);
            user.setTimestamp(this.session.loadAccount().getTimestamp());
            user.setPassword(password);
            this.session.setAccount(user);
        }
        return error;
    }

    /**
     * Reads each "head" element into a CharacterHead and skips other elements; a list that ends up
     * empty is reported as an error even though the XML itself was valid.
     */
    private String parseHeads(HttpResponse response) throws IOException, PositionedException {
        String error = null;

        heads = null;

        XmlReader reader = new XmlReader();
        reader.setInput((InputStream) response.getBody(), "UTF-8");

        error = HttpUtil.parseResponse(reader);
        if (error == null) {
            reader.nextTag();
            reader.require(2, null, "heads");
            reader.nextTag();
            heads = new Vector();

            while (reader.getEventType() != 3) {
                if ("head".equals(reader.getName())) {
                    CharacterHead head = new CharacterHead();
                    head.readFields(reader);
                    // A head whose adjusted condition reads 127 is stored with condition 0
                    // instead.
                    if (head.getConditionAdjusted() == 127) {
                        head.setCondition((byte) 0);
                    }
                    heads.addElement(head);
                } else {
                    reader.skipSubTree();
                }
                reader.nextTag();
            }

            if (heads.isEmpty()) {
                error = f.a_14("E_NO_HEADS");
            }
        }
        return error;
    }

    /**
     * Works like parseHeads, but an empty friends list is accepted and gives an empty Vector
     * rather than an error.
     */
    private String parseUsers(HttpResponse response) throws IOException, PositionedException {
        String error = null;

        users = null;

        XmlReader reader = new XmlReader();
        reader.setInput((InputStream) response.getBody(), "UTF-8");

        error = HttpUtil.parseResponse(reader);
        if (error == null) {
            reader.nextTag();
            reader.require(2, null, "users");
            reader.nextTag();
            users = new Vector();

            while (reader.getEventType() != 3) {
                if ("user".equals(reader.getName())) {
                    User user = new User();
                    user.parseFrom(reader);
                    users.addElement(user);
                } else {
                    reader.skipSubTree();
                }
                reader.nextTag();
            }
        }
        return error;
    }

    private String parseVersion(HttpResponse response) throws IOException, PositionedException {
        String error = null;

        XmlReader reader = new XmlReader();
        reader.setInput((InputStream) response.getBody(), "UTF-8");

        error = HttpUtil.parseResponse(reader);
        if (error == null) {
            reader.nextTag();

            // The version text is split on dots into bytes before comparison, so "1.2.3" becomes
            // the bytes 1, 2, 3.
            String latestStr = reader.nextText();
            byte[] latest = TreeNode2.parseByteArray(latestStr, ".");

            // The comparison against the built-in client version decides whether the update prompt
            // is offered.
            this.updateAvailable = ByteArrayUtil.compareBytes(latest, MainMidlet.CLIENT_VERSION);
        }
        return error;
    }

	/**
	 * Runs under the shared lock so that replies and state changes are applied one at a time;
	 * every path closes the response body, and any error text, including one from an unexpected
	 * exception, clears the state and is shown to the user.
	 */
	public void onResponse(Object token, HttpResponse response) throws IOException {
        synchronized(lock) {
            String error = null;

            try {
                // the state was cleared meanwhile - ignore the response
                if (!this.dirty) {
                    return;
                }

                   Exception e;
                   // A transport error takes precedence, so a failed reply is never parsed
                   // whatever its token.
                   if ((e = response.getError()) != null) {
                       error = e.getMessage();
                } else if (token.equals(this.statusRequest)) {
                    XmlReader reader = new XmlReader();
                    reader.setInput((InputStream) response.getBody(), "UTF-8");

                    error = HttpUtil.parseResponse(reader);
                    if (error == null) {
                        // Only a successful status upload clears the state here; a failure is
                        // cleared by the common error path below.
                        this.clearState();
                    }
                } else if (token.equals(this.userRequest)) {
                    error = parseUser(response);

                    if (error == null) {
                        ProgressOverlay.showActivity(f.a_14("ACT_GET_USER_HEADS"));

                        // Keeps the dirty flag set while the chain moves on to its next request.
                        this.dirty = true;

                        QueryParam[] headers = {new QueryParam("authorization", this.session.getUserHash())};

                        this.headsRequest = new Object();
                        HttpRequest request = HttpRequest.get(HttpUtil.buildUrl("/getUserHeads.xml"), null, null, headers, false, false, this, this.headsRequest);
                        TaskQueue.getInstance().enqueue(request);
                    }
                } else if (token.equals(this.headsRequest)) {
                    error = parseHeads(response);

                    if (error == null) {
                        ProgressOverlay.showActivity(f.a_14("ACT_GET_FRIENDS"));
                        this.dirty = true;

                        QueryParam[] headers = {new QueryParam("authorization", this.session.getUserHash())};

                        this.friendsRequest = new Object();
                        HttpRequest request = HttpRequest.get(HttpUtil.buildUrl("/getFriends.xml"), null, null, headers, false, false, this, this.friendsRequest);
                        TaskQueue.getInstance().enqueue(request);
                    }
                } else if (token.equals(friendsRequest)) {
					error = parseUsers(response);
                    if (error == null) {

                        // Last step of the sync chain: the save runs on its own thread so the
                        // response callback returns promptly.
                        SaveTask2 rh = new SaveTask2(this);
                        Thread t = new Thread(rh);
                        t.start();
                    }
                } else if (token.equals(this.updateRequest)) {
                    error = parseVersion(response);
                    // Cleared before the dialogs, so the version check ends whether or not parsing
                    // succeeded.
                    this.clearState();

                    if (error == null) {
                        if (this.updateAvailable) {
                            f.a(f.a_14("ASK_DL_UPDATE"), 784, "cdusb", null);
                        } else {
                            f.a(f.a_14("NO_UPD_AVAIL"), 66);
                        }
                    }
                }
            } catch (Exception e2) {
                error = f.a_14("E_UNEXPECTED");
            } finally {
                Object body;
                if ((body = response.getBody()) instanceof InputStream) {
                    ((InputStream) body).close();
                }
            }

            if (error != null) {
                this.clearState();
                f.a(error, 72);
            }
		}
	}

    /**
     * Static accessor for the screen's session, readable by other classes in the package.
     */
    static PlayerState getSession(MainMenuScreen screen) {
        return screen.session;
    }

    /**
     * Returns the heads list, which stays null until a heads reply parses successfully and is null
     * again after a failed parse.
     */
    static Vector getHeads(MainMenuScreen screen) {
        return screen.heads;
    }

    /**
     * Returns the friends list, which stays null until a friends reply parses successfully.
     */
    static Vector getUsers(MainMenuScreen screen) {
        return screen.users;
    }
}
