/*
 * Drives one account through three ordered steps: achievements, then the shop, then the heads. The
 * steps share the app started once in startApp, the browser log of the emulator's messages, and
 * the heads the server stores for the account. Step 1 earns an achievement on the server and
 * checks the list's sorts and its detail popup. Step 2 follows the buy link and redeems a code
 * that adds a fourth head, and step 3 sorts the heads, activates one and frees the redeemed one.
 * NAME_ASCENDING turns the stepN names into the run order, and each step starts from the screen
 * and head count the one before leaves.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.kalmeo.kuix.core.f;
import org.nordetec.MainMidlet;

/**
 * Achievements, the shop and the heads on one account, in this order: the head that the shop's code
 * gives is the one that is freed. The account is the server's first (id 1), so its starter heads
 * are the characters 8 (Rose), 21 (Fira) and 34 (Dr Smirk), Rose the active one; the code gives 37
 * (Paperhead).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HeadsShopTest {

    /**
     * Collects the text of each message the emulator reports through its listener; step 2 searches
     * its toString for the buy URL.
     */
    static final Vector browser = new Vector();

    @BeforeClass
    public static void startApp() throws Exception {
        // The listener is added before the start, so that messages from the start are caught as
        // well.
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                browser.addElement(text);
            }
        });
        AppDriver.start(true);
        AppDriver.createAccount("frank", "secret1");
    }

    static User user() {
        // Called at each check rather than held, so each assertion sees whatever loadAccount
        // returns at that moment.
        return MainMidlet.account.loadAccount();
    }

    static int serverHeads() throws Exception {
        // Counts heads by splitting the server's XML on the opening tag: three <head> tags give 4
        // pieces, and 4 - 1 = 3.
        return AppDriver.serverGet("/getUserHeads.xml", "frank", "secret1").split("<head>").length - 1;
    }

    /** The order of a sorted list, told by the index of each text in the shown texts. */
    static void assertShownInOrder(String... texts) {
        String shown = AppDriver.texts();
        // Compares neighbouring pairs, so three texts take two checks; the whole shown text is the
        // failure message.
        for (int i = 1; i < texts.length; i++) {
            assertTrue(shown, shown.indexOf(texts[i - 1]) < shown.indexOf(texts[i]));
        }
    }

    @Test
    public void step1AchievementsListSortDetailsAndRefresh() throws Exception {
        // a friend made elsewhere earns "First friend" on the server
        AppDriver.serverGet("/addUser.xml?nickname=gina&password=secret1", null, null);
        // The friendship is made directly on the server, with a checksum hashed from the user id
        // and the salt, so the app only learns of it when it asks.
        AppDriver.serverGet("/addP2PFriends.xml?count=1&user_ids=2&checksum=" + Hashing.hashString("2CHECKSUM_SALT"),
                "frank", "secret1");
        AppDriver.fire("profile");
        AppDriver.fire("achievements");
        // Still 0 of 6, because the app has not asked the server since the friendship was added.
        AppDriver.waitForText("Achievements: 0 / 6");
        // The refresh first asks for confirmation; a yes fetches the achievements and the count
        // becomes 1 of 6.
        AppDriver.fire("askUpd");
        AppDriver.answer(true);
        AppDriver.waitForText("Achievements: 1 / 6");
        AppDriver.fire("isEarnedSort");
        // The earned-first sort puts the earned First friend ahead of the unearned First win,
        // though both give 5.
        assertShownInOrder("First friend (5)", "First win (5)");
        // a secret achievement keeps its own name for the sort
        AppDriver.fire("nameSort");
        assertShownInOrder("Secret achievement (15)", "First friend (5)", "First win (5)", "Five friends (10)");
        AppDriver.fire("rpSort");
        // Ascending by points: 10, then 15, then 20.
        assertShownInOrder("Five friends (10)", "Secret achievement (15)", "Ten wins (20)");
        Achievement earned = null;
        // Keeps the last earned achievement met in the map; only First friend is earned by now, so
        // that is the one shown.
        for (FilteredIterator it = user().getAchievementsMap().resolveValue("achievementsMap", false); it.hasNext();) {
            Achievement a = (Achievement) it.next();
            if (a.isEarned()) {
                earned = a;
            }
        }
        // Opens the detail popup, which shows the description and, once the achievement is earned,
        // its date.
        AppDriver.fire("showInfo", earned);
        AppDriver.waitForText("Make a friend.");
        AppDriver.waitForText("Earned on");
        AppDriver.answer(true);
        // The first back leaves the achievements and the second leaves the profile.
        AppDriver.fire("back");
        AppDriver.fire("back");
        AppDriver.waitForFrame(MainMenuScreen.class);
    }

    @Test
    public void step2ShopBuyIsUnpaidAndACodeGivesOneHeadOnce() throws Exception {
        AppDriver.fire("shop");
        // The shop's first visit shows a help popup before the list, and answer(true) dismisses
        // it.
        AppDriver.waitForFrame(HelpPopup.class);
        AppDriver.answer(true);
        AppDriver.waitForText("Jankel");
        // Selects character 2, whose id the buy URL then carries.
        AppDriver.fire("select", Character.getCharacter(2));
        AppDriver.waitForFrame(BuyHeadScreen.class);
        AppDriver.fire("buy");
        // Buying is seen only as a URL in the browser log, with the character id and the language.
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return browser.toString().indexOf("/gotoOVI.xml?character_id=2&language=en") != -1;
            }
        });
        // The buy changed nothing on the server: only the three starter heads are there.
        assertEquals(3, serverHeads());
        AppDriver.fire("back");
        // Back from the buy screen leads to the redeem screen.
        AppDriver.waitForFrame(RedeemScreen.class);
        // 11 characters counting the dashes, below the 12 the app accepts, so it is refused before
        // the server is asked.
        AppDriver.fire("redeem", "ABCD-EFGH-J");
        AppDriver.waitForText("Invalid code: from 12 to 14 characters");
        AppDriver.answer(true);
        // a code buys a head only when the stand-in holds it, and only once
        AppDriver.fire("redeem", " ABCD-EFGH-JKLM ");
        AppDriver.waitForText("This code is not valid or has already been used");
        AppDriver.answer(true);
        standin.StandIn.holdCode(AppDriver.server, "ABCD-EFGH-JKLM");
        AppDriver.fire("redeem", " ABCD-EFGH-JKLM ");
        AppDriver.waitForText("was added to your heads");
        AppDriver.answer(true);
        // A new head brings up a help popup after the success message.
        AppDriver.waitForFrame(HelpPopup.class);
        AppDriver.answer(true);
        // The three starter heads plus the redeemed one.
        assertEquals(4, user().getHeadsMap().size());
        // The same code in lower case is refused as well, and the server still counts 4 heads
        // afterwards.
        AppDriver.fire("redeem", "abcd-efgh-jklm");
        AppDriver.waitForText("This code is not valid or has already been used");
        AppDriver.answer(true);
        assertEquals(4, serverHeads());
        AppDriver.fire("back");
        AppDriver.waitForFrame(MainMenuScreen.class);
    }

    /** The heads of the list in the order shown. */
    static Vector shownHeads() throws Exception {
        final Vector heads = new Vector();
        // The widget tree is read on the worker. The children are walked in sibling order, so the
        // vector keeps the order shown on screen.
        AppDriver.onWorker(new Runnable() {
            public void run() {
                Element list = f.a_3().a_2().findComponent("myHeadList");
                for (Element e = list.getFirstChild(); e != null; e = e.nextSibling) {
                    heads.addElement(e.getAttribute("dataprovider"));
                }
            }
        });
        return heads;
    }

    static String names(Vector heads) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < heads.size(); i++) {
            // Each name is followed by a comma, so four heads give "A,B,C,D,".
            sb.append(((CharacterHead) heads.elementAt(i)).getCharacter().getName()).append(',');
        }
        return sb.toString();
    }

    /** Opens the popup that frees the head, types the password and presses OK. */
    static void freeWithPassword(final String password) throws Exception {
        // Opens the popup, sets the password on the worker where the widget lives, then presses
        // OK.
        AppDriver.fire("fh");
        AppDriver.onWorker(new Runnable() {
            public void run() {
                ((MessageBox) f.a_3().a_2().findComponent("freePw")).setText(password);
            }
        });
        AppDriver.answer(true);
    }

    @Test
    public void step3HeadsSortActivateAndFreeWithThePassword() throws Exception {
        // The first visit to the heads screen shows a help popup.
        AppDriver.fire("headz");
        AppDriver.waitForFrame(HelpPopup.class);
        AppDriver.answer(true);
        AppDriver.fire("nameSort");
        Vector heads = shownHeads();
        assertEquals(4, heads.size());
        assertEquals("Dr Smirk,Fira,Paperhead,Rose,", names(heads));
        AppDriver.fire("groupSort");
        // The group sort lists the starter heads in their account order, with the redeemed head
        // after them.
        assertEquals("Rose,Fira,Dr Smirk,Paperhead,", names(shownHeads()));
        CharacterHead fira = null;
        CharacterHead redeemed = null;
        // Scans the name-sorted vector. The else branch picks the redeemed head, the only one
        // whose dog tag code starts with "2", and never a head named Fira.
        for (int i = 0; i < heads.size(); i++) {
            CharacterHead h = (CharacterHead) heads.elementAt(i);
            if ("Fira".equals(h.getCharacter().getName())) {
                fira = h;
            } else if (h.lookup("dogTagCode").toString().startsWith("2")) {
                redeemed = h;
            }
        }
        // only a head that is not active and did not come with the account can be freed
        assertEquals("false", fira.lookup("canBeFreed"));
        assertEquals("true", redeemed.lookup("canBeFreed"));

        // The first select of a head shows a help popup before the head screen.
        AppDriver.fire("select", fira);
        AppDriver.waitForFrame(HelpPopup.class);
        AppDriver.answer(true);
        AppDriver.waitForFrame(HeadController.class);
        AppDriver.fire("activateHead");
        AppDriver.waitForText("Fira is now your active head. Tell the server now?");
        AppDriver.answer(true);
        // After the yes, the server is polled until its active_head_id equals this head's id.
        final String firaId = fira.lookup("headId").toString();
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                try {
                    return AppDriver.serverGet("/getUser.xml", "frank", "secret1").indexOf("<active_head_id>" + firaId + "<") != -1;
                } catch (java.io.IOException e) {
                    // A failed request counts as not yet, so the polling goes on.
                    return false;
                }
            }
        });
        assertEquals("false", fira.lookup("isInactive"));
        AppDriver.fire("back");

        AppDriver.fire("select", redeemed);
        AppDriver.waitForFrame(HeadController.class);
        // A wrong password frees nothing: the server still has 4 heads.
        freeWithPassword("secret2");
        AppDriver.waitForText("Wrong password");
        AppDriver.answer(true);
        assertEquals(4, serverHeads());
        freeWithPassword("secret1");
        // Waits for the local map to drop to 3, then checks the server agrees.
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return user().getHeadsMap().size() == 3;
            }
        });
        assertEquals(3, serverHeads());
    }
}
