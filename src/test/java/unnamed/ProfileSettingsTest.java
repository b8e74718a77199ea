/*
 * Drives the app through the profile, the user ranks, About, the settings and the data clear on
 * one account, created once before the steps. JUnit's name-ascending order runs step1 to step5 in
 * sequence. Each step fires UI actions through AppDriver, waits for a frame or a text, then checks
 * the server's copy of the user or the app's account state. The browser vector gathers the
 * emulator's message texts, and step2 looks in it for the web page. The last step must come last:
 * it clears the stores, waits for the app to end and restarts it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.kalmeo.kuix.core.f;
import org.nordetec.MainMidlet;

/**
 * The profile, the user ranks, About, the settings and the data clear on one account, in this
 * order: the data clear ends the app, and a second start of the phone then begins without an
 * account.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProfileSettingsTest {

    /** The URLs the app handed to the phone's browser (MIDlet.platformRequest). */
    static final java.util.Vector browser = new java.util.Vector();

    @BeforeClass
    public static void startApp() throws Exception {
        // A new temporary user.home, set before the app starts, gives this run's phone a home
        // directory of its own.
        java.io.File home = java.nio.file.Files.createTempDirectory("phone").toFile();
        System.setProperty("user.home", home.getPath());
        System.setProperty("app.rms", "file");
        // Each message text the emulator shows is added to browser, so later steps can search
        // everything the app handed out.
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                browser.addElement(text);
            }
        });
        AppDriver.start(true);
        AppDriver.createAccount("erin", "secret1");
    }

    @Test
    public void step1ProfileInfoLineRotatesAndStatusIsSent() throws Exception {
        AppDriver.fire("profile");
        AppDriver.waitForFrame(ProfileScreen.class);
        AppDriver.waitForText("Heads: 3");
        AppDriver.waitForText("Current rank");
        // The status is sent with spaces around it, and the server check below expects it without
        // them, so the spaces must be stripped on the way.
        AppDriver.fire("cso", "  Out for lunch ");
        AppDriver.answer(true);
        // The status reaches the server some time after the answer, so the check polls; an
        // IOException counts as not yet.
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                try {
                    return AppDriver.serverGet("/getUser.xml", "erin", "secret1").indexOf("<status>Out for lunch</status>") != -1;
                } catch (java.io.IOException e) {
                    return false;
                }
            }
        });
    }

    @Test
    public void step2UserRanksAfterARefusalThenTheWebPage() throws Exception {
        AppDriver.fire("userranks");
        AppDriver.waitForText("Download the user ranks?");
        AppDriver.answer(false);
        // The refusal must lead back to the profile, where the same action is offered again and
        // accepted this time.
        AppDriver.waitForFrame(ProfileScreen.class);
        AppDriver.fire("userranks");
        AppDriver.answer(true);
        AppDriver.waitForText("Legend");
        String texts = AppDriver.texts();
        // the current rank is named as the list names it
        assertTrue(texts, texts.startsWith("Current rank Rookie\nRookie\n") && texts.indexOf("Runner") != -1);
        assertTrue(texts.indexOf("2500 RP") != -1);
        AppDriver.fire("gotoWeb");
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                // Vector.toString joins every recorded text, so the URL is found whichever message
                // carried it.
                return browser.toString().indexOf("http://games.example/en/Account/Userranks/") != -1;
            }
        });
        AppDriver.fire("back");
        AppDriver.fire("back");
        AppDriver.waitForFrame(MainMenuScreen.class);
    }

    @Test
    public void step3AboutShowsVersionAndTraffic() throws Exception {
        AppDriver.fire("about");
        AppDriver.waitForFrame(AboutScreen.class);
        AppDriver.waitForText("Game Client v1.0.2");
        String texts = AppDriver.texts();
        // (?s) lets .* cross line breaks; the three lines must follow each other, each with a
        // decimal size and an optional k, as in "Received: 1.5kB".
        assertTrue(texts, texts.matches("(?s).*\nReceived: [0-9.]+k?B\nSent: [0-9.]+k?B\nTotal: [0-9.]+k?B\n.*"));
        AppDriver.fire("back");
        AppDriver.waitForFrame(MainMenuScreen.class);
    }

    @Test
    public void step4SettingsAreSavedAndShownAgain() throws Exception {
        final PlayerState app = MainMidlet.account;
        AppDriver.fire("settings");
        AppDriver.waitForFrame(MenuController.class);
        // two values instead of three: the applier refuses them and keeps the settings
        AppDriver.fire("save", "false", "false");
        AppDriver.waitForText("Unexpected error");
        AppDriver.answer(true);
        assertTrue(app.isSfxOn() && app.isAskConnection());
        // The three values map to sfx, vibration and ask-connection, as the checks below show:
        // false, true, false.
        AppDriver.fire("save", "false", "true", "false");
        AppDriver.waitForText("Settings saved");
        AppDriver.answer(true);
        assertFalse(app.isSfxOn() || app.isAskConnection());
        assertTrue(app.isVibrationOn());
        AppDriver.fire("vp", "0.5");
        java.lang.reflect.Field volume = MidiPlayer.class.getDeclaredField("volume");
        volume.setAccessible(true);
        // Half of 127 is 63.5, and the player's volume field holds 64.
        assertEquals(64, volume.getInt(MidiPlayer.getInstance()));
        AppDriver.fire("saveAndBack", "true", "false", "true");
        AppDriver.waitForFrame(MainMenuScreen.class);
        // The settings saved on leaving are applied later, so the test polls until all three
        // values match true, false, true.
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return app.isSfxOn() && !app.isVibrationOn() && app.isAskConnection();
            }
        });
        AppDriver.fire("settings");
        AppDriver.waitForFrame(MenuController.class);
        // The components are read on the worker thread.
        AppDriver.onWorker(new Runnable() {
            public void run() {
                assertEquals("true", f.a_3().a_2().findComponent("sfx").getAttribute("selected"));
                assertEquals("false", f.a_3().a_2().findComponent("vbr").getAttribute("selected"));
                // the volume set before, 64 of 127, where 79 was
                assertTrue(((String) f.a_3().a_2().findComponent("vol").getAttribute("value")).startsWith("0.50"));
            }
        });
        AppDriver.fire("selLang", "de");
        // The chosen locale is already in the stored account when selLang returns.
        assertEquals("de", app.loadAccount().getLocale());
        AppDriver.waitForFrame(MenuController.class);
        AppDriver.waitForText("Deutsch\n(current)");
    }

    @Test
    public void step5ClearDataKeepsTheLogOnly() throws Exception {
        // A one-slot array lets the Runnable hand its list back to the test.
        final java.util.List[] stores = new java.util.List[1];
        Runnable list = new Runnable() {
            public void run() {
                try {
                    // Opening LogRS with create set makes sure it exists, so each listing includes
                    // it.
                    RecordStore.openRecordStore("LogRS", true).closeRecordStore();
                    stores[0] = java.util.Arrays.asList(RecordStore.listRecordStores());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        AppDriver.fire("askcd");
        AppDriver.answer(false);
        AppDriver.onWorker(list);
        // After the refusal, the account store Acc is still there.
        assertTrue(stores[0].contains("Acc"));
        AppDriver.fire("askcd");
        AppDriver.answer(true);
        AppDriver.waitForText("All data was cleared");
        AppDriver.onWorker(list);
        assertEquals(java.util.Arrays.asList("LogRS"), stores[0]);
        AppDriver.answer(true);
        // The app has ended once the worker queue stops running, and only then may it be started
        // again.
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return !WorkerQueue.INSTANCE.isRunning();
            }
        });
        // The second start finds no account, so it opens the account screen.
        assertEquals(AccountScreenController.class.getName(), AppDriver.restartElsewhere());
    }
}
