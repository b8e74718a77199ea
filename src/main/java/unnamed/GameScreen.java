/*
 * Base for a two-player match screen. The constructor loads the screen layout, finds its bars and
 * buttons, and reads the sound and vibration settings once. onFinish shows the layout and
 * registers this screen with the canvas; onPause unregisters it and tears everything down. Key and
 * pointer input is filtered here and passed on to the subclass's onKeyAction and onPointerAction,
 * and outgoing moves go through sendByte into the connection, laid out after the connection's
 * header. Ending is guarded by closing and endSent, so the exit work is queued once and at most
 * one end byte is sent, whether the match ends locally or by a server message.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.nordetec.MainMidlet;
import org.kalmeo.kuix.core.KuixMIDlet;

public abstract class GameScreen extends FocusableWidget implements UiCallback, ResourceListener2, org.kalmeo.kuix.core.b {

    /**
     * scaledWidth and unitScale are built from the same two values: scaledWidth is 640 / 320 = 2 and
     * unitScale its reciprocal, 320 / 640 = 0.5.
     */
    public static final int screenWidth = MathUtil.toFixed(480),
            screenHeight = MathUtil.toFixed(640),
            scaledWidth = MathUtil.div(screenHeight, MathUtil.toFixed(320)),
            unitScale = MathUtil.div(MathUtil.toFixed(320), screenHeight),
            halfScreenWidth = screenWidth / 2, halfScreenHeight = screenHeight / 2;


    /**
     * Static, so the landscape warning in onFinish shows at most once per class load, shared by
     * every game screen.
     */
    private static boolean landscapeWarned = false;

    private static int centerXBase, centerYBase;

    static {
        // Static initialisers run in text order. This block must stay above centerX and
        // centerY, which read these two values and would see zero if it moved below them.
        centerXBase = MathUtil.mul(halfScreenWidth, unitScale);
        centerYBase = MathUtil.mul(halfScreenHeight, unitScale);
    }

    /**
     * Half of 480 times 0.5 gives 120 and half of 640 times 0.5 gives 160, the middle of the 240
     * by 320 area that getItemInfo requests.
     */
    public static final int centerX = MathUtil.toInt(centerXBase);
    public static final int centerY = MathUtil.toInt(centerYBase);
    private static int baseWidth = MathUtil.toFixed(480),
            baseHudHeight = MathUtil.toFixed(64),
            rightEdgeBase = MathUtil.mul(baseWidth, unitScale), hudHeightBase = MathUtil.mul(baseHudHeight, unitScale);

    /**
     * rightEdge is 480 × 0.5 = 240 and hudHeight is 64 × 0.5 = 32.
     */
    protected static final int rightEdge = MathUtil.toInt(rightEdgeBase), hudHeight = MathUtil.toInt(hudHeightBase);
    protected static final int padding;
    protected static final int smallPadding;

    static {
        padding = MathUtil.mul(16, unitScale);
        smallPadding = MathUtil.mul(12, unitScale);
    }

    private static int baseIndicatorSize = MathUtil.toFixed(40), scaledIndicatorSize = MathUtil.mul(baseIndicatorSize, unitScale);
    /**
     * 40 × 0.5 gives an indicator size of 20.
     */
    protected static final int indicatorSize = MathUtil.toInt(scaledIndicatorSize);
    private static int baseBoardWidth = MathUtil.toFixed(480);
    protected static final int gameAreaHeight = MathUtil.toFixed(576);
    private static int scaledBoardWidth = MathUtil.mul(baseBoardWidth, unitScale);

    /**
     * scaledFooterY reads gameAreaHeight and scaledBoardWidth reads baseBoardWidth, so both must stay below
     * those declarations or they read zero.
     */
    private static int scaledFooterY = MathUtil.mul(gameAreaHeight, unitScale);
    /**
     * boardWidth is 480 × 0.5 = 240 and footerY is 576 × 0.5 = 288, which leaves 320 − 288 = 32
     * below the footer, the same as hudHeight.
     */
    protected static final int boardWidth = MathUtil.toInt(scaledBoardWidth);
    protected static final int footerY = MathUtil.toInt(scaledFooterY);

    protected PlayerState session;
    private ByteSink connection;
    protected GameMode gameMode;
    protected final User localPlayer;
    protected final User remotePlayer;
    /**
     * Subclasses build messages here: the byte at headerLength holds the kind written by sendByte,
     * the payload starts at payloadOffset, and the end offset passed on must stay within 512.
     */
    protected final byte[] sendBuffer = new byte[512];
    private PopupBox panelA, panelB;
    protected Timer timer;
    protected TimerTask timerTask;
    private int headerLength;
    protected int payloadOffset;
    private Desktop inputHandler;
    private boolean busy;
    protected ToggleItem exitButton;
    private ToggleItem specialButton;
    /**
     * A value of 2 makes leaveGame hand the result flag to a ChallengeChatScreen instead of
     * calling show on resultHandler.
     */
    protected byte mode;
    protected long myTimeout;
    protected long opponentTimeout;
    protected final boolean isHost;

    protected long lastFrameTime;
    protected double endSeconds;


    /**
     * Set by exitWithMessage and by onPause; once it is true, the exit work is never queued again
     * and the "exitScreen" event calls leaveGame directly.
     */
    protected boolean closing = false;
    /**
     * Ensures the connection receives at most one end byte, 3 on forfeit or 1 on leaving,
     * whichever comes first; it is read and set only while holding the screen's lock.
     */
    private boolean endSent = false;

    protected boolean firstSide;

    private MidiPlayer soundPlayer = MidiPlayer.getInstance();
    private boolean soundEnabled;
    private boolean vibrateEnabled;

    private Display display;
    protected org.kalmeo.kuix.core.a kuixCanvas;
    private XmlScreen gameScreenDoc;

    private Element topBarPanel;
    private Element bottomBarPanel;
    private TextSlider topBarController;


    private AbstractScreen resultHandler;
    protected InfoPanel infoPanel = new InfoPanel(this);


    public GameScreen(PlayerState session, ByteSink connection, GameMode gameMode, User localPlayer, User remotePlayer,
                      long myTimeout, long opponentTimeout, boolean isHost, byte mode, AbstractScreen resultHandler) {
        this.session = session;
        this.connection = connection;
        this.gameMode = gameMode;
        this.localPlayer = localPlayer;
        this.remotePlayer = remotePlayer;
        this.myTimeout = myTimeout;
        this.opponentTimeout = opponentTimeout;
        this.isHost = isHost;
        // The side flag that breaks a full tie (the host loses it); crates and the disc duel set
        // their own side in their constructors.
        this.firstSide = isHost;
        this.mode = mode;
        this.resultHandler = resultHandler;
        if (connection != null) {
            // With a ServerConnection, size() is its packet header length, so messages lay out as
            // header, one kind byte at headerLength, then the payload at payloadOffset. Without a
            // connection both offsets stay 0.
            headerLength = connection.size();
            payloadOffset = headerLength + ByteUtil.typeSize;
        }

        // Read once here, so changing these settings during a match has no effect on this screen.
        soundEnabled = session.isSfxOn();
        vibrateEnabled = session.isVibrationOn();

        display = Display.getDisplay(KuixMIDlet.getDefault());
        kuixCanvas = org.kalmeo.kuix.core.f.a_3();

        // The layout must be loaded before the findComponent lookups below, and this screen is
        // added as its child so it is shown with it.
        gameScreenDoc = org.kalmeo.kuix.core.f.a_8("/game_s.xml", infoPanel);
        gameScreenDoc.cleanupWhenRemoved = true;
        gameScreenDoc.addChild(this);

        inputHandler = kuixCanvas.a_2();

        topBarPanel = gameScreenDoc.findComponent("topbar");
        bottomBarPanel = gameScreenDoc.findComponent("bottombar");

        // The first child of "topbar" in the layout must be a TextSlider, or this cast throws.
        topBarController = (TextSlider) topBarPanel.getFirstChild();

        exitButton = (ToggleItem) gameScreenDoc.findComponent("exitBtn");
        specialButton = (ToggleItem) gameScreenDoc.findComponent("specialButton");
        timer = new Timer();

        infoPanel.addChild(session);
    }

    public final boolean isClosing() {
        return closing;
    }

    /**
     * Both references are nulled after cancelling, so repeated calls do nothing. A cancelled
     * java.util.Timer throws IllegalStateException on schedule, and the null lets showNotice skip
     * scheduling instead.
     */
    protected void cancelTimers() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * The closing check makes every call after the first return at once. Timers are cancelled
     * before the exit command is queued so a pending notice refresh cannot fire during exit.
     * Callers in this class hold the screen's lock around it.
     */
    protected final void exitWithMessage(boolean showExitPopup, String message, boolean localWon, boolean bigWin, byte slot) {
        if (closing) {
            return;
        }

        closing = true;

        cancelTimers();


        SaveAndExitCommand exitCommand = new SaveAndExitCommand(this, localWon, slot, bigWin, message, showExitPopup);
        WorkerQueue.INSTANCE.addTask(exitCommand);
    }

    public final ItemEventListener getLayout() {
        return StackLayout.INSTANCE;
    }

    public final ItemInfo getItemInfo() {
        int embededWidth = MathUtil.toFixed(240);
        int embededHeight = MathUtil.toFixed(320);
        return new ViewLocation(Alignment.DEFAULT, embededWidth, embededHeight);
    }

    // Returns true when the event was not handled here.
    public boolean handleEvent(Object ev, Object[] params) {
        // Before the screen is closing, a HeadlessCommand is queued on the worker; once closing,
        // it leaves straight away.
        if ("exitScreen".equals(ev)) {
            if (!closing) {
                HeadlessCommand hc = new HeadlessCommand(this);
                WorkerQueue.INSTANCE.addTask(hc);
            } else {
                leaveGame();
            }
            return false;
        } else if ("yesFft".equals(ev)) {
            // Shares the lock with onServerMessage, so a local forfeit and an incoming end cannot
            // both run the exit sequence. The local player is marked as losing with slot 3, and
            // byte 3 goes out once.
            synchronized (this) {
                if (!closing) {
                    exitWithMessage(true, org.kalmeo.kuix.core.f.a_14("YOU_FFT"), false, false, (byte) 3);
                    if (connection != null && !endSent) {
                        endSent = true;
                        connection.writeByte((byte) 3);
                    }
                }
            }
        } else if ("noFft".equals(ev)) {
        } else if ("shareGR".equals(ev)) {
            // init must come first so the connector has the session and this screen before the
            // upload.
            FacebookConnector.getInstance().init(session, this);
            FacebookConnector.getInstance().uploadGameResult(remotePlayer, gameMode);
        } else if ("exitPopup".equals(ev)) {
            leaveGame();
        } else {
            // Unknown events return true so the caller can pass them on; every branch above
            // returns false, including the empty "noFft".
            return true;
        }
        return false;
    }

    /**
     * Sends end byte 1 unless an end byte has already gone out, then returns to the previous
     * screen. When mode is 2, resultHandler must be a ChallengeChatScreen, and it receives the
     * flag stored by setResultFlag.
     */
    private void leaveGame() {
        synchronized (this) {
            if (connection != null && !endSent) {
                endSent = true;
                connection.writeByte((byte) 1);
            }
        }
        if (mode == 2) {
            ((ChallengeChatScreen) resultHandler).setShowScores(resultFlag);
        } else {
            resultHandler.show();
        }
    }

    public void onFinish() {
        if (gameScreenDoc != null) {
            gameScreenDoc.show();
        }

        // Warns once if the canvas is wider than it is tall.
        if (kuixCanvas.getWidth() > kuixCanvas.getHeight() && !landscapeWarned) {
            landscapeWarned = true;
            org.kalmeo.kuix.core.f.a(org.kalmeo.kuix.core.f.a_14("G_CHG_ORI"), 66);
        }

        // Resets the frame clock so time measured from lastFrameTime starts when the screen
        // appears, not when it was built.
        lastFrameTime = MainMidlet.currentTimeMillis();

        ProgressOverlay.hideActivity();

        kuixCanvas.d();
        // Registers this screen with the canvas; onPause removes it by passing null.
        kuixCanvas.a(this);
    }

    /**
     * Undoes onFinish: unregisters from the canvas, cancels timers, and disposes popups and the
     * layout. It then sets closing, so later exit requests skip the queued exit work.
     */
    public void onPause() {
        kuixCanvas.a((org.kalmeo.kuix.core.b) null);
        cancelTimers();

        if (panelA != null) {
            panelA.dispose();
            panelA = null;
        }
        if (panelB != null) {
            panelB.dispose();
            panelB = null;
        }
        if (gameScreenDoc != null) {
            gameScreenDoc.dispose();
            gameScreenDoc.cleanUp();
            gameScreenDoc = null;
        }
        ProgressOverlay.hideActivity();
        closing = true;
    }


    /**
     * Writes the message kind right after the header, then passes sendBuffer with its end offset
     * len, header included, to the connection. ServerConnection frames it as packet type 29 and
     * fills in the header bytes. Synchronized with the screen's other locked sections.
     */
    protected final synchronized void sendByte(byte b, int len) {
        sendBuffer[headerLength] = b;
        connection.write(sendBuffer, len);
    }

    /**
     * Codes 1 and 2 are ignored. Codes 3 and 4 end the match as a local win with slots 1 and 4;
     * the lock and closing check let only the first ending path act.
     */
    public final void onServerMessage(byte cmd) {
        switch (cmd) {
            case 1:
            case 2:
                return;
            case 3:
                synchronized (this) {
                    if (!closing) {
                        exitWithMessage(true, org.kalmeo.kuix.core.f.a_14("OPP_FFT"), true, false, (byte) 1);
                    }
                }
                break;
            case 4:
                synchronized (this) {
                    if (!closing) {
                        exitWithMessage(true, org.kalmeo.kuix.core.f.a_14("OPP_DCNT"), true, false, (byte) 4);
                    }
                }
                break;
            default:
        }
    }

    public final void showMessage2(String msg) {
        showTimedMessage(msg, 2000);
    }

    public final void showTimedMessage(String msg, int duration) {
        showNotice(msg, duration, "medbld");
    }

    /**
     * A duration of -1 leaves the notice up with no timer. Any other value replaces the pending
     * RefreshTask3 so only the newest notice has one, scheduled duration ms ahead.
     */
    public final void showNotice(String msg, int duration, String style) {
        SaveAndNotifyAction setTopBarMessageTask = new SaveAndNotifyAction(this, style, msg);
        WorkerQueue.INSTANCE.addTask(setTopBarMessageTask);

        if (duration != -1) {
            if (timerTask != null) {
                timerTask.cancel();
                timerTask = null;
            }
            timerTask = new RefreshTask3(this);
            if (timer != null) {
                timer.schedule(timerTask, duration);
            }
        }
    }

    public final void scheduleReset() {
        ResetCallback resetTask = new ResetCallback(this);
        WorkerQueue.INSTANCE.addTask(resetTask);
    }

    private boolean resultFlag;

    /**
     * Static setter for other classes in the package; it returns the value so it can be used
     * inside an expression.
     */
    static boolean setResultFlag(GameScreen screen, boolean resultFlag) {
        screen.resultFlag = resultFlag;
        return resultFlag;
    }

    /**
     * Errors from the player are logged and swallowed, so a sound failure never interrupts the
     * game.
     */
    protected final void playSound(int sound) {
        if (soundEnabled) {
            try {
                soundPlayer.playNote(sound);
            } catch (Exception e) {
                new StringBuffer().append("TPG.playFX(").append(sound).append(")").toString();
                DebugLog.logError(e);
            }
        }
    }

    protected final void vibrateShort() {
        vibrate(200);
    }

    protected final void vibrate(int duration) {
        if (vibrateEnabled) {
            display.vibrate(duration);
        }
    }

    public final boolean onKeyPressed(byte type, int keyCode) {
        // While any panel is open on the desktop, keys are not handled here and false is returned.
        busy = inputHandler.hasPanels();
        if (!busy) {
            // Game actions are checked first, so a digit the device maps to a direction or fire
            // reaches onKeyAction as that action; other digits arrive as raw key codes. For
            // example, Canvas.UP is 1 and KEY_NUM1 is 49, so the two ranges never overlap.
            int action = kuixCanvas.getGameAction(keyCode);
            switch (action) {
                case Canvas.LEFT:
                case Canvas.RIGHT:
                case Canvas.UP:
                case Canvas.DOWN:
                case Canvas.FIRE:
                    onKeyAction(type, action);
                    return true;
                default:
                    switch (keyCode) {
                        case Canvas.KEY_NUM1:
                        case Canvas.KEY_NUM2:
                        case Canvas.KEY_NUM3:
                        case Canvas.KEY_NUM4:
                        case Canvas.KEY_NUM5:
                        case Canvas.KEY_NUM6:
                        case Canvas.KEY_NUM7:
                        case Canvas.KEY_NUM8:
                        case Canvas.KEY_NUM9:
                            onKeyAction(type, keyCode);
                            return true;
                    }
            }
        }
        return false;
    }

    public final boolean onPointerPressed(byte type, int x, int y) {
        busy = inputHandler.hasPanels();
        if (!busy) {
            // Presses on the exit or special button return false without notifying the subclass,
            // leaving them to the layout.
            if (x >= exitButton.getX() && x < exitButton.getX() + exitButton.getWidth()
                    && y >= exitButton.getY() && y < exitButton.getY() + exitButton.getHeight()) {
                return false;
            }
            if (x >= specialButton.getX() && x < specialButton.getX() + specialButton.getWidth()
                    && y >= specialButton.getY() && y < specialButton.getY() + specialButton.getHeight()) {
                return false;
            }
            
            // Converts the press to coordinates relative to this widget before the bounds test.
            int localX = x - getX();
            int localY = y - getY();

            if (localX >= 0 && localX < getWidth() && localY >= 0 && localY < getHeight()) {
                onPointerAction(type, localX, localY);
                return true;
            }
        }
        // Presses made while busy, or outside the widget, still notify the subclass as type 21 at
        // 0,0.
        onPointerAction((byte) 21, 0, 0);
        return false;
    }

    protected abstract void onKeyAction(byte type, int action);

    protected abstract void onPointerAction(byte type, int localX, int localY);

    /**
     * For the host, the fields are returned as named; for a guest they are swapped, so
     * getMyTimeout returns opponentTimeout.
     */
    protected final long getMyTimeout() {
        return isHost ? myTimeout : opponentTimeout;
    }
    protected final long getOpponentTimeout() {
        return isHost ? opponentTimeout : myTimeout;
    }

    /**
     * Takes a plain int: multiplying by unitScale and converting back halves it, so 100 gives 50.
     * unscaleWidth instead expects a value already in MathUtil's fixed form and uses mul.
     */
    public static int scaleWidth(int width) {
        return MathUtil.toInt(width * unitScale);
    }

    public static int unscaleWidth(int width) {
        return MathUtil.toInt(MathUtil.mul(width, unitScale));
    }

    /**
     * The result stays in fixed form; 10 pixels become the fixed value of 20.
     */
    public static int toWorld(int pixels) {
        return pixels * scaledWidth;
    }

    public abstract void onDataReceived(int offset, byte[] data, int length);

    public final void onResume() {
        UiUtil.switchToMainScreenIfLandscape();
    }

    public final void showMessage(String text) {
        org.kalmeo.kuix.core.f.a(org.kalmeo.kuix.core.f.a_14(text), 2);
    }

    public final void showWarning(String text) {
        showPrompt(text, false);
    }

    public final void showPrompt(String text, boolean canCancel) {
        org.kalmeo.kuix.core.f.a(org.kalmeo.kuix.core.f.a_14(text), 8);
    }

    public final void hideDialog() {
        ProgressOverlay.hideActivity();
    }

    public final void showActivity(String text) {
        ProgressOverlay.showActivity(org.kalmeo.kuix.core.f.a_14(text));
    }

    /**
     * Static setters let other classes store their popups here, so onPause can dispose them.
     */
    static PopupBox setPanelB(GameScreen screen, PopupBox panel) {
        screen.panelB = panel;
        return panel;
    }

    static PopupBox setPanelA(GameScreen screen, PopupBox panel) {
        screen.panelA = panel;
        return panel;
    }

    static TextSlider getTopBarController(GameScreen screen) {
        return screen.topBarController;
    }

    static Element getTopBarPanel(GameScreen screen) {
        return screen.topBarPanel;
    }
}
