/*
 * Application entry point on a Kuix MIDlet. The constructor captures the name, platform and
 * version, and the lifecycle hooks start the shared services once, pause music and tear everything
 * down. initDesktopContent loads the game config, reads or creates the stored account, and pushes
 * either the main menu or the account screen, depending on whether a user loads; failures end in
 * an exit dialog or a fatal report. parseExpression evaluates the small sums used in UI attribute
 * values. getUniqueIdentifier takes the device identity from IMEI properties or the Bluetooth
 * address.
 */
package org.nordetec;

import java.io.EOFException;

import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.Display;

import org.kalmeo.kuix.core.KuixMIDlet;
import org.kalmeo.kuix.core.f;
import org.kalmeo.kuix.core.h;

import unnamed.AccountScreenController;
import unnamed.CharacterHead;
import unnamed.Desktop;
import unnamed.FacebookConnector;
import unnamed.FormatException;
import unnamed.GameConfig;
import unnamed.GlobalFlag;
import unnamed.Languages;
import unnamed.MainMenuScreen;
import unnamed.MidiPlayer;
import unnamed.PlayerState;
import unnamed.RecordStoreHelper;
import unnamed.TaskQueue;
import unnamed.TreeNode2;
import unnamed.UiUtil;
import unnamed.User;
import unnamed.WorkerQueue;
import unnamed.DebugLog;

public class MainMidlet extends KuixMIDlet {

    public static String MIDLET_NAME;
    public static String PLATFORM;
    public static String CLIENT_VERSION_STR;
    public static byte[] CLIENT_VERSION;
    /**
     * Seconds the client clock lags the server. currentTimeMillis adds it, so a value of 5 moves
     * the result forward by 5000 ms.
     */
    public static long CLIENT_BEHIND_SERVER = 0;

    /**
     * Checked only in c(), where it triggers deleteRecordStoresExcept(null) at shutdown, with any
     * failure ignored.
     */
    public static boolean OFFLINE_MODE = false;

    public static final byte MAJOR = 0;
    public static final byte MINOR = 1;
    public static final byte MICRO = 2;
    /**
     * Tried in order by getUniqueIdentifier; the first non-empty value wins.
     */
    private static final String[] IMEI_PROPERTY_KEYS = new String[]{
            "IMEI",
            "phone.imei",
            "com.nokia.IMEI",
            "com.nokia.mid.imei",
            "com.sonyericsson.imei",
            "com.motorola.IMEI",
            "com.samsung.imei",
            "com.siemens.imei"
    };

    /* Members */

    private boolean started = false;
    /**
     * Shared player record, cleared and rebuilt by initDesktopContent. fetchBluetoothAddress
     * dereferences it, so it must be set before getUniqueIdentifier runs.
     */
    public static PlayerState account;

    public static long currentTimeMillis() {
        return System.currentTimeMillis() +
                CLIENT_BEHIND_SERVER * 1000L;
    }

    public MainMidlet() {
        MIDLET_NAME = getDefault().getAppProperty("MIDlet-Name");
        PLATFORM = System.getProperty("microedition.platform");
        CLIENT_VERSION_STR = getDefault().getAppProperty("MIDlet-Version");
        // The version string from the descriptor is split on "." by TreeNode2.parseByteArray.
        CLIENT_VERSION = TreeNode2.parseByteArray(CLIENT_VERSION_STR, ".");
    }

    // Starts the shared services, only once until stopped
    protected final void a_2() {
        // Makes repeated start calls no-ops; c() clears the flag so a later start initialises
        // again.
        if (started) {
            return;
        }

        try {
            MidiPlayer.setDisplay(Display.getDisplay(this));
            TaskQueue.getInstance().start();

            WorkerQueue.INSTANCE.setInterval(30);
            f.a_3().a(16);
        } catch (Throwable t) {
            fatal(t.getClass().getName() + " in MainMidlet.startApp()", t);
        }

        // The flag is set even after fatal has reported a failure, so a failed start is not
        // retried on the next call.
        started = true;
    }

