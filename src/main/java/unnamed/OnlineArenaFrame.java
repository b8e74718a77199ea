/*
 * Runs the online lobby screen: onFinish builds the widgets, then either asks whether to connect
 * or dispatches "accConn" straight away, and that event starts run() on a new thread. run()
 * requests the client-to-server time difference over HTTP (answered in onResponse) and opens a
 * socket to the relay server and logs in. Relay packets arrive in handleChunk and UI events arrive
 * in handleEvent, keyed by name; both drive the same challenge state (challengePending,
 * awaitingReply, challenger, the connection's ready and paused flags). Heavier work is queued on
 * WorkerQueue, and the static accessors at the end let those task classes read and change this
 * frame's fields. onPause tears everything down through closeConnection, which sets closed so
 * later packets and connection-end callbacks are ignored.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;

import org.nordetec.MainMidlet;

public final class OnlineArenaFrame extends SyncedScreen implements Runnable, Handler {

    /**
     * Player state that supplies the account, the auth hash and the sound, vibration and prompt
     * settings used throughout.
     */
    private PlayerState context;

    private UserListState dataModel;

    /**
     * Relay connection; null until run() opens it and again after closeConnection.
     */
    private ServerConnection connection;

    /**
     * Given the first chance at every packet in handleChunk; removed from the UI stack and nulled
     * in onPause.
     */
    private ChallengeChatScreen messageHandler;

    /**
     * Volatile because closeConnection writes it and handleChunk and onComplete read it, and these
     * may run on different threads.
     */
    private volatile boolean closed = false;

    /**
     * The connect or Bluetooth prompt shown by onFinish; disposed once "accConn" is handled.
     */
    private PopupBox connectRequest;

    /**
     * The incoming-challenge popup, stored through setChallengeRequest and closed on accept,
     * reject, a challenge end or onPause.
     */
    private PopupBox challengeRequest;

    private PopupBox filterRequest;

    private HeadWidget headPanel;

    private ScrollPane userListWidget;

    /**
     * Container that holds either userListWidget or waitingWidget; refreshUserWidgets and
     * refreshWaitingWidgets swap one for the other.
     */
    private Element contentPanel;

    private Element waitingWidget;

    //
    // Flags and other temporary objects
    //

    private OnlineUser challenger = null;

    /**
     * Flag that is updated from another thread when a challenge has been issued
     * by a player.
     */
    private boolean challengePending = false;

    /**
     * Flag that is updated when a challenge request has been issued.
     */
    private boolean awaitingReply = false;

    /**
     * A fresh object whose identity is passed with the time-difference request, so onResponse can
     * tell that reply apart from the Object.equals identity check.
     */
    private Object timeDiffToken;

    /**
     * Creates the frame for the given player state.
     *
     * @param context Player state object
     */
    public OnlineArenaFrame(PlayerState context) {
        this.context = context;
        // Built here rather than in onFinish so handleChunk always has a handler to consult before
        // onPause clears it.
        this.messageHandler = new ChallengeChatScreen(context);
        closed = false;
    }

    /**
     * Returns to the main menu.
     */
    private void returnToMainMenu() {
        // The BackAction goes through UiUtil.dispatchAction instead of acting directly, so this
        // can be called from the connection thread.
        UiUtil.dispatchAction(new BackAction(this));
    }

    private void closeConnection() {
        // Holds the inherited lock, the same monitor onResponse uses, so a teardown and an HTTP
        // reply do not interleave.
        synchronized (lock) {
            // Set before anything is sent, so any packet or connection-end callback that arrives
            // during the teardown is ignored.
            closed = true;
            if (connection != null) {
                // The order undoes state from the inside out: a running challenge is ended first,
                // then the lobby login, and only then is the socket closed. Because connection is
                // nulled at the end, a second call does nothing.
                if (connection.isReady()) {
                    connection.sendEndChallenge();
                    connection.setReady(false);
                }
                if (connection.isPaused()) {
                    connection.sendLogout();
                    connection.setPaused(false);
                }
                //
                // Finally close the server connection
                //
                connection.close();
                connection = null;
            }
        }
    }

    private void showErrorAndExit(String errorMessage, int type) {
        closeConnection();
        // The "showMM" action makes handleEvent return to the main menu once the user dismisses
        // the message.
        UiUtil.postMessage(errorMessage, 72, "showMM", null);
        ProgressOverlay.hideActivity();
    }

    //
    // Runnable interface
    //

    public final void run() {
        // Marks the frame as waiting for the HTTP reply; onResponse ignores replies while this is
        // false.
        dirty = true;
        // Sends the client clock, already adjusted by MainMidlet, so the server can answer with
        // the offset that remains; onResponse adds that offset to CLIENT_BEHIND_SERVER.
        QueryParam[] params = { new QueryParam("current_time", String.valueOf(MainMidlet.currentTimeMillis()))};
        QueryParam[] headers = { new QueryParam("authorization", context.getUserHash())};
        timeDiffToken = new Object();
        HttpRequest request = HttpRequest.get(HttpUtil.buildUrl("/getTimeDiff.xml"), params, null, headers, false, true, this, timeDiffToken);
        TaskQueue.getInstance().enqueue(request);

        //
        // Open the connection to game server
        //
        int port = GameConfig.instance.getRelayPort();
        String address = GameConfig.instance.getRelayAddress();
        StringBuffer url = new StringBuffer();
        url.append("socket://")
           .append(address)
           .append(":")
           .append(port);
        String errorMessage = null;
        Exception exception = null;
        connection = null;
        try {
            connection = new ServerConnection(Connector.open(url.toString()), this);
        } catch (SecurityException se) {
            exception = se;
            errorMessage = org.kalmeo.kuix.core.f.a("E_SEC", new String[] { "Network" });
        } catch (Exception e) {
            exception = e;
            errorMessage = org.kalmeo.kuix.core.f.a_14("E_CONN_FAIL");
        }
        // A connection object that exists but is not open also falls through to the error branch.
        if (errorMessage == null && connection != null && connection.isOpen()) {
            User user = context.loadAccount();
            ProgressOverlay.showActivity(org.kalmeo.kuix.core.f.a_14("ACT_LOGIN"), true);
            // The login carries the current list filter. The lobby list that comes back is handled
            // as packet type 21, which marks the connection paused.
            connection.sendLogin(user, UserListState.getFilter());
        } else {
            DebugLog.logError(exception);
            closeConnection();
            if (errorMessage == null) {
                // Reached when the constructor succeeded but the connection is not open, so no
                // message was set in the catch blocks.
                errorMessage = org.kalmeo.kuix.core.f.a_14("E_CONN_FAIL");
            }
            UiUtil.postMessage(errorMessage, 72, "showMM", null);
            ProgressOverlay.hideActivity();
        }
    }

    private void removeUser(OnlineUser user) {
        // The user is handed to a ChallengeTask on the worker queue rather than handled inline;
        // callers include the reject and user-unavailable packet paths.
        ChallengeTask task = new ChallengeTask(this, user);
        WorkerQueue.INSTANCE.addTask(task);
    }

    private void showChallengeDialog() {
        UiUtil.dispatchAction(new RefreshAction(this));
    }

    //
    // Handler interface
    //

    public final boolean handleEvent(Object event, Object[] eventParams) {
        try {
            if ("accConn".equals(event)) {
                //
                // Connect in a new thread so the UI is not blocked
                //
                ProgressOverlay.showActivity(org.kalmeo.kuix.core.f.a_14("ACT_CONNECTING"), true);
                // run() opens a blocking socket and sends the login, so it gets its own thread;
                // the popups below are disposed straight away on this thread.
                new Thread(this).start();
                if (connectRequest != null) {
                    connectRequest.dispose();
                    connectRequest = null;
                }
                if (filterRequest != null) {
                    filterRequest.dispose();
                    filterRequest = null;
                }
            } else if ("update".equals(event)) {
                // A refresh is only sent while logged into the lobby, which the paused flag marks.
                if (connection != null && connection.isPaused()) {
                    fetchData();
                }
            } else if ("bluetooth".equals(event)) {
                //
                // Replace this frame with the arena screen
                //
                org.kalmeo.kuix.core.f.a().remove(this);
                org.kalmeo.kuix.core.f.a().push(new ArenaScreen(context));
            } else if ("exitArena".equals(event)) {
                returnToMainMenu();
            } else if ("showMM".equals(event)) {
                returnToMainMenu();
            } else if ("focus".equals(event)) {
                // The listener moves from the previously shown user to the newly focused one so
                // headPanel tracks only one user; headPanel is added to the "hc" container only
                // the first time.
                if (eventParams != null && eventParams[0] != null) {
                    OnlineUser focusedUser = (OnlineUser) eventParams[0];
                    OnlineUser current = (OnlineUser) headPanel.getComponent();
                    if (current != null) {
                        current.removeListener(headPanel);
                    }
                    focusedUser.addListener(headPanel);
                    if (!headPanel.isAttached()) {
                        content.findComponent("hc").addChild(headPanel);
                    }
                }
            } else if ("select".equals(event)) {
                //
                // Key selection is used only on non-touch devices
                //
                if (!GlobalFlag.hasPointerEvents()) {
                    if (eventParams != null && eventParams[0] != null) {
                        OnlineUser challengee = (OnlineUser) eventParams[0];
                        challengeUser(challengee);
                    }
                }
            } else if ("selectTouch".equals(event)) {
                if (eventParams != null && eventParams[0] != null) {
                    OnlineUser challengee = (OnlineUser) eventParams[0];
                    challengeUser(challengee);
                }
            } else if ("chlAcc".equals(event)) {
                //
                // Message called from PopupBox when the user accepts incoming
                // challenge request
                //
                synchronized (this) {
                    challengePending = false;
                    // Ready must be set before flag 1 is sent. closeConnection and "exitChl" rely
                    // on isReady to send the matching sendEndChallenge.
                    connection.setReady(true);
                    connection.sendChallengeAnswer((byte) 1);
                    // close dialog
                    if (challengeRequest != null) {
                        challengeRequest.dispose();
                        challengeRequest = null;
                    }
                    if (filterRequest != null) {
                        filterRequest.dispose();
                        filterRequest = null;
                    }
                    // Switches to the challenge UI through a RefreshAction dispatched on the UI.
                    showChallengeDialog();
                }
            } else if ("chlRej".equals(event)) {
                //
                // Message called from PopupBox when the user rejects incoming
                // challenge request
                //
                synchronized (this) {
                    challengePending = false;
                    // Answer 2 declines; challenger is cleared because no challenge follows.
                    connection.sendChallengeAnswer((byte) 2);
                    challenger = null;
                    // close dialog
                    UiUtil.closePopup(challengeRequest);
                    challengeRequest = null;
                }
            } else if ("filter".equals(event)) {
                // The popup is bound to dataModel, and the user's pick comes back as
                // "filterChosen" with the filter as a string.
                filterRequest = org.kalmeo.kuix.core.f.a("/filter_pp.xml", dataModel);
            } else if ("filterChosen".equals(event)) {
                // A non-numeric value makes Byte.parseByte throw, which the catch below logs.
                // Nothing is sent when the filter is unchanged: with filter 0 and a pick of "0",
                // no request goes out.
                byte filter = Byte.parseByte((String) eventParams[0]);
                if (filter != UserListState.getFilter()) {
                    UserListState.setFilter(filter);
                    fetchData();
                }
            } else if ("exitChl".equals(event)) {
                // The server is told only when a challenge is running; the end message and the
                // local reset happen either way.
                if (connection != null && connection.isReady()) {
                    connection.sendEndChallenge();
                    ProgressOverlay.showActivity(org.kalmeo.kuix.core.f.a_14("ACT_FETCH_DATA"), true);
                    connection.sendBackToLobby(context.loadAccount(), UserListState.getFilter());
                }
                String message = org.kalmeo.kuix.core.f.a_14("CHL_END");
                org.kalmeo.kuix.core.f.a(message, 66);
                showChallengeEnd();
            } else if ("cancel".equals(event)) {
                //
                // Cancel requests that might have not been finished
                //
                synchronized (this) {
                    // Undoes only an outgoing challenge still waiting for its type 25 reply;
                    // clearing awaitingReply makes any late reply be ignored.
                    if (awaitingReply) {
                        awaitingReply = false;
                        if (connection != null) {
                            connection.sendEndChallenge();
                            connection.sendBackToLobby(context.loadAccount(), UserListState.getFilter());
                            connection.setReady(false);
                        }
                    }
                    ProgressOverlay.hideActivity();
                }
            }
        } catch (Throwable t) {
            String error = new StringBuffer().append("OnlineArenaFrame.onMessage(").append(event).append(")").toString();
            DebugLog.logError(t);
        }
        return false;
    }

    public final void onComplete() {
        // closed is false only when the frame did not close the link itself, so an unexpected end
        // is reported as a lost connection and the screen exits.
        if (!closed) {
            closeConnection();
            showErrorAndExit(org.kalmeo.kuix.core.f.a_14("E_CONN_LOST"), 8);
        }
    }

    //
    // State management
    //

    public final void onFinish() {
        //
        // Start the music
        //
        if (context.isSfxOn()) {
            // Music plays only when sound effects are on; onPause stops it under the same check.
            MidiPlayer.getInstance().open(context.getSoundVolume());
        }

        dataModel = new UserListState();

        headPanel = (HeadWidget) org.kalmeo.kuix.core.f.a_9("/head_w.xml", null);
        if (GlobalFlag.hasPointerEvents()) {
            // Touch devices challenge through headPanel, so it is made focusable and enabled and
            // its action passes its data provider to "selectTouch".
            headPanel.setAction("selectTouch(this.dataprovider)");
            headPanel.setFocusable(true);
            headPanel.setEnabled(true);
        }

        content = org.kalmeo.kuix.core.f.a_8("/online_arena_s.xml", dataModel);
        content.cleanupWhenRemoved = false;
        contentPanel = content.findComponent("content");

        userListWidget = (ScrollPane) org.kalmeo.kuix.core.f.a_9("/online_users_w.xml", dataModel);
        waitingWidget = org.kalmeo.kuix.core.f.a_9("/online_waiting_w.xml", null);

        // When the player has asked to be prompted, the popup offers "accConn" or "bluetooth";
        // otherwise "accConn" is dispatched at once and the connection starts without a prompt.
        if (context.isAskConnection()) {
            connectRequest = org.kalmeo.kuix.core.f.a(org.kalmeo.kuix.core.f.a_14("ASK_CONN_RELAY"), 784, "accConn", "bluetooth");
        } else {
            org.kalmeo.kuix.core.f.a().dispatch("accConn", null);
        }

        setState(Alignment.CENTER);
        ProgressOverlay.hideLoading();
        HelpManager.getInstance().show((byte) 4);
    }

    public final void onPause() {
        // Teardown runs in reverse of setup: the handler is unregistered, the connection closed,
        // the popups and overlays hidden, then the widgets released before the superclass pause.
        org.kalmeo.kuix.core.f.a().remove(messageHandler);
        messageHandler = null;

        closeConnection();
        UiUtil.closePopup(challengeRequest);
        UiUtil.closePopup(connectRequest);
        UiUtil.closePopup(filterRequest);

        ProgressOverlay.hideActivity();
        ProgressOverlay.hideLoading();

        dataModel = null;

        if (headPanel != null) {
            headPanel.cancelRefreshTask();
        }
        headPanel = null;

        contentPanel = null;
        waitingWidget = null;
        // userListWidget may be null if the frame paused before onFinish created it.
        if (userListWidget != null) {
            // Dispose comes before cleanUp.
            userListWidget.dispose();
            userListWidget.cleanUp();
            userListWidget = null;
        }

        super.onPause();

        if (context.isSfxOn()) {
            MidiPlayer.getInstance().stop(true);
        }
    }

    /**
     *
     * @param packet the received packet
     * @param type the packet type
     * @param length - the length of packet (may be less than packet.length)
     * @return true if the packet was handled
     */
    public final boolean handleChunk(byte[] packet, byte type, int length) {
        // Received bytes are counted even for packets ignored after close.
        TrafficCounter.getInstance().addReceivedBytes(length);

        //
        // Ignore packets once the connection has been closed
        //
        if (closed) {
            // Returning true marks the packet as consumed, so nothing else handles traffic for a
            // closed frame.
            return true;
        }

        //
        // Let the challenge handler process its packets first
        //
        if (messageHandler.handleChunk(packet, type, length)) {
            return true;
        }


        // Type numbers: 21 and 23 user lists, 24 incoming challenge, 25 challenge reply, 31
        // challenge ended, 33 error, 34 timestamp request, 38 user list while not in a challenge;
        // 32 and 35 are consumed without action.
        switch (type) {
            case 21:
                // The paused flag marks that the login succeeded and the lobby list arrived;
                // "update" and closeConnection's logout depend on it.
                connection.setPaused(true);
                handleUserPacket(packet);
                ProgressOverlay.hideActivity();
                return true;

            case 23:
                handleUserPacket(packet);
                ProgressOverlay.hideActivity();
                return true;

            case 24: {
                synchronized (this) {
                    // Marked pending before the popup is queued, so a type 31 that arrives first
                    // can close the popup and clear the flag.
                    challengePending = true;
                    UiUtil.playFeedback(context.isSfxOn(), context.isVibrationOn(), false);

                    //
                    // Challenger user information received
                    //
                    challenger = new OnlineUser();
                    // The challenger record starts at offset 0 and is read without the trailing
                    // action and state bytes.
                    readUser(challenger, packet, 0, true, false);

                    String question = org.kalmeo.kuix.core.f.a("ASK_ACC_CHL", new String[] { challenger.getNickname() });
                    AccountCallback task = new AccountCallback(this, question);
                    WorkerQueue.INSTANCE.addTask(task);
                }
                return true;
            }
            case 25: {
                synchronized (this) {
                    // Replies are honored only while a challenge of ours is outstanding, so a
                    // reply after "cancel" is dropped.
                    if (awaitingReply) {
                        awaitingReply = false;
                        int offset = 0;
                        // The answer byte follows an int-sized field at the start of the packet. 1
                        // means accepted, which enters the challenge; 2 means rejected, which
                        // drops the challenger; any other value is ignored.
                        int challengeReply = packet[offset + ByteUtil.intSize];
                        if (challengeReply == 1) {
                            if (connection != null) {
                                connection.setReady(true);
                                showChallengeDialog();
                            }
                        } else if (challengeReply == 2) {
                            removeUser(challenger);
                            String message = org.kalmeo.kuix.core.f.a_14("CHL_REJ");
                            UiUtil.postMessage(message, 68);
                        }
                    }
                }
                ProgressOverlay.hideActivity();
                return true;
            }
            case 31: {
                String message = org.kalmeo.kuix.core.f.a_14("CHL_END");
                org.kalmeo.kuix.core.f.a(message, 66);
                synchronized (this) {
                    // A challenge that ends before the user has answered the popup also closes
                    // that popup.
                    if (challengePending) {
                        challengePending = false;
                        UiUtil.closePopup(challengeRequest);
                        challengeRequest = null;
                    }
                    if (messageHandler != null) {
                        messageHandler.sendCancel();
                    }
                    showChallengeEnd();

                    // After the end the client re-enters the lobby with the current filter.
                    connection.sendBackToLobby(context.loadAccount(), UserListState.getFilter());
                }
                return true;
            }
            case 32: {
                return true;
            }
            case 33: {
                // Layout: byte 0 is an unsigned version, a string is read from offset 1, and the
                // last byte within length is the status code.
                int version = ByteUtil.toUnsigned(packet[0]);
                StringBuffer errorMessage = new StringBuffer();
                ByteUtil.readString(packet, 1, 2, errorMessage);
                String externalErrorMessage = errorMessage.toString();
                // Take from last byte of packet (length known)
                byte status = packet[length - 1];

                // These locals are final with constant values, so they can serve as case labels
                // below.
                final int close = 0;
                final int notify = 1;
                final int ok = 4;
                // Statuses not listed, and 15 and 19, keep the default close action, so they end
                // the session; unlisted statuses also leave message null.
                int action = close;

                String message = null;
                switch (status) {
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 8:
                    case 9:
                    case 17:
                        message = org.kalmeo.kuix.core.f.a_14("E_R_SERVICE");
                        action = close;
                        break;
                    case 6:
                    case 7:
                    case 16:
                        //
                        // One of users in the challenge is not available
                        // anymore
                        //
                        if (version == 24 && challenger != null) {
                            removeUser(challenger);
                        }
                        message = org.kalmeo.kuix.core.f.a_14("E_R_USER_UNAVAILABLE");
                        action = notify;
                        break;
                    case 10:
                    case 13:
                    case 14:
                    case 18:
                    case 20:
                    case 22:
                    case 23:
                        //
                        // Client-side errors
                        //
                        message = org.kalmeo.kuix.core.f.a_14("E_R_CLIENT");
                        action = close;
                        break;
                    case 11:
                        //
                        // Challenge could not have been initialized
                        //
                        message = org.kalmeo.kuix.core.f.a_14("E_R_CHALLENGE");
                        action = notify;
                        break;
                    case 12:
                        //
                        // Error text sent by the server
                        //
                        message = externalErrorMessage;
                        action = ok;
                        break;
                    case 15:
                        //
                        // Unauthorized
                        //
                        message = org.kalmeo.kuix.core.f.a_14("E_R_UNAUTHORIZED");
                        break;
                    case 19:
                        //
                        // Server full
                        //
                        message = org.kalmeo.kuix.core.f.a_14("E_R_SERVER_FULL");
                        break;
                    case 21:
                        if (messageHandler != null) {
                            messageHandler.clearWaiting();
                        }
                        message = org.kalmeo.kuix.core.f.a_14("E_R_GAME");
                        action = ok;
                        break;
                    case 24:
                        //
                        // Timestamp error
                        //
                        action = close;
                        message = org.kalmeo.kuix.core.f.a_14("E_R_TIMESTAMP");
                        break;
                }
                // close and notify both clear the pending flags and leave a running challenge.
                // notify then returns to the lobby and shows the message, while close shows it and
                // exits to the main menu; ok only shows the message.
                switch (action) {
                    case close:
                    case notify:
                        synchronized (this) {
                            challengePending = false;
                            awaitingReply = false;
                        }
                        if (connection.isReady()) {
                            showChallengeEnd();
                            if (action == notify) {
                                connection.sendBackToLobby(context.loadAccount(), UserListState.getFilter());
                            }
                        }
                        if (action == notify) {
                            UiUtil.postMessage(message, 66);
                        }
                        if (action == close) {
                            showErrorAndExit(message, 8);
                        }
                        break;
                    case ok:
                        UiUtil.postMessage(message, 66);
                        break;
                }
                ProgressOverlay.hideActivity();
                ProgressOverlay.hideLoading();
                return true;
            }
            case 34: {
                // The server asks for a timestamp and the reply goes back on the same connection.
                connection.sendTimestamp();
                return true;
            }
            case 35: {
                return true;
            }
            case 38: {
                synchronized (this) {
                    // User lists that arrive during a challenge are dropped, so the list is not
                    // rebuilt behind the challenge UI.
                    if (!connection.isReady()) {
                        UserListCallback userListTask = new UserListCallback(this, packet);
                        WorkerQueue.INSTANCE.addTask(userListTask);
                    }
                }
                return true;
            }
        }

        //
        // Packet type not handled here
        //
        return false;
    }

    /**
     * Sends the current filter to the relay server.
     */
    private void fetchData() {
        // Shows a busy overlay while the filtered list is requested; hideActivity follows when a
        // list packet is handled.
        ProgressOverlay.showActivity(org.kalmeo.kuix.core.f.a_14("ACT_FETCH_DATA"), true);
        connection.sendFilter(UserListState.getFilter());
    }

    /**
     * A method that sends message to the relay server indicating the user had
     * selected someone to challenge.
     *
     * @param challengee user to challenge
     */
    private void challengeUser(OnlineUser challengee) {
        synchronized (this) {
            // The flags are set before sending, so a fast type 25 reply is not dropped. challenger
            // holds the challengee so a rejection can remove that user.
            awaitingReply = true;
            this.challenger = challengee;
            String text = org.kalmeo.kuix.core.f.a("ACT_CHL_USR", new String[] { challengee.getNickname() });
            ProgressOverlay.showActivity(text, true);
            connection.sendChallenge(challengee.getEntityId());
        }
    }

    /**
     * Reads user list from received packet.
     *
     * @param packet the received packet
     */
    private void handleUserPacket(byte[] packet) {
        // Byte 0 is the user count, read unsigned (0 to 255); the entries start after a type-sized
        // header, and decoding is left to UserListLoader on the worker queue.
        int userCount = ByteUtil.toUnsigned(packet[0]);
        byte offset = ByteUtil.typeSize;

        UserListLoader worker = new UserListLoader(this, offset, userCount, packet);
        WorkerQueue.INSTANCE.addTask(worker);
    }

    /**
     * Finds user by ID.
     */
    private OnlineUser findUser(OnlineUser me) {
        try {
            // Users match by entity id, not by reference. Any failure, such as a null dataModel
            // after onPause, is swallowed and the method returns null, as it does when no user
            // matches.
            FilteredIterator it = dataModel.resolveValue("userList", false);
            while (it.hasNext()) {
                OnlineUser target = (OnlineUser) it.next();
                if (me.getEntityId() == target.getEntityId()) {
                    return target;
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Reads user from packet.
     */
    private static int readUser(OnlineUser user, byte[] packet, int offset, boolean limitAttrib, boolean limitChallenge) {
        // After the user's own fields come 3 marker bytes, a count byte n, n game id bytes, 2
        // locale bytes, and with limitChallenge the action and state bytes. If readFrom ends at 10
        // and n is 2, the ids are at 14 and 15, the locale at 16 and 17, and 18 is returned, or 20
        // with limitChallenge.
        offset = user.readFrom(packet, offset, limitAttrib);
        user.setMarkers(packet[offset++], packet[offset++], packet[offset++]);
        byte relayGameIdsLength = packet[offset++];
        // A count of zero or less (the byte is signed) leaves the ids unset and reads no id bytes.
        if (relayGameIdsLength > 0) {
            byte[] relayGameIds = new byte[relayGameIdsLength];
            for (int i = 0; i < relayGameIdsLength; i++) {
                relayGameIds[i] = packet[offset++];
            }
            user.setRelayGameIds(relayGameIds);
        }
        char[] localeChars = { (char) packet[offset++], (char) packet[offset++] };
        user.setLocale(String.valueOf(localeChars));
        if (limitChallenge) {
            user.setAction(packet[offset++]);
            user.setState(packet[offset++]);
        }
        return offset;
    }

    /**
     * Leaves the challenge state and dispatches the close callback.
     */
    private void showChallengeEnd() {
        // Clearing ready lets type 38 user lists through again and stops closeConnection from
        // sending a second end-challenge.
        connection.setReady(false);
        UiUtil.dispatchAction(new CloseCallback(this));
    }

    //
    // Data updates
    //

    /**
     * Response to HTTP request.
     *
     * @param responseParam parameter which was specified when sending request
     * @param response response
     * @throws IOException
     */
    public final void onResponse(Object responseParam, HttpResponse response) throws IOException {
        // Runs under the same lock as closeConnection. A request error, a server error string or
        // any parse failure leaves a message, which resets the state and is shown to the user.
        synchronized (lock) {
            String message = null;
            try {
                if (!dirty) {
                    return;
                }
                Exception exception = response.getError();
                if (exception != null) {
                    message = exception.getMessage();
                } else if (responseParam.equals(timeDiffToken)) {
                    XmlReader reader = new XmlReader();
                    reader.setInput((InputStream) response.getBody(), "UTF-8");

                    String responseError = HttpUtil.parseResponse(reader);
                    if (responseError == null) {
                        //
                        // Success: store the time difference to the server
                        //
                        reader.nextTag();
                        // A non-numeric body throws and is reported as E_UNEXPECTED. The time sent
                        // was already corrected, so the answer is what is still missing.
                        MainMidlet.CLIENT_BEHIND_SERVER += Long.parseLong(reader.nextText());
                    }
                    message = responseError;
                }
            } catch (Throwable e) {
                message = org.kalmeo.kuix.core.f.a_14("E_UNEXPECTED");
            } finally {
                // The body stream is closed on every path, including the early return when the
                // frame is no longer waiting.
                Object body = response.getBody();
                if (body instanceof InputStream) {
                    ((InputStream) body).close();
                }
            }
            if (message != null) {
                clearState();
                org.kalmeo.kuix.core.f.a(message, 72);
            }
        }
    }

    public final void onResume() {
        UiUtil.switchToMainScreenIfLandscape();
    }

    //
    // Accessors for internal classes
    //

    static UserListState getDataModel(OnlineArenaFrame frame) {
        return frame.dataModel;
    }

    static void refreshUserList(OnlineArenaFrame frame) {
        if (frame.headPanel != null) {
            frame.headPanel.dispose();
        }
        if (frame.dataModel != null) {
            // Clearing the "userList" property and notifying "userCount" makes widgets bound to
            // dataModel redraw.
            frame.dataModel.clearProperty("userList");
            frame.dataModel.notifyChanged("userCount");
        }
    }

    static void refreshUserWidgets(OnlineArenaFrame frame) {
        // Swaps the user list for the waiting widget; contentPanel is null after onPause, so
        // nothing is added then.
        if (frame.userListWidget.isAttached()) {
            frame.userListWidget.dispose();
        }
        if (!frame.waitingWidget.isAttached() && frame.contentPanel != null) {
            frame.contentPanel.addChild(frame.waitingWidget);
        }
    }

    static ServerConnection getConnection(OnlineArenaFrame frame) {
        return frame.connection;
    }

    static OnlineUser getChallenger(OnlineArenaFrame frame) {
        return frame.challenger;
    }

    static ChallengeChatScreen getMessageHandler(OnlineArenaFrame frame) {
        return frame.messageHandler;
    }

    /**
     * The reverse swap, putting the user list back in place of the waiting widget.
     */
    static void refreshWaitingWidgets(OnlineArenaFrame frame) {
        if (frame.waitingWidget.isAttached()) {
            frame.waitingWidget.dispose();
        }
        if (!frame.userListWidget.isAttached() && frame.contentPanel != null) {
            frame.contentPanel.addChild(frame.userListWidget);
        }
    }

    static int readUserFrom(OnlineArenaFrame frame, OnlineUser user, byte[] packet, int offset, boolean limitAttrib, boolean limitChallenge) {
        return OnlineArenaFrame.readUser(user, packet, offset, limitAttrib, limitChallenge);
    }

    static PlayerState getContext(OnlineArenaFrame frame) {
        return frame.context;
    }

    /**
     * Only the first active filter applies, and with none active every user passes. The
     * similar-stats filter accepts totals within 3 either way, bounds included: with your total at
     * 20, 17 to 23 pass.
     */
    static boolean isCompatible(OnlineArenaFrame frame, OnlineUser user) {
        if (frame.dataModel.isFriendsFilter()) {
            User player = frame.context.loadAccount();
            return player.getFriendsMap().containsId(user.getEntityId());
        }
        if (frame.dataModel.isRedConditionFilter()) {
            CharacterHead character = user.getActiveHead();
            return character.getConditionTier() == 3;
        }
        //
        // Filter by total attribute sum
        //
        if (frame.dataModel.isSimilarStatsFilter()) {
            User player = frame.context.loadAccount();
            CharacterHead me = player.getActiveHead();
            int lowerAttribute = me.getStatTotal() - 3;
            int upperAttribute = me.getStatTotal() + 3;

            CharacterHead mob = user.getActiveHead();
            int currentAttributeTotal = mob.getStatTotal();

            return (currentAttributeTotal >= lowerAttribute) && (currentAttributeTotal <= upperAttribute);
        }
        return true;
    }

    static OnlineUser findUserIn(OnlineArenaFrame frame, OnlineUser user) {
        return frame.findUser(user);
    }

    static void removeUserFrom(OnlineArenaFrame frame, OnlineUser user) {
        frame.removeUser(user);
    }

    /**
     * Returns its argument, so a caller can store and use the popup in one expression.
     */
    static PopupBox setChallengeRequest(OnlineArenaFrame frame, PopupBox challengeRequest) {
        frame.challengeRequest = challengeRequest;
        return challengeRequest;
    }

}
