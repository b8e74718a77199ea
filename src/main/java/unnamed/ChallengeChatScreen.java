/*
 * Runs a one-to-one online session with an opponent: a chat log, game challenges sent both ways,
 * the start and end of each game round, and HTTP requests to report or block the opponent and to
 * sync friends. UI events arrive through handleEvent, and binary messages from the session arrive
 * through handleChunk, which switches on the message type. A proposal moves from yesSG to
 * sendGameProposal, and the reply comes back as type 28. An incoming proposal arrives as type 27
 * and is answered through accSG or rejSG. A round ends only when both the local start flag and the
 * opponent's ready flag are set.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;

import org.nordetec.MainMidlet;
import org.kalmeo.kuix.core.KuixMIDlet;
import org.kalmeo.kuix.core.f;

public final class ChallengeChatScreen extends SyncedScreen implements UiCallback, ResourceListener, Handler {

	/**
	 * Shared player data; it supplies the account and is handed to every game round that is built.
	 */
	private PlayerState game;
	/**
	 * Sync helper built with this screen as its listener; show() restarts it after each round.
	 */
	private ServerSyncHandler loader;
	/**
	 * Each request token is a fresh Object, so onResponse matches a response to its request by
	 * identity, and a reply to an older request of the same kind is ignored.
	 */
	private Object reportToken;
	private Object blockToken;
	private Object addFriendsToken;
	private Object getFriendsToken;
	private User opponent;
	private ServerConnection remoteSession;
	private GameScreen gameRound;
	private ChatPanel chatLog;
	/**
	 * Looked up in onFinish and refreshed after each sent chat line; onPause sets it to null.
	 */
	private MessageBox pendingMessages;
	private ChoiceForm gameSelector;
	private PopupBox challengePanel;
	/**
	 * Challenge popups: challengeRequest is built here, and pendingRequest is set by a queued
	 * task; cancelRequests removes both.
	 */
	private Hashing challengeRequest, pendingRequest;
	/**
	 * selectedGame is the local pick used when our proposal is accepted; opponentGame comes from
	 * an incoming proposal and is used when we accept it.
	 */
	private GameMode selectedGame, opponentGame;
	/**
	 * The two flags guarded by gameLock; finishIfReady acts only when both are true.
	 */
	private boolean gameStarted = false, opponentReady = false;
	/**
	 * Stamped with the current time on each proposal or answer, and passed to the round
	 * constructors.
	 */
	private long lastActionTime;
	private long roundTime;
	/**
	 * Condition tiers saved earlier, so a later change can be reported in the chat.
	 */
	private byte ownCondition = 3, opponentCondition = 3;
	/**
	 * Guarded by replyLock; true while our own proposal has no answer, and this blocks a second
	 * proposal.
	 */
	private boolean waitingForReply = false;
	private PopupBox cachedPanel;
	private final Object replyLock = new Object();
	private final Object gameLock = new Object();
	private final FrameHandler screenManager = f.a();
	private AchievementScreenState achievementList;
	private Vector friendList;
	private Vector fetchedUsers;
	/**
	 * When true, our own score lines are posted by onLoaded; when false, the opponent's score
	 * lines are posted by type 41.
	 */
	private boolean showScores = true;

	public ChallengeChatScreen(PlayerState game) {
		this.game = game;
		// The loader gets this screen as its listener, so it must be built after game is set.
		loader = new ServerSyncHandler(this.game, this);
	}

	/**
	 * Resets the reply state and fills the chat panel's gtList with the game modes both sides can
	 * play. Own codes are checked one by one against the opponent's codes. For example, with own
	 * codes [1, 2, -3] and opponent codes [1, -2], code 1 matches and is added. Code 2 finds -2 at
	 * the opponent, so mode 2 is added as available and shown. Code -3 is negative, so it is added
	 * as unavailable and hidden.
	 */
	public final void init(ServerConnection remoteSession, User opponent) {
		synchronized (replyLock) {
			waitingForReply = false;
		}
		this.remoteSession = remoteSession;
		this.opponent = opponent;
		this.chatLog = new ChatPanel(game, opponent);

		// Must run after opponent is set, because opponentHasType reads the opponent's codes.
		byte[] ownModes = this.game.loadAccount().getRelayGameIds();
		byte[] oppModes = opponent.getRelayGameIds();

		// With an empty or null list no mode is flagged, so every own code is added unchanged.
		if (oppModes == null || oppModes.length == 0) {
			// opponent lists no game types: show all own game types as they are
			for (int i = 0; i < ownModes.length; i++) {
				this.chatLog.addProperty("gtList", GameMode.fromCode(ownModes[i]));
			}
			return;
		}

		for (int i = 0; i < ownModes.length; i++) {
			boolean matched = false;

			for (int j = 0; j < oppModes.length; j++) {
				if (ownModes[i] == oppModes[j]) {
					GameMode mode = GameMode.fromCode(ownModes[i]);
					this.chatLog.addProperty("gtList", mode);
					matched = true;
					break;
				}
			}

			if (!matched) {
				// A positive own code that the opponent lacks falls back to its negated mode,
				// unless the opponent lists that negation. For example, own code 3 with neither 3
				// nor -3 at the opponent adds mode -3 as available but hidden.
				if (ownModes[i] > 0) {
					GameMode mode;
					if (opponentHasType(ownModes[i])) {
						mode = GameMode.fromCode(ownModes[i]);
					} else {
						mode = GameMode.fromCode((byte) -ownModes[i]);
					}
					mode.setAvailable(true);
					mode.setShown(opponentHasType(ownModes[i]));
					this.chatLog.addProperty("gtList", mode);
				} else {
					// Negative or zero codes with no exact match are added as unavailable and
					// hidden.
					GameMode mode = GameMode.fromCode((byte) ownModes[i]);
					mode.setAvailable(false);
					mode.setShown(false);
					this.chatLog.addProperty("gtList", mode);
				}
			}
		}
	}

	/**
	 * Checks whether the opponent lists the negated code of the given game type.
	 */
	private boolean opponentHasType(byte type) {
		byte[] modes = opponent.getRelayGameIds();
		for (int i = 0; i < modes.length; i++) {
			if (modes[i] == -type) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds the game screen for the chosen mode: the local selection when our proposal was
	 * accepted (mine is true), or else the opponent's mode. The loading task is queued before the
	 * round is built. Ids outside the switch leave gameRound unchanged, set no start flag and send
	 * no notification. Any throwable ends in KuixMIDlet's fatal handler.
	 */
	private void startGame(boolean mine) {
		LoadingCommand task = new LoadingCommand(this);
		WorkerQueue.INSTANCE.addTask(task);
		try {
			int typeId;
			if (mine) {
				typeId = selectedGame.getId();
			} else {
				typeId = opponentGame.getId();
			}

			boolean known = true;
			switch (typeId) {
				case 101:
					gameRound = new BoardScreen(this.game, remoteSession, this.game.loadAccount(), opponent,
							lastActionTime, roundTime, mine,
							(byte) 2, this);
					break;
				case 102:
					gameRound = new MemoryGame(this.game, remoteSession, this.game.loadAccount(), opponent, lastActionTime,
							roundTime, mine, (byte) 2, this);
					break;
				case 103:
					gameRound = new CrateGame(this.game, remoteSession, this.game.loadAccount(), opponent, lastActionTime,
							roundTime, mine, (byte) 2, this);
					break;
				case 105:
					gameRound = new DuelScreen(this.game, remoteSession, this.game.loadAccount(), opponent, lastActionTime,
							roundTime, mine, (byte) 2, this);
					break;
				case 106:
					gameRound = new BoardScreen2(this.game, remoteSession, this.game.loadAccount(), opponent, lastActionTime,
							roundTime, mine, (byte) 2, this);
					break;
				case 108:
					gameRound = new DiscDuelScreen(this.game, remoteSession, this.game.loadAccount(), opponent,
							lastActionTime, roundTime, mine, (byte) 2, this);
					break;
				default:
					known = false;
					break;
			}

			// The start flag is set before finishIfReady, so a ready message (type 36) that
			// arrived earlier completes the round here.
			if (known) {
				synchronized (gameLock) {
					gameStarted = true;
				}
				finishIfReady();
				remoteSession.notifyGameStarted();
			}
		} catch (Throwable error) {
			KuixMIDlet.getDefault().fatal(error.toString());
		}
	}

	/**
	 * Queues a RoundFinishedTask only when both flags are set, and clears them in the same locked
	 * block. This means two concurrent callers queue it just once per round.
	 */
	private void finishIfReady() {
		synchronized (gameLock) {
			if (gameStarted && opponentReady) {
				gameStarted = false;
				opponentReady = false;
				RoundFinishedTask task = new RoundFinishedTask(this);
				WorkerQueue.INSTANCE.addTask(task);
			}
		}
	}

	@Override
	public final boolean handleEvent(Object eventId, Object[] params) {
		// Most branches return false; showInfo and unknown events return true.
		if ("clrChat".equals(eventId)) {
			this.chatLog.clearProperty("chatMsgList");
			this.chatLog.setPendingMessage("");
			return false;
		} else if ("openChatMsg".equals(eventId)) {
			// Typing state 1 is sent when the input opens and state 2 when it closes, matching the
			// flag that type 37 reads on the other side.
			this.remoteSession.sendTyping((byte) 1);
			return false;
		} else if ("closeChatMsg".equals(eventId)) {
			this.remoteSession.sendTyping((byte) 2);
			String msg = TreeNode2.asTrimmedString(params[0]);
			this.chatLog.setPendingMessage(msg);
			// Sending goes through a dispatched sndChat event, so both entry points share one send
			// path.
			f.a().dispatch("sndChat", null);
			return false;
		} else if ("sndChat".equals(eventId)) {
			String msg = this.chatLog.getPendingMessage();
			// An empty pending message sends nothing.
			if (!msg.equals("")) {
				this.remoteSession.sendChatMessage(msg);
				this.chatLog.addMessage(this.game.loadAccount().getNickname(), msg);
				this.chatLog.setPendingMessage("");
				this.pendingMessages.refresh();
			}
			return false;
		} else if ("askSG".equals(eventId)) {
			// Any pending challenge is dropped so only one is shown at a time.
			cancelRequests();
			// A player whose active condition tier is 3 gets an error instead of the challenge
			// popup.
			if (this.game.loadAccount().getActiveHead().getConditionTier() == 3) {
				f.a(f.a_14("E_START_WASTED"), 8);
			} else {
				challengeRequest = new Hashing(true, game.loadAccount(), opponent, selectedGame);
				screenManager.push(challengeRequest);
			}
			// The selection is cleared whether or not the challenge was shown.
			gameSelector.getSelectionGroup().selectButton(null, false);
			return false;
		} else if ("askReportChat".equals(eventId)) {
			f.a(f.a_14("ASK_REPORT_USER"), 784, "reportChat", null);
			return false;
		} else if ("reportChat".equals(eventId)) {
			ProgressOverlay.showActivity(f.a_14("ACT_REPORTING_USER"));
			dirty = true;

			// The report body is every chat message's content, each followed by a newline,
			// URL-encoded and sent together with the opponent's id.
			StringBuffer s = new StringBuffer();
			FilteredIterator iter = chatLog.resolveValue("chatMsgList", false);
			while (iter.hasNext()) {
				s.append(((ChatMessage) iter.next()).getContent()).append("\n");
			}

			QueryParam[] fields = {
					new QueryParam("chat_log", FocusNavigator.urlEncode(s.toString())),
					new QueryParam("user_id", String.valueOf(opponent.getEntityId()))
			};
			QueryParam[] headers = {
					new QueryParam("authorization", game.getUserHash()),
					new QueryParam("content-type", "application/x-www-form-urlencoded")
			};

			reportToken = new Object();
			HttpRequest request = HttpRequest.post(HttpUtil.buildUrl("/reportUser.xml"), null,
					QueryParam.toQueryString(fields), headers, null, false, true, this, reportToken);
			TaskQueue.getInstance().enqueue(request);
			return false;
		} else if ("askBlockUser".equals(eventId)) {
			f.a(f.a_14("ASK_BLOCK_USER"), 784, "blockUser", null);
			return false;
		} else if ("blockUser".equals(eventId)) {
			ProgressOverlay.showActivity(f.a_14("ACT_BLOCKING_USER"));
			dirty = true;

			QueryParam[] fields = {
					new QueryParam("user_id", String.valueOf(opponent.getEntityId()))
			};
			QueryParam[] headers = {
					new QueryParam("authorization", game.getUserHash()),
					new QueryParam("content-type", "application/x-www-form-urlencoded")
			};

			blockToken = new Object();
			// Unlike the report, the block request is a GET with user_id as query fields.
			HttpRequest request = HttpRequest.get(HttpUtil.buildUrl("/blockUser.xml"), fields, null, headers, false, true,
					this, blockToken);
			TaskQueue.getInstance().enqueue(request);
			return false;
		} else if ("reqFS".equals(eventId)) {
			// The answer arrives later as message type 40, which hides this activity indicator.
			this.remoteSession.sendFriendRequest();
			ProgressOverlay.showActivity(f.a_14("WAIT_RSP"), true);
			return false;
		} else if ("accRF".equals(eventId)) {
			this.remoteSession.sendFriendAnswer((byte) 1);
			acceptFriendRequest();
			return false;
		} else if ("rejRF".equals(eventId)) {
			this.remoteSession.sendFriendAnswer((byte) 2);
			return false;
		} else if ("shareAchi".equals(eventId)) {
			FacebookConnector.getInstance().init(game, this);
			FacebookConnector.getInstance().uploadAchievements(achievementList);
			return false;
		} else if ("shareFirstFriend".equals(eventId)) {
			FacebookConnector.getInstance().init(game, this);
			FacebookConnector.getInstance().uploadFirstFriend(opponent);
		} else if ("shareFriends".equals(eventId)) {
			FacebookConnector.getInstance().init(game, this);
			FacebookConnector.getInstance().uploadFriends();
		} else if ("yesSG".equals(eventId)) {
			// The check and the set of waitingForReply share replyLock with handleChunk, so an
			// incoming proposal can't slip between them.
			synchronized (replyLock) {
				cancelRequests();
				if (waitingForReply) {
					UiUtil.postMessage(f.a_14("OPP_WAIT"), 68);
				} else {
					waitingForReply = true;
					ProgressOverlay.showActivity(f.a_14("WAIT_RSP"), true);
					// The same timestamp is stored and sent with the proposal.
					lastActionTime = MainMidlet.currentTimeMillis();
					this.remoteSession.sendGameProposal(this.game.loadAccount(), selectedGame.getId(), lastActionTime);
				}
			}
			return false;
		} else if ("noSG".equals(eventId)) {
			cancelRequests();
			return false;
		} else if ("accSG".equals(eventId)) {
			// Accepting answers first and then builds the round from opponentGame, which type 27
			// set.
			cancelRequests();
			lastActionTime = MainMidlet.currentTimeMillis();
			this.remoteSession.sendGameAnswer(this.game.loadAccount(), (byte) 1, lastActionTime);
			startGame(false);
			return false;
		} else if ("rejSG".equals(eventId)) {
			cancelRequests();
			lastActionTime = MainMidlet.currentTimeMillis();
			this.remoteSession.sendGameAnswer(this.game.loadAccount(), (byte) 2, lastActionTime);
			return false;
		} else if ("gameSel".equals(eventId)) {
			// params[0] is the selected button's code as a string; it must parse as a byte, or
			// Byte.parseByte throws.
			byte code = Byte.parseByte((String) params[0]);
			selectedGame = GameMode.fromCode(code);
			this.chatLog.setSelection(selectedGame);
			// Choosing a mode goes straight to the challenge prompt through askSG.
			f.a().dispatch("askSG", null);
			return false;
		} else if ("showInfo".equals(eventId)) {
			return true;
		}
		return true;
	}

	public final void setShowScores(boolean show) {
		this.showScores = show;
		show();
	}

	@Override
	public final void show() {
		if (content != null)
			content.show();
		synchronized (this) {
			// Returning from a round removes it from the screens and resyncs.
			if (gameRound != null) {
				screenManager.remove(gameRound);
				gameRound = null;
				ProgressOverlay.showActivity(f.a_14("LOADING"));
				loader.enableNews(true);
				loader.startSync();
			}
		}
	}

	@Override
	public final void onFinish() {
		content = f.a_8("/online_challenge_s.xml", chatLog);
		content.cleanupWhenRemoved = false;
		pendingMessages = (MessageBox) content.findComponent("pndMsgTxt");
		gameSelector = (ChoiceForm) content.findComponent("gameSelector");
		pendingMessages.refresh();
		challengePanel = f.a("/challengee_pp.xml", opponent);
		// Records the opponent's tier now, so type 41 can report a change after a round.
		opponentCondition = opponent.getActiveHead().getConditionTier();
		challengePanel.setCleanupWhenRemoved(true);
		show();
		ProgressOverlay.hideLoading();
	}

	/**
	 * Removes both the outgoing and the incoming challenge popups, so at most one prompt is left
	 * after any new request.
	 */
	private void cancelRequests() {
		if (challengeRequest != null) {
			screenManager.remove(challengeRequest);
			challengeRequest = null;
		}
		if (pendingRequest != null) {
			screenManager.remove(pendingRequest);
			pendingRequest = null;
		}
	}

	protected final void clearWaiting() {
		synchronized (replyLock) {
			waitingForReply = false;
		}
		ProgressOverlay.hideActivity();
	}

	@Override
	public final void onPause() {
		synchronized (this) {
			if (gameRound != null && !gameRound.isClosing() && remoteSession != null)
				remoteSession.writeByte((byte) 3);
			screenManager.remove(gameRound);
			gameRound = null;
		}
		chatLog = null;
		cancelRequests();
		UiUtil.closePopup(challengePanel);
		challengePanel = null;
		ProgressOverlay.hideLoading();
		ProgressOverlay.hideActivity();
		if (content != null) {
			content.dispose();
			content.cleanUp();
			content = null;
		}
		pendingMessages = null;
	}

	@Override
	public final void onComplete() {
	}

	@Override
	public final boolean handleChunk(byte[] data, byte type, int length) {
		switch (type) {

			// Chat text: the first length bytes are decoded as UTF-8 and added under the
			// opponent's nickname. A bad length or a missing payload is ignored.
			case 26: {
				int len = length;
				byte[] payload = data;
				// chatLog is null after onPause, when a message still on its way is dropped.
				if (payload == null || len < 0 || len > payload.length || chatLog == null) {
					return true;
				}
				UiUtil.playFeedback(this.game.isSfxOn(), this.game.isVibrationOn(), false);
				try {
					String text = new String(payload, 0, len, "UTF-8");
					this.chatLog.addMessage(this.opponent.getNickname(), text);
				} catch (UnsupportedEncodingException e) {
					DebugLog.logError(e);
				}
				return true;
			}

			case 27: {
				// Incoming proposal: byte 0 is the game code, then a long round time at offset 1,
				// then the opponent's head data. Only the first 1 + longSize bytes are checked
				// here.
				if (!hasBytes(data, 1 + ByteUtil.longSize)) {
					return true;
				}
				cancelRequests();
				show();
				byte[] payload = data;
				gameStarted = false;
				opponentReady = false;
				byte gameCode = payload[0];
				roundTime = ByteUtil.readLong(payload, 1);
				int offset = 1 + ByteUtil.longSize;
				opponentGame = GameMode.fromCode(gameCode);
				opponent.getActiveHead().readBytes(payload, offset, true);
				boolean compatible = opponentGame != null && chatLog.containsProperty("gtList", opponentGame);
				boolean wasted = game.loadAccount().getActiveHead().getConditionTier() == 3;
				lastActionTime = MainMidlet.currentTimeMillis();
				// The proposal is rejected unless its mode is in gtList, our tier isn't 3, and no
				// round is open (a round that is closing counts as none).
				boolean reject = !(compatible && !wasted && (gameRound == null || gameRound.isClosing()));
				synchronized (replyLock) {
					// If we had our own proposal waiting, the two proposals crossed, so this one
					// is rejected and our wait is cleared.
					if (waitingForReply) {
						waitingForReply = false;
						reject = true;
					}
				}
				if (reject) {
					this.remoteSession.sendGameAnswer(this.game.loadAccount(), (byte) 2,
							lastActionTime);
				} else {
					UiUtil.playFeedback(this.game.isSfxOn(), this.game.isVibrationOn(), false);
					RoundEndTask task = new RoundEndTask(this);
					WorkerQueue.INSTANCE.addTask(task);
				}
				return true;
			}

			case 28: {
				// Answer to our proposal, with the same layout as type 27; game code 1 starts our
				// selected game, and 2 reports a rejection.
				if (!hasBytes(data, 1 + ByteUtil.longSize)) {
					return true;
				}
				byte[] payload = data;
				// Saves our tier before the round, so onLoaded can report a change afterwards.
				ownCondition = game.loadAccount().getActiveHead().getConditionTier();
				byte gameCode = payload[0];
				roundTime = ByteUtil.readLong(payload, 1);
				int offset = 1 + ByteUtil.longSize;
				opponent.getActiveHead().readBytes(payload, offset, true);
				if (gameCode == 1) {
					startGame(true);
				} else if (gameCode == 2) {
					UiUtil.postMessage(f.a_14("SG_REJ"), 68);
					ProgressOverlay.hideActivity();
				}
				synchronized (replyLock) {
					waitingForReply = false;
				}
				return true;
			}

			case 29: {
				// Round data: byte 0 is read unsigned as the channel, and the round reads the
				// payload from offset 1.
				if (gameRound != null && hasBytes(data, 1)) {
					int channel = ByteUtil.toUnsigned(data[0]);
					gameRound.onDataReceived(channel, data, 1);
				}
				return true;
			}

			case 30: {
				if (!hasBytes(data, 1)) {
					return false;
				}
				byte sig = data[0];
				if (gameRound != null) {
					gameRound.onServerMessage(sig);
				}
				return false;
			}

			// Opponent ready; together with startGame this forms the two-sided handshake in
			// finishIfReady.
			case 36: {
				synchronized (gameLock) {
					opponentReady = true;
				}
				finishIfReady();
				return true;
			}

			case 37: {
				if (!hasBytes(data, 1)) {
					return true;
				}
				// Only a first byte of 1 counts as typing; any other value clears the flag.
				boolean active = data[0] == 1;
				if (chatLog != null)
					chatLog.setOpponentTyping(active);
				return true;
			}

			case 39: {
				UiUtil.playFeedback(this.game.isSfxOn(), this.game.isVibrationOn(), false);
				ResignTask task = new ResignTask(this);
				WorkerQueue.INSTANCE.addTask(task);
				return true;
			}

			case 40: {
				if (!hasBytes(data, 1)) {
					return true;
				}
				byte response = data[0];
				if (response == 1) {
					acceptFriendRequest();
					UiUtil.postMessage(f.a_14("FS_ACC"), 66);
				} else if (response == 2) {
					UiUtil.postMessage(f.a_14("FS_REJ"), 68);
				}
				ProgressOverlay.hideActivity();
				return true;
			}

			case 41: {
				// Opponent's results after a round: the received User is compared with the current
				// one to build score and level lines. The opponent's condition is decremented, and
				// a change against the saved tier is posted. Afterwards both user and head data
				// are merged into opponent. Errors are printed and the message is still consumed.
				try {
					User result = new User();
					result.readFrom(data, 0, true);
					AchievementResult achievement = new AchievementResult(opponent, result);
					LevelUpRow levelRow = new LevelUpRow(opponent.getActiveHead(), result.getActiveHead());
					opponent.getActiveHead().decrementCondition();
					if (opponentCondition != opponent.getActiveHead().getConditionTier()) {
						opponentCondition = opponent.getActiveHead().getConditionTier();
						chatLog.addMessage(null,
								f.a("CHAT_MSG_CND_OP", new String[] { opponent.getActiveHead().getConditionName() }),
								"info");
					}
					// Opponent scores are posted only when our own are hidden, the opposite of
					// onLoaded's rule.
					if (!showScores && achievement.hasScore()) {
						if (levelRow.hasLevelChange()) {
							chatLog.addMessage(null,
									f.a("CHAT_MSG_OP_SCORE1", new String[] { opponent.getNickname(),
											String.valueOf(achievement.getScore()), levelRow.getAttributeText() }),
									"update");
						} else {
							chatLog.addMessage(null,
									f.a("CHAT_MSG_OP_SCORE", new String[] { opponent.getNickname(),
											String.valueOf(achievement.getScore()) }),
									"update");
						}
					}
					opponent.mergeFrom((NestedElement) achievement.getUser());
					opponent.getActiveHead().mergeFrom((NestedElement) levelRow.getAfter());
				} catch (Exception error) {
					error.printStackTrace();
				}
				return true;
			}
		}
		return false;
	}

	private static boolean hasBytes(byte[] data, int needed) {
		return data != null && data.length >= needed;
	}

	/**
	 * Feeds the round the same signal path as message type 30, with value 4.
	 */
	public final void sendCancel() {
		if (gameRound != null) {
			gameRound.onServerMessage((byte) 4);
		}
	}

	/**
	 * Posts the stored friend ids as count=N&user_ids=a,b,c&checksum=h. For example, ids 5 and 9
	 * give count=2&user_ids=5,9, and the checksum is the lowercase hash of "5,9" followed by a
	 * fixed suffix. The buffers start at 16 chars per friend, plus 64 for the whole body.
	 */
	public final void sendAddFriends() {
		dirty = true;
		int fieldCount = friendList.size();
		StringBuffer ids = new StringBuffer(fieldCount << 4);
		int dataSize = fieldCount << 4;
		dataSize += 64;
		StringBuffer data = new StringBuffer(dataSize).append("count").append('=').append(fieldCount);
		// The friend ids are sent as a comma-separated list
		data.append('&').append("user_ids").append('=');
		for (int i = 0; i < friendList.size(); i++) {
			StoredRecord friend = (StoredRecord) friendList.elementAt(i);
			ids.append(friend.getUserId()).append(',');
		}
		ids.delete(ids.length() - 1, ids.length()); // delete the last ','
		data.append(ids.toString());
		// The suffix is added only after the id list was copied into data, so it goes into the
		// hash but never into the request body.
		ids.append("CHECKSUM_SALT");
		final String checksum = Hashing.hashString(ids.toString()).toLowerCase();
		data.append('&').append("checksum").append('=').append(checksum);
		QueryParam[] headers = {
				new QueryParam("authorization", game.getUserHash()),
				new QueryParam("content-type", "application/x-www-form-urlencoded")
		};
		addFriendsToken = new Object();
		HttpRequest request = HttpRequest.post(HttpUtil.buildUrl("/addP2PFriends.xml"), null, data, headers, null,
				false, true, this, addFriendsToken);
		TaskQueue.getInstance().enqueue(request);
	}

	@Override
	public final void onResume() {
		UiUtil.switchToMainScreenIfLandscape();
	}

	@SuppressWarnings("unchecked")
	private String parseUserList(HttpResponse response) throws IOException, PositionedException {
		XmlReader parser = new XmlReader();
		parser.setInput((InputStream) response.getBody(), "UTF-8");
		String err = HttpUtil.parseResponse(parser);
		if (err == null) {
			parser.nextTag();
			parser.require(2, null, "users");
			parser.nextTag();
			fetchedUsers = new Vector();
			while (parser.getEventType() != 3) {
				if ("user".equals(parser.getName())) {
					User user = new User();
					user.parseFrom(parser);
					fetchedUsers.addElement(user);
				} else {
					parser.skipSubTree();
				}
				parser.nextTag();
			}
		}
		return err;
	}

	@Override
	public final void onResponse(Object token, HttpResponse response) throws IOException {
		// Requests that set dirty before sending are handled here, matched by token. A transport
		// fault, a server error string or any throwable becomes an error that clears the state and
		// is shown. The finally block closes the body stream even on the early return.
		synchronized (lock) {
			String error = null;
			try {
				if (!this.dirty)
					return;

				Exception fault = response.getError();
				if (fault != null) {
					error = fault.getMessage();
				} else if (token.equals(reportToken)) {
					XmlReader parser = new XmlReader();
					parser.setInput((InputStream) response.getBody(), "UTF-8");
					error = HttpUtil.parseResponse(parser);
					if (error == null) {
						clearState();
					}
				} else if (token.equals(blockToken)) {
					XmlReader parser = new XmlReader();
					parser.setInput((InputStream) response.getBody(), "UTF-8");
					error = HttpUtil.parseResponse(parser);
					if (error == null) {
						clearState();
						// A successful block leaves the challenge through the exitChl event.
						f.a().dispatch("exitChl", new Object[0]);
					}
				} else if (token.equals(addFriendsToken)) {
					XmlReader parser = new XmlReader();
					parser.setInput((InputStream) response.getBody(), "UTF-8");
					error = HttpUtil.parseResponse(parser);
					if (error == null) {
						// A successful add clears and saves the local P2P friend list, then chains
						// a getFriends request; its response fills the friends map.
						this.game.clearP2pFriends();
						this.game.saveRecord();
						ProgressOverlay.showActivity(f.a_14("ACT_GET_FRIENDS"));

						dirty = true;
						QueryParam[] headers = {
								new QueryParam("authorization", game.getUserHash()),
								new QueryParam("KeepAlive", "OFF")
						};
						getFriendsToken = new Object();
						HttpRequest request = HttpRequest.get(HttpUtil.buildUrl("/getFriends.xml"), null, null, headers,
								false, true, this, getFriendsToken);
						TaskQueue.getInstance().enqueue(request);
					}
				} else if (token.equals(getFriendsToken)) {
					error = parseUserList(response);
					if (error == null) {
						game.loadAccount().getFriendsMap().replaceAll(fetchedUsers, true);
						clearState();
					}
				} else if (token.equals(null)) {
					XmlReader parser = new XmlReader();
					parser.setInput((InputStream) response.getBody(), "UTF-8");
					error = HttpUtil.parseResponse(parser);
					if (error == null) {
						game.deleteGameResults(null);
						game.saveRecord();
					}
				}
			} catch (Throwable err) {
				error = f.a_14("E_UNEXPECTED");
			} finally {
				Object body = response.getBody();
				if (body instanceof InputStream) {
					((InputStream) body).close();
				}
			}
			if (error != null) {
				clearState();
				f.a(error, 72);
			}
		}
	}

	private void acceptFriendRequest() {
		AcceptFriendTask task = new AcceptFriendTask(this);
		WorkerQueue.INSTANCE.addTask(task);
	}

	/**
	 * Posts rank, condition and own-score lines after a sync; the condition is compared with the
	 * tier saved at type 28. The updated user is sent to the opponent even when the chat was
	 * already left.
	 */
	public final void onLoaded(LevelUpRow levelUp, AchievementResult result) {
		// chatLog is null once the chat was left before the sync ended: no messages then.
		if (chatLog != null && result.isRankChanged()) {
			chatLog.addMessage(null, f.a("RANK_CHANGED", new Object[] { result.getRankLabel() }),
					"update");
		}
		if (chatLog != null && ownCondition != game.loadAccount().getActiveHead().getConditionTier()) {
			chatLog.addMessage(null,
					f.a("CND_IS_NOW", new String[] { levelUp.getLabel(), game.loadAccount().getActiveHead().getConditionName() }),
					"info");
		}
		if (chatLog != null && showScores && result.hasScore()) {
			if (levelUp.hasLevelChange()) {
				chatLog.addMessage(null,
						f.a("CHAT_MSG_MY_SCORE1",
								new String[] { String.valueOf(result.getScore()), levelUp.getAttributeText() }),
						"update");
			} else {
				chatLog.addMessage(null,
						f.a("CHAT_MSG_MY_SCORE", new String[] { String.valueOf(result.getScore()) }),
						"update");
			}
		}
		result.getUser().setActiveHead(levelUp.getAfter());
		remoteSession.sendPlayerInfo(result.getUser());
	}

	@Override
	public final void onFailed(String error) {
		f.a(error, 72);
	}

	public final void onFinished() {
		ProgressOverlay.hideActivity();
	}

	/**
	 * Collects the unlocked achievements, plus the player data as a child, into the state that
	 * shareAchi later uploads. It then shows them in an overlay.
	 */
	public final void onItemLoaded(AchievementResult result) {
		this.achievementList = new AchievementScreenState();
		for (Enumeration e = result.getAchievements().elements(); e.hasMoreElements();) {
			Achievement achievement = (Achievement) e.nextElement();
			achievementList.addProperty("achievements", achievement);
		}
		achievementList.addChild(game);
		f.a_3().a_2().addOverlay(f.a_9("/new_achievements_pp.xml", achievementList));
	}

	@Override
	public final void showMessage(String error) {
		f.a(f.a_14(error), 2);
	}

	@Override
	public final void showWarning(String error) {
		showPrompt(error, false);
	}

	public final void showPrompt(String error, boolean progress) {
		f.a(f.a_14(error), 8);
	}

	public final void hideDialog() {
		ProgressOverlay.hideActivity();
	}

	public final void showActivity(String error) {
		ProgressOverlay.showActivity(f.a_14(error));
	}

	/**
	 * Static accessors used by the tasks this screen queues on WorkerQueue.
	 */
	static FrameHandler getScreenManager(ChallengeChatScreen screen) {
		return screen.screenManager;
	}

	static GameScreen getGameRound(ChallengeChatScreen screen) {
		return screen.gameRound;
	}

	static PlayerState getGame(ChallengeChatScreen screen) {
		return screen.game;
	}

	static User getOpponent(ChallengeChatScreen screen) {
		return screen.opponent;
	}

	static GameMode getOpponentGame(ChallengeChatScreen screen) {
		return screen.opponentGame;
	}

	static ChatPanel getChatLog(ChallengeChatScreen screen) {
		return screen.chatLog;
	}

	/**
	 * Each setter returns its argument, so a queued task can assign and use the value in one
	 * expression.
	 */
	static Hashing setPendingRequest(ChallengeChatScreen screen, Hashing request) {
		screen.pendingRequest = request;
		return request;
	}

	static PopupBox setCachedPanel(ChallengeChatScreen screen, PopupBox panel) {
		screen.cachedPanel = panel;
		return panel;
	}

	static Vector setFriendList(ChallengeChatScreen screen, Vector friends) {
		screen.friendList = friends;
		return friends;
	}

}