    /**
     * Only the music pauses; the task queue started in a_2 keeps running.
     */
    protected final void b() {
        MidiPlayer.getInstance().pause();
    }

    /**
     * Undoes a_2: it stops the music and the task queue, waits on the debug log barrier, and then
     * clears started.
     */
    protected final void c() {

        if (OFFLINE_MODE) {
            try {
                RecordStoreHelper.deleteRecordStoresExcept(null);
            } catch (Exception e) {
            }
        }

        MidiPlayer.getInstance().stop(true);
        TaskQueue.getInstance().stop();

        DebugLog.syncBarrier();

        started = false;
    }


    protected final void d() {
        MidiPlayer.getInstance().pause();
    }

    protected final void e() {
        // Skipped until GameConfig.instance exists, which initDesktopContent sets up through
        // GameConfig.load().
        if (GameConfig.instance == null) {
            return;
        }

        // Retrieve Facebook user infos, if requested
        if (FacebookConnector.getInstance().isConnectRequested()) {
            FacebookConnector.getInstance().fetchUser();
        }
    }

    // Creates the converter used to build the application's widgets
    protected final h a() {
        return new ComponentHandler(this);
    }

    /**
     * Parses an integer and strips an optional 's' or 't' suffix. For values below about 21
     * million, the scaling and the clamp leave the number as parsed, so "5s", "5t" and "5" all
     * give 5. An empty string throws StringIndexOutOfBoundsException, and non-digits throw
     * NumberFormatException.
     */
    private static int parseDuration(String str) {
        final char suffix = str.charAt(str.length() - 1);
        if (suffix == 's') {
            int secDur = Integer.parseInt(str.substring(0, str.length() - 1));
            secDur = 100 * secDur / 100;
            if (secDur > 0) {
                secDur = Math.max(1, secDur);
            }
            return secDur;
        } else if (suffix == 't') {
            int tickDur = Integer.parseInt(str.substring(0, str.length() - 1));
            tickDur = 100 * tickDur / 100;
            if (tickDur > 0) {
                tickDur = Math.max(1, tickDur);
            }
            return tickDur;
        } else {
            return Integer.parseInt(str);
        }
    }

    /**
     * Splits at the first '+', or else at the first '-', unless that character comes first.
     * "10s-2" gives 8, and "-4" is one negative term. Only one operator is applied: "1+2+3" passes
     * "2+3" to parseDuration, which throws NumberFormatException.
     */
    static int parseExpression(MainMidlet appMidlet, String expr) {
        int idx;
        if (((idx = expr.indexOf('+')) != -1) && (idx != 0)) {
            return parseDuration(expr.substring(0, idx)) + parseDuration(expr.substring(idx + 1));
        } else if (((idx = expr.indexOf('-')) != -1) && (idx != 0)) {
            return parseDuration(expr.substring(0, idx)) - parseDuration(expr.substring(idx + 1));
        } else {
            return parseDuration(expr);
        }
    }

    /**
     * ComponentHandler.a_4 picks its sizes from GlobalFlag.hasPointerEvents().
     */
    public void initDesktopStyles() {
        // Pointer events support
        GlobalFlag.setPointerEvents(f.a_3().hasPointerEvents());
    }

    public void processDebugInfosKeyEvent() {
    }

