package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.nordetec.MainMidlet;

/**
 * The Facebook connection and shares on one account, kate, who made a friend, liam, and has the
 * achievement for it: a share refused before connecting, the connection from the settings (the
 * browser visit that the phone hands out is made here, as the user's browser would make it, then
 * the app comes back to the front), and the four shares as the game and chat screens ask
 * FacebookConnector for them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FacebookTest {

    static int kate;
    static int liam;

    @BeforeClass
    public static void startApp() throws Exception {
        AppDriver.start(true);
        AppDriver.serverGet("/addUser.xml?nickname=liam&password=secret1", null, null);
        AppDriver.createAccount("kate", "secret1");
        kate = id("kate");
        liam = id("liam");
        AppDriver.serverGet("/addP2PFriends.xml?count=1&user_ids=" + liam + "&checksum="
                + Hashing.hashString(liam + "CHECKSUM_SALT"), "kate", "secret1");
        AppDriver.fire("sync");
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return MainMidlet.account.loadAccount().getFriendsMap().size() == 1;
            }
        });
        // the achievement for the friend comes with the achievements' download
        AppDriver.fire("profile");
        AppDriver.fire("achievements");
        AppDriver.waitForFrame(AchievementsController.class);
        AppDriver.fire("yes");
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return achievement(5) != null && achievement(5).isEarned();
            }
        });
        AppDriver.fire("back");
        AppDriver.fire("back");
        AppDriver.fire("settings");
        AppDriver.waitForFrame(MenuController.class);
    }

    static int id(String nickname) throws Exception {
        Matcher m = Pattern.compile("<user><id>(\\d+)</id>").matcher(AppDriver.serverGet("/getUser.xml", nickname, "secret1"));
        assertTrue(m.find());
        return Integer.parseInt(m.group(1));
    }

    /** The opponent or new friend whom a challenge room hands to FacebookConnector. */
    static User liam() {
        return new User(liam, -1, "", "", "liam", "", "", "en", true, false, 0, new UserRank(), false, "", "");
    }

    static Achievement achievement(int id) {
        return (Achievement) MainMidlet.account.loadAccount().getAchievementsMap().getCache().get(new Integer(id));
    }

    /** The app goes to the background and comes back, as when the browser is left. */
    static void backToFront() throws Exception {
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
    }

    /** Asks FacebookConnector for a share on the worker, as a screen's handleEvent does. */
    static void share(final String what) throws InterruptedException {
        AppDriver.onWorker(new Runnable() {
            public void run() {
                FacebookConnector fb = FacebookConnector.getInstance();
                fb.init(MainMidlet.account, (UiCallback) AppDriver.frame());
                if (what.equals("shareGR")) {
                    fb.uploadGameResult(liam(), GameMode.fromCode((byte) 105));
                } else if (what.equals("shareAchi")) {
                    AchievementScreenState earned = new AchievementScreenState();
                    earned.addProperty("achievements", achievement(5));
                    fb.uploadAchievements(earned);
                } else if (what.equals("shareFirstFriend")) {
                    fb.uploadFirstFriend(liam());
                } else {
                    fb.uploadFriends();
                }
            }
        });
    }

    @Test
    public void step1AShareBeforeConnectingIsRefused() throws Exception {
        share("shareFriends");
        AppDriver.waitForText("Connect to Facebook first in the settings");
        AppDriver.answer(true);
    }

    @Test
    public void step2ConnectFromTheSettingsRetriedAfterTheBrowserWasNotVisited() throws Exception {
        int heads = MainMidlet.account.loadAccount().getHeadsMap().size();
        AppDriver.fire("connectFB");
        backToFront();
        AppDriver.waitForText("Facebook is not connected yet. Try again?");
        AppDriver.answer(true);
        AppDriver.serverGet("/doFacebookAuth.php?user_id=" + kate, null, null);
        backToFront();
        AppDriver.waitForText("Connected to Facebook");
        AppDriver.answer(true);
        assertTrue(MainMidlet.account.loadAccount().isFacebookEnabled());
        // the account stays, with its heads
        assertEquals(heads, MainMidlet.account.loadAccount().getHeadsMap().size());
        assertTrue(AppDriver.texts().indexOf("Connect to Facebook") == -1);
    }

    @Test
    public void step3TheFourShares() throws Exception {
        String[] shares = { "shareGR", "shareAchi", "shareFirstFriend", "shareFriends" };
        for (int i = 0; i < shares.length; i++) {
            share(shares[i]);
            AppDriver.waitForText("Shared on Facebook");
            AppDriver.answer(true);
        }
        assertEquals("[kate played game 105 against liam, kate earned achievements 5, kate made a first friend: liam, "
                + "kate has 1 friends]", standin.StandIn.shared(AppDriver.server, kate).toString());
    }
}
