/*
 * Runs a challenge session with one opponent over a PacketConnection: text chat, game proposals
 * and answers, friendship requests and answers, and the hand-off to a game screen. startChallenge
 * must come first, since it sets the link and opponent and builds the chatPanel that onFinish
 * binds the layout to; onFinish then looks up the widgets that handleEvent focuses. Local choices
 * arrive in handleEvent as string keys and peer packets arrive in handleChunk by type byte; both
 * paths share awaitingReply and requestSent under actionLock. RefreshAction2 is queued only once
 * startGame has set gameReady and packet type 10 has set peerReady, both under readyLock; packet
 * types 7 and 8 then go to currentGame.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

import org.nordetec.MainMidlet;
import org.kalmeo.kuix.core.KuixMIDlet;

public final class ChallengeScreen extends AbstractScreen implements Handler {
    private final PlayerState context;
    private User opponent;
    private PacketConnection link;
    private GameScreen currentGame;
    private ChatPanel chatPanel;
    private MessageBox pendingMsgText;
    private ButtonWidget sendMsgButton;
    private ButtonWidget startGameButton;

    /**
     * True while a game invite or friendship request from the opponent waits for a local accept or
     * reject; set by processRemoteInvite's accept path and by packet type 5, cleared by accSG,
     * rejSG, accRF and rejRF.
     */
    private boolean awaitingReply;
    /**
     * True from sending our own game proposal (yesSG) or friend request (reqFS) until the reply
     * arrives as packet type 4 or 6, or until a crossing request from the initiator makes this
     * side drop it.
     */
    private boolean requestSent;

    /**
     * popup holds the opponent popup built in onFinish; challengePopup is stored through
     * setChallengePopup and closed by closeDialogs.
     */
    private PopupBox popup;
    private PopupBox challengePopup;

    /**
     * requestDialog is the confirmation pushed by askSG for our own proposal; incomingDialog is
     * stored through setIncomingDialog; closeDialogs removes and nulls both.
     */
    private Hashing requestDialog;
    private Hashing incomingDialog;
    /**
     * selectedGame is set by gameSel and used when we challenge; receivedGame comes from an invite
     * and is used when we accept.
     */
    private GameMode selectedGame;
    private GameMode receivedGame;

    /**
     * gameReady marks the local game screen as built, peerReady the peer's ready packet;
     * maybeLaunch reads and resets them together.
     */
    private boolean gameReady;
    private boolean peerReady;

    /**
     * requestTime is the local clock stamped at each proposal or answer we send; remoteTimestamp
     * is the long read from packets 3 and 4; startGame passes both to the game screen.
     */
    private long requestTime;
    private long remoteTimestamp;
    /**
     * Breaks ties when both sides send a request at once: the initiator ignores the peer's request
     * and keeps waiting on its own.
     */
    private boolean initiator;
    private final Object actionLock = new Object();
    private final Object readyLock = new Object();
    private final FrameHandler screenManager = org.kalmeo.kuix.core.f.a();

    public ChallengeScreen(PlayerState context) {
        this.awaitingReply = false;
        this.requestSent = false;
        this.gameReady = false;
        this.peerReady = false;
        this.context = context;
    }

    /**
     * Builds the "gtList" entries on chatPanel from the local account's game ids. When the
     * opponent reports no ids (null or empty), every own id is added as is; otherwise each own id
     * found among the opponent's is added as is and the rest are added flagged. Example: own {1,
     * 101}, opponent {1}: code 1 is added directly, while 101 goes through the unshared branch
     * below.
     */
    public final void startChallenge(PacketConnection link, User opponent, boolean initiator) {
        this.link = link;
        this.opponent = opponent;
        this.initiator = initiator;
        this.chatPanel = new ChatPanel(this.context, opponent);
        byte[] ownGames = this.context.loadAccount().getGameIds();
        byte[] opponentGames;
        if ((opponentGames = opponent.getGameIds()) != null && opponentGames.length != 0) {
            for (int i = 0; i < ownGames.length; ++i) {
                boolean shared = false;

                for (int j = 0; j < opponentGames.length; ++j) {
                    if (ownGames[i] == opponentGames[j]) {
                        GameMode mode = GameMode.fromCode(ownGames[i]);
                        this.chatPanel.addProperty("gtList", mode);
                        shared = true;
                        break;
                    }
                }

                // Games the opponent does not share are still listed, flagged as not shown
                if (!shared) {
                    GameMode mode;
                    // A positive id is looked up by its negated code and marked available; an id
                    // of zero or below is looked up as is and marked unavailable. Example:
                    // unshared id 101 becomes GameMode.fromCode(-101) with setAvailable(true) and
                    // setShown(false).
                    if (ownGames[i] > 0) {
                        (mode = GameMode.fromCode((byte) (-ownGames[i]))).setAvailable(true);
                        mode.setShown(false);
                        this.chatPanel.addProperty("gtList", mode);
                    } else {
                        (mode = GameMode.fromCode(ownGames[i])).setAvailable(false);
                        mode.setShown(false);
                        this.chatPanel.addProperty("gtList", mode);
                    }
                }
            }
        } else {
            for (int i = 0; i < ownGames.length; ++i) {
                this.chatPanel.addProperty("gtList", GameMode.fromCode(ownGames[i]));
            }
        }

    }

    /**
     * Queues a LoadingCommand, builds the game screen for the chosen mode, then marks the local
     * side ready, tries to launch and sends the ready packet. The challenger plays selectedGame
     * and the accepting side plays receivedGame; each screen gets the same link, account,
     * opponent, both timestamps, the role flag, byte 1 and this screen.
     */
    private void startGame(boolean asChallenger) {
        LoadingCommand loading = new LoadingCommand(this);
        WorkerQueue.INSTANCE.addTask(loading);

        try {
            GameMode mode;
            // Only ids 1, 101, 102, 103, 105, 106 and 108 build a screen; any other id leaves
            // currentGame as it was.
            switch ((mode = asChallenger ? this.selectedGame : this.receivedGame).getId()) {
                case 1:
                    this.currentGame = new TableScreen(this.context, this.link, this.context.loadAccount(), this.opponent, this.requestTime, this.remoteTimestamp, asChallenger, (byte) 1, this);
                    break;
                case 101:
                    this.currentGame = new BoardScreen(this.context, this.link, this.context.loadAccount(), this.opponent, this.requestTime, this.remoteTimestamp, asChallenger, (byte) 1, this);
                    break;
                case 102:
                    this.currentGame = new MemoryGame(this.context, this.link, this.context.loadAccount(), this.opponent, this.requestTime, this.remoteTimestamp, asChallenger, (byte) 1, this);
                    break;
                case 103:
                    this.currentGame = new CrateGame(this.context, this.link, this.context.loadAccount(), this.opponent, this.requestTime, this.remoteTimestamp, asChallenger, (byte) 1, this);
                    break;
                case 105:
                    this.currentGame = new DuelScreen(this.context, this.link, this.context.loadAccount(), this.opponent, this.requestTime, this.remoteTimestamp, asChallenger, (byte) 1, this);
                    break;
                case 106:
                    this.currentGame = new BoardScreen2(this.context, this.link, this.context.loadAccount(), this.opponent, this.requestTime, this.remoteTimestamp, asChallenger, (byte) 1, this);
                    break;
                case 108:
                    this.currentGame = new DiscDuelScreen(this.context, this.link, this.context.loadAccount(), this.opponent, this.requestTime, this.remoteTimestamp, asChallenger, (byte) 1, this);
            }

            // Set under readyLock, the lock that packet type 10 and maybeLaunch also take, so the
            // pair of flags is seen consistently.
            synchronized (this.readyLock) {
                this.gameReady = true;
            }

            // If the peer's ready packet has already come, this call queues the launch; otherwise
            // the later type 10 packet does. sendReady follows, so the peer is told we are ready
            // only after our screen exists.
            this.maybeLaunch();
            this.link.sendReady();
        } catch (Throwable e) {
            KuixMIDlet.getDefault().fatal(e.getMessage());
        }

    }

    // Launches only once both the local game and the peer are ready
    private void maybeLaunch() {
        // Both flags are cleared inside the same lock before RefreshAction2 is queued, so one pair
        // of ready signals queues it once. Example: type 10 arrives first and sets only peerReady,
        // so nothing happens; startGame then sets gameReady and its call queues the refresh.
        synchronized (this.readyLock) {
            if (this.gameReady && this.peerReady) {
                this.gameReady = false;
                this.peerReady = false;
                RefreshAction2 refresh = new RefreshAction2(this);
                WorkerQueue.INSTANCE.addTask(refresh);
            }

        }
    }

    /**
     * Handles a UI action named by its string key and returns false for each known key, true for
     * any other. askSG, yesSG and reqFS act only when neither awaitingReply nor requestSent is
     * set, so no new request starts while one is open; accSG, rejSG, accRF and rejRF act only
     * while an incoming request awaits an answer.
     */
    public final boolean handleEvent(Object action, Object[] args) {
        if ("clrChat".equals(action)) {
            this.chatPanel.clearProperty("chatMsgList");
            this.chatPanel.setPendingMessage("");
            return false;
        } else if ("openChatMsg".equals(action)) {
            // sendTyping(1) goes out when the message editor opens and sendTyping(2) when it
            // closes.
            this.link.sendTyping((byte) 1);
            return false;
        } else if ("closeChatMsg".equals(action)) {
            this.link.sendTyping((byte) 2);
            // args[0] is the edited text, trimmed; focus moves to the send button only when
            // something remains.
            String message = TreeNode2.asTrimmedString(args[0]);
            this.chatPanel.setPendingMessage(message);
            if (!message.equals("")) {
                this.sendMsgButton.requestFocus();
            }

            return false;
        } else if ("sndChat".equals(action)) {
            // The sent text is echoed into the local list under our own nickname, then the pending
            // text is cleared and focus returns to the input box.
            String message = this.chatPanel.getPendingMessage();
            this.link.sendChatMessage(message);
            this.chatPanel.addMessage(this.context.loadAccount().getNickname(), message);
            this.chatPanel.setPendingMessage("");
            this.pendingMsgText.requestFocus();
            return false;
        } else if ("askSG".equals(action)) {
            synchronized (this.actionLock) {
                // askSG only shows the confirmation dialog for selectedGame; the proposal itself
                // goes out on yesSG.
                if (!this.awaitingReply && !this.requestSent) {
                    this.closeDialogs();
                    this.requestDialog = new Hashing(true, this.context.loadAccount(), this.opponent, this.selectedGame);
                    this.screenManager.push(this.requestDialog);
                }

                return false;
            }
        } else if ("yesSG".equals(action)) {
            synchronized (this.actionLock) {
                if (!this.awaitingReply && !this.requestSent) {
                    this.closeDialogs();
                    ProgressOverlay.showActivity(org.kalmeo.kuix.core.f.a_14("WAIT_RSP"), true);
                    // requestTime is stamped just before the proposal so the same value travels
                    // with it and later reaches the game screen; requestSent then blocks further
                    // requests until packet type 4.
                    this.requestTime = MainMidlet.currentTimeMillis();
                    this.link.sendGameProposal(this.context.loadAccount(), this.selectedGame.getId(), this.requestTime);
                    this.requestSent = true;
                }

                return false;
            }
        } else if ("noSG".equals(action)) {
            this.closeDialogs();
            return false;
        } else if ("accSG".equals(action)) {
            synchronized (this.actionLock) {
                if (this.awaitingReply) {
                    this.closeDialogs();
                    // Accepting answers 1 with a fresh timestamp and starts the game as the
                    // non-challenger, so receivedGame is used; awaitingReply is cleared only after
                    // startGame returns.
                    this.requestTime = MainMidlet.currentTimeMillis();
                    this.link.sendGameAnswer(this.context.loadAccount(), (byte) 1, this.requestTime);
                    this.startGame(false);
                    this.awaitingReply = false;
                }

                return false;
            }
        } else if ("rejSG".equals(action)) {
            synchronized (this.actionLock) {
                if (this.awaitingReply) {
                    this.closeDialogs();
                    this.requestTime = MainMidlet.currentTimeMillis();
                    // Rejecting answers 2 and starts nothing.
                    this.link.sendGameAnswer(this.context.loadAccount(), (byte) 2, this.requestTime);
                    this.awaitingReply = false;
                }

                return false;
            }
        } else if ("reqFS".equals(action)) {
            synchronized (this.actionLock) {
                if (!this.awaitingReply && !this.requestSent) {
                    ProgressOverlay.showActivity(org.kalmeo.kuix.core.f.a_14("WAIT_RSP"), true);
                    // Sends our own address and waits for packet type 6; unlike yesSG it closes no
                    // dialogs.
                    this.link.sendFriendRequest(this.context.getBtAddress());
                    this.requestSent = true;
                }

                return false;
            }
        } else if ("accRF".equals(action)) {
            synchronized (this.actionLock) {
                if (this.awaitingReply) {
                    this.closeDialogs();
                    // showNotice queues a ReloadAction before the acceptance with our address is
                    // sent.
                    this.showNotice();
                    this.link.sendFriendAnswer((byte) 1, this.context.getBtAddress());
                    this.awaitingReply = false;
                }

                return false;
            }
        } else if ("rejRF".equals(action)) {
            synchronized (this.actionLock) {
                if (this.awaitingReply) {
                    this.closeDialogs();
                    this.link.sendFriendAnswer((byte) 2, this.context.getBtAddress());
                    this.awaitingReply = false;
                }

                return false;
            }
        } else if ("gameSel".equals(action)) {
            // args[0] is the game code as a decimal string, e.g. "101" gives
            // GameMode.fromCode(101); Byte.parseByte throws NumberFormatException for non-numeric
            // text or values outside -128..127.
            this.selectedGame = GameMode.fromCode(Byte.parseByte((String) args[0]));
            this.chatPanel.setSelection(this.selectedGame);
            this.startGameButton.requestFocus();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Shows the loaded content, then under this object's monitor removes any leftover game screen
     * from screenManager and clears currentGame; onPause takes the same monitor. Within this class
     * it runs from onFinish and before each incoming invite or friendship request is handled.
     */
    public final void show() {
        if (this.content != null) {
            this.content.show();
        }

        synchronized (this) {
            if (this.currentGame != null) {
                this.screenManager.remove(this.currentGame);
                this.currentGame = null;
            }

        }
    }

    public final void onFinish() {
        // Needs startChallenge to have run, as the layout is bound to chatPanel.
        // cleanupWhenRemoved is turned off here, and onPause disposes and cleans the content
        // itself.
        this.content = org.kalmeo.kuix.core.f.a_8("/bt_challenge_s.xml", this.chatPanel);
        this.content.cleanupWhenRemoved = false;
        // These widgets receive focus from handleEvent, so the actions that focus them need
        // onFinish to have run.
        this.sendMsgButton = (ButtonWidget) this.content.findComponent("sndMsgBtn");
        this.startGameButton = (ButtonWidget) this.content.findComponent("stGmBtn");
        this.pendingMsgText = (MessageBox) this.content.findComponent("pndMsgTxt");
        // Built for the opponent and, unlike content, set to clean up when removed.
        this.popup = org.kalmeo.kuix.core.f.a("/challengee_pp.xml", this.opponent);
        this.popup.setCleanupWhenRemoved(true);
        this.show();
        ProgressOverlay.hideLoading();
    }

    /**
     * Closes challengePopup and removes both dialogs; the null checks and resets let it run any
     * number of times.
     */
    private void closeDialogs() {
        UiUtil.closePopup(this.challengePopup);
        if (this.requestDialog != null) {
            this.screenManager.remove(this.requestDialog);
            this.requestDialog = null;
        }

        if (this.incomingDialog != null) {
            this.screenManager.remove(this.incomingDialog);
            this.incomingDialog = null;
        }

    }

    /**
     * Tears the session down. Under the same monitor as show, a game that is still running and not
     * closing gets byte 3 written to the link before the game screen is removed. Afterwards
     * chatPanel, content and the widget references stay null until startChallenge and onFinish run
     * again.
     */
    public final void onPause() {
        synchronized (this) {
            if (this.currentGame != null && !this.currentGame.isClosing()) {
                if (this.link != null) {
                    this.link.writeByte((byte) 3);
                }
            }

            this.screenManager.remove(this.currentGame);
            this.currentGame = null;
        }

        this.chatPanel = null;
        this.closeDialogs();
        UiUtil.closePopup(this.popup);
        this.popup = null;
        ProgressOverlay.hideLoading();
        ProgressOverlay.hideActivity();
        if (this.content != null) {
            this.content.dispose();
            this.content.cleanUp();
            this.content = null;
        }

        this.sendMsgButton = null;
        this.pendingMsgText = null;
    }

    public final void onComplete() {
    }

    /**
     * Handles one peer packet of the given type and returns true for types 2 to 8, 10 and 11,
     * false otherwise. length is used only for chat text; the other types read fixed offsets from
     * data.
     */
    public final boolean handleChunk(byte[] data, byte type, int length) {
        switch (type) {
            case 2:
                // Type 2 is chat text: after the alert feedback, the first length bytes decode as
                // UTF-8 and are added under the opponent's nickname.
                UiUtil.playFeedback(this.context.isSfxOn(), this.context.isVibrationOn(), false);

                try {
                    String message = new String(data, 0, length, "UTF-8");
                    this.chatPanel.addMessage(this.opponent.getNickname(), message);
                } catch (UnsupportedEncodingException e) {
                    DebugLog.logError(e);
                }

                return true;
            case 3:
                synchronized (this.actionLock) {
                    // Type 3 is a game invite; it is ignored while another incoming request still
                    // awaits our answer.
                    if (!this.awaitingReply) {
                        if (this.requestSent) {
                            // Both sides asked at once: the initiator keeps its own request
                            if (this.initiator) {
                                return true;
                            }

                            // The non-initiator drops its own request and handles the peer's
                            // instead.
                            this.requestSent = false;
                        }

                        ProgressOverlay.hideActivity();
                        this.closeDialogs();
                        this.show();
                        this.processRemoteInvite(data);
                    }

                    return true;
                }
            case 4:
                synchronized (this.actionLock) {
                    // Type 4 answers our proposal: data[0] is the answer, a long timestamp follows
                    // at offset 1 and the head bytes at offset 1 + ByteUtil.longSize. Answer 1
                    // starts the game as challenger, answer 2 shows the rejection, and every
                    // answer clears requestSent.
                    this.remoteTimestamp = ByteUtil.readLong(data, 1);
                    this.opponent.getActiveHead().readBytes(data, ByteUtil.longSize + 1, true);
                    if (data[0] == 1) {
                        this.startGame(true);
                    } else if (data[0] == 2) {
                        UiUtil.postMessage(org.kalmeo.kuix.core.f.a_14("SG_REJ"), 68);
                        ProgressOverlay.hideActivity();
                    }

                    this.requestSent = false;
                    return true;
                }
            case 5:
                synchronized (this.actionLock) {
                    if (!this.awaitingReply) {
                        // Type 5 is a friendship request and follows the same crossing rule as
                        // type 3; if handled, it sets awaitingReply and queues
                        // FriendshipPopupAction so accRF or rejRF can answer it.
                        if (this.requestSent) {
                            if (this.initiator) {
                                return true;
                            }

                            this.requestSent = false;
                            ProgressOverlay.hideActivity();
                        }

                        ProgressOverlay.hideActivity();
                        this.closeDialogs();
                        this.show();
                        this.processFriendshipRequest(data);
                        UiUtil.playFeedback(this.context.isSfxOn(), this.context.isVibrationOn(), false);
                        this.awaitingReply = true;
                        FriendshipPopupAction friendshipPopup = new FriendshipPopupAction(this);
                        WorkerQueue.INSTANCE.addTask(friendshipPopup);
                    }

                    return true;
                }
            case 6:
                synchronized (this.actionLock) {
                    // Type 6 answers our friend request; requestSent is cleared whatever the
                    // answer.
                    this.processFriendshipResponse(data);
                    ProgressOverlay.hideActivity();
                    this.requestSent = false;
                    return true;
                }
            case 7:
                // Type 7 carries game data: data[0], converted by ByteUtil.toUnsigned, and the
                // bytes from offset 1 go to the running game.
                int value = ByteUtil.toUnsigned(data[0]);
                // Data that arrives with no game running, as after its end, is dropped.
                if (this.currentGame != null) {
                    this.currentGame.onDataReceived(value, data, 1);
                }
                return true;
            case 8:
                // Type 8 passes its single byte to the running game and, like type 7, is dropped
                // when none is running.
                byte message = data[0];
                if (this.currentGame != null) {
                    this.currentGame.onServerMessage(message);
                }

                return true;
            case 10:
                // Type 10 is the peer's ready signal; it closes dialogs, sets peerReady and
                // launches if startGame has already set gameReady.
                this.closeDialogs();
                synchronized (this.readyLock) {
                    this.peerReady = true;
                }

                this.maybeLaunch();
                return true;
            case 11:
                // Type 11 is the typing state: byte 1 shows the opponent typing, any other byte
                // clears it.
                boolean enabled = data[0] == 1;
                if (this.chatPanel != null) {
                    this.chatPanel.setOpponentTyping(enabled);
                }

                return true;
            default:
                return false;
        }
    }

    /**
     * Reads an invite laid out as the game id at 0, a long timestamp at 1 and head bytes from 1 +
     * ByteUtil.longSize. An invite for a supported game with no game running, or only a closing
     * one, sets awaitingReply and queues CreateRequestAction; any other invite is answered 2 at
     * once.
     */
    private void processRemoteInvite(byte[] data) {
        byte gameId = data[0];
        this.remoteTimestamp = ByteUtil.readLong(data, 1);
        int offset = 1 + ByteUtil.longSize;
        this.receivedGame = GameMode.fromCode(gameId);
        this.opponent.getActiveHead().readBytes(data, offset, true);
        // supported needs a known mode that chatPanel lists under "gtList".
        boolean supported = this.receivedGame != null && this.chatPanel.containsProperty("gtList", this.receivedGame);
        // Stamped for both outcomes, as the automatic rejection also carries requestTime.
        this.requestTime = MainMidlet.currentTimeMillis();
        // Refuse games we do not have, or while another game is still running
        boolean rejected;
        if ((rejected = !(supported && (this.currentGame == null || this.currentGame.isClosing())))) {
            this.link.sendGameAnswer(this.context.loadAccount(), (byte) 2, this.requestTime);
        } else {
            UiUtil.playFeedback(this.context.isSfxOn(), this.context.isVibrationOn(), false);
            this.awaitingReply = true;
            CreateRequestAction createRequest = new CreateRequestAction(this);
            WorkerQueue.INSTANCE.addTask(createRequest);
        }

    }

    /**
     * The payload from offset 0 is read as a string by ByteUtil.readString and stored as the
     * opponent's address.
     */
    private void processFriendshipRequest(byte[] data) {
        StringBuffer buffer = new StringBuffer();
        ByteUtil.readString(data, 0, 1, buffer);
        this.opponent.setBtAddress(buffer.toString());
    }

    /**
     * data[0] is the answer and the opponent's address is read from offset 1. Answer 1 queues the
     * reload through showNotice and posts the acceptance message; answer 2 posts the rejection;
     * any other byte only updates the address.
     */
    private void processFriendshipResponse(byte[] data) {
        byte answer = data[0];
        StringBuffer buffer = new StringBuffer();
        ByteUtil.readString(data, 1, 1, buffer);
        this.opponent.setBtAddress(buffer.toString());
        if (answer == 1) {
            this.showNotice();
            UiUtil.postMessage(org.kalmeo.kuix.core.f.a_14("FS_ACC"), 66);
        } else if (answer == 2) {
            UiUtil.postMessage(org.kalmeo.kuix.core.f.a_14("FS_REJ"), 68);
        }

    }

    /**
     * Queues a ReloadAction on WorkerQueue rather than doing the work inline; used when a
     * friendship is accepted on either side.
     */
    private void showNotice() {
        ReloadAction reload = new ReloadAction(this);
        WorkerQueue.INSTANCE.addTask(reload);
    }

    public final void onResume() {
        UiUtil.switchToMainScreenIfLandscape();
    }

    /**
     * Package-level static accessors that let other classes in the package reach these private
     * fields; the two setters return the value they store.
     */
    static GameScreen getCurrentGame(ChallengeScreen screen) {
        return screen.currentGame;
    }

    static FrameHandler getScreenManager(ChallengeScreen screen) {
        return screen.screenManager;
    }

    static User getOpponent(ChallengeScreen screen) {
        return screen.opponent;
    }

    static PlayerState getContext(ChallengeScreen screen) {
        return screen.context;
    }

    static ChatPanel getChatPanel(ChallengeScreen screen) {
        return screen.chatPanel;
    }

    static Hashing setIncomingDialog(ChallengeScreen screen, Hashing dialog) {
        screen.incomingDialog = dialog;
        return dialog;
    }

    static GameMode getReceivedGame(ChallengeScreen screen) {
        return screen.receivedGame;
    }

    static Hashing getIncomingDialog(ChallengeScreen screen) {
        return screen.incomingDialog;
    }

    static PopupBox setChallengePopup(ChallengeScreen screen, PopupBox popup) {
        screen.challengePopup = popup;
        return popup;
    }

    static PopupBox getChallengePopup(ChallengeScreen screen) {
        return screen.challengePopup;
    }
}