    public void initDesktopContent(Desktop desktop) {
        try {
            // Cleared first so that a failed load leaves no account from an earlier
            // initialisation.
            account = null;
            try {
                GameConfig.load();
                final GameConfig config = GameConfig.instance;

                // Check compatibility version of game config file

                if (34 != config.getFormatVersion()) {
                    throw new FormatException();
                }

                if (config.hasCriticalMessage()) {
                    // This plain Exception skips the inner catches and reaches the outer catch
                    // (Exception), which passes the message to f.a with the "!exit" action.
                    throw new Exception(config.getCriticalMessage());
                }


                account = (PlayerState) RecordStoreHelper.loadRecord(
                        "Acc",
                        PlayerState.class
                );
            } catch (EOFException eof) {
                RecordStoreHelper.deleteAllRecordStores();
                GameConfig.load();
            } catch (FormatException fmt) {
                RecordStoreHelper.deleteAllRecordStores();
                GameConfig.load();
            }


            // Captured before creation so that MainMenuScreen learns whether this run made the
            // account.
            final boolean createAccountRequired = (account == null);

            if (createAccountRequired) {
                account = new PlayerState();
                account.setName("Acc");
                account.setId(1);
                account.detectCapabilities();
                // account is already set here, as fetchBluetoothAddress requires. A
                // BluetoothException from it lands in the E_BT_0 catch.
                account.setNickname(getUniqueIdentifier());
                RecordStoreHelper.saveRecord(account);
            }

            // getUniqueIdentifier can return null when no IMEI is found and Bluetooth is
            // unsupported, so a stored nickname can be missing.
            if (account.getNickname() == null || account.getNickname().equals("")) {
                account.setNickname(getUniqueIdentifier());
            }

            User user = null;

            // If loadAccount returns null, the account screen is pushed below instead of the main
            // menu.
            if (null != (user = account.loadAccount())) {
                user.getHeadsMap();
                user.getFriendsMap();
                user.getAchievementsMap();

                user.setActiveHead((CharacterHead) user.getHeadsMap().get(user.getActiveHeadId()));

            }

            if (null != user) {
                // Messages load in the device language when it is supported, and otherwise in the
                // default language.
                UiUtil.loadMessages(AccountScreenController.isLanguageSupported(f.a_15()) ? f.a_15() : Languages.DEFAULT.getCode());
                f.a().push(
                        new MainMenuScreen(
                                account,
                                createAccountRequired
                        )
                );
            } else {
                f.a().push(
                        new AccountScreenController(account)
                );
            }
        } catch (BluetoothException bluetoothException) {
            UiUtil.loadMessages(AccountScreenController.isLanguageSupported(f.a_15()) ? f.a_15() : Languages.DEFAULT.getCode());
            f.a(f.a_14("E_BT_0"), 8, "!exit", null);
        } catch (Exception e) {
            f.a(
                    e.getMessage(),
                    8,
                    "!exit",
                    null
            );
        } catch (Throwable t) {
            UiUtil.loadMessages(AccountScreenController.isLanguageSupported(f.a_15()) ? f.a_15() : Languages.DEFAULT.getCode());
            fatal(f.a_14("E_STARTUP"), t);
        }
    }

    public int getInitializationBackgroundColor() {
        return 0x000000;
    }

    public int getInitializationMessageColor() {
        return 0xFFFFFF;
    }

    public String getInitializationMessage() {
        return null;
    }

    public String getInitializationImageFile() {
        return "/splash.png";
    }

    /**
     * Null and empty properties are skipped. If no IMEI property is set, the Bluetooth address is
     * returned, and that can be null when the account reports no Bluetooth support.
     */
    public String getUniqueIdentifier() throws BluetoothException {
        for (int i = 0; i < IMEI_PROPERTY_KEYS.length; i++) {
            final String number = System.getProperty(IMEI_PROPERTY_KEYS[i]);
            if (number != null && !number.equals("")) {
                return number;
            }
        }
        return fetchBluetoothAddress();
    }

    /**
     * Any exception from the Bluetooth stack becomes a BluetoothException. Only a non-empty
     * address is stored on the account, but an empty one is still returned.
     */
    private String fetchBluetoothAddress() throws BluetoothException {
        String btAddr = null;
        if (account.isBtSupported()) {
            try {
                final LocalDevice localDevice = LocalDevice.getLocalDevice();
                btAddr = localDevice.getBluetoothAddress();
            } catch (Exception e) {
                throw new BluetoothException(this);
            }
            if (btAddr != null && !btAddr.equals("")) {
                account.setBtAddress(btAddr);
            }
        }
        return btAddr;
    }
}
