package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.kalmeo.kuix.core.f;
import org.nordetec.MainMidlet;

/**
 * The main menu's status line and account view, the sync, a second start with the stored account,
 * the help popups, the update check and a start that fails, on one account, in this order: the help
 * popup is hidden for good and shown again after a reset; the update ends the app.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {

    @BeforeClass
    public static void startApp() throws Exception {
        // File record stores under a home of its own, so that a second start finds the account.
        java.io.File home = java.nio.file.Files.createTempDirectory("phone").toFile();
        System.setProperty("user.home", home.getPath());
        System.setProperty("app.rms", "file");
        AppDriver.start(true);
        AppDriver.fire("newuser");
        AppDriver.fire("nusbmt", "dave", "secret1");
        AppDriver.waitForFrame(HelpPopup.class);
        AppDriver.onWorker(new Runnable() {
            public void run() {
                ((CheckBox) f.a_3().a_2().findComponent("hideCB")).setSelected(true);
            }
        });
        AppDriver.answer(true);
        AppDriver.answer(true);
        AppDriver.waitForFrame(MainMenuScreen.class);
    }

    @Test
    public void step1StatusLineAndAccountView() throws Exception {
        AppDriver.fire("cso", "Ready to play");
        AppDriver.answer(true);
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                try {
                    return AppDriver.serverGet("/getUser.xml", "dave", "secret1").indexOf("Ready to play") != -1;
                } catch (java.io.IOException e) {
                    return false;
                }
            }
        });
        String shown = MainMidlet.account.getString("showAccount");
        AppDriver.fire("toogleAccountInfo");
        assertFalse(shown.equals(MainMidlet.account.getString("showAccount")));
    }

    @Test
    public void step2SyncBringsTheHeadsAndFriendsAddedElsewhere() throws Exception {
        final int heads = MainMidlet.account.loadAccount().getHeadsMap().size();
        standin.StandIn.holdCode(AppDriver.server, "ABCD-EFGH-JK");
        AppDriver.serverGet("/redeemCode.xml?code=ABCD-EFGH-JK", "dave", "secret1");
        AppDriver.serverGet("/addUser.xml?nickname=erin&password=secret1&uid=u2&mobile_version=1.0.2", null, null);
        String erin = AppDriver.serverGet("/getUser.xml", "erin", "secret1");
        String id = erin.substring(erin.indexOf("<id>") + 4, erin.indexOf("</id>"));
        AppDriver.serverGet("/addP2PFriends.xml?count=1&user_ids=" + id + "&checksum="
                + Hashing.hashString(id + "CHECKSUM_SALT").toLowerCase(), "dave", "secret1");
        AppDriver.serverGet("/setUserStatus.xml?status=Back%20soon", "dave", "secret1");
        AppDriver.fire("sync");
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                User user = MainMidlet.account.loadAccount();
                return user.getHeadsMap().size() == heads + 1 && user.getFriendsMap().size() == 1;
            }
        });
        // the status field, then the account row, show the synced user
        AppDriver.waitForText("Back soon");
        AppDriver.fire("toogleAccountInfo");
        AppDriver.onWorker(new Runnable() {
            public void run() {
                try {
                    assertEquals("Back soon", ((User) GamesTest.field(CommunityTest.widget(AppDriver.screen(), UserRow.class), "user")).getStatus());
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
    }

    @Test
    public void step3StoredAccountAndHelpShownOnceUntilReset() throws Exception {
        // A second start goes straight to the main menu, with the help hidden for good.
        assertEquals(MainMenuScreen.class.getName(), AppDriver.restartElsewhere());
        AppDriver.fire("resetHelp");
        AppDriver.waitForFrame(HelpPopup.class);
        AppDriver.answer(true);
    }

    @Test
    public void step4UpdateIsOfferedAndEndsTheApp() throws Exception {
        AppDriver.fire("checkUpd");
        AppDriver.waitForText("You have the latest version");
        AppDriver.answer(true);
        AppDriver.serverGet("/getUser.xml?mobile_version=1.1.0", "dave", "secret1");
        AppDriver.fire("checkUpd");
        AppDriver.waitForText("A new version is available");
        AppDriver.answer(true);
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return !WorkerQueue.INSTANCE.isRunning();
            }
        });
    }

    @Test
    public void step5ADamagedStoreEndsTheStartInTheErrorAlert() throws Exception {
        // the stored settings now name a last opponent of 2 GB, which no phone can read
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("Acc", false);
        byte[] data = store.getRecord(1);
        java.nio.ByteBuffer.wrap(data).putInt(data.length - 12, Integer.MAX_VALUE);
        store.setRecord(1, data, 0, data.length);
        store.closeRecordStore();
        assertEquals("The application could not start", AppDriver.restartElsewhere());
    }
}
