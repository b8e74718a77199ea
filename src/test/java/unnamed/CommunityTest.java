package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.kalmeo.kuix.core.f;
import org.nordetec.MainMidlet;

/**
 * The community screens on one account, fred, among players who use the stand-in as other clients
 * would: the news and a link of an item, leaderboards computed from the players' game results,
 * friends met over Bluetooth uploaded and removed, and the block list; each with a harmless mistake
 * and the error paths that the screens check.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CommunityTest {

    /** User id and active head id of each player. */
    static int[] bob;
    static int[] dora;

    static final StringBuffer requestedUrls = new StringBuffer();

    @BeforeClass
    public static void startApp() throws Exception {
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                requestedUrls.append(text).append('\n');
            }
        });
        AppDriver.start(true);
        AppDriver.serverGet("/addUser.xml?nickname=bob&password=secret1", null, null);
        AppDriver.serverGet("/addUser.xml?nickname=dora&password=secret1", null, null);
        AppDriver.createAccount("fred", "secret1");
        bob = ids("bob");
        dora = ids("dora");
        AppDriver.fire("community");
        AppDriver.waitForFrame(CommunityScreen.class);
    }

    static int[] ids(String nickname) throws Exception {
        Matcher m = Pattern.compile("<user><id>(\\d+)</id>.*?<active_head_id>(\\d+)</active_head_id>")
                .matcher(AppDriver.serverGet("/getUser.xml", nickname, "secret1"));
        assertTrue(m.find());
        return new int[] { Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) };
    }

    /** A round of game won by winner, sent by both players' clients, each its own copy. */
    static void result(int game, int[] winner, int[] loser, int round, String winnerName, String loserName)
            throws Exception {
        String record = game + "," + winner[0] + "," + loser[0] + "," + winner[1] + "," + loser[1] + ",1,1,11,11,"
                + round + ",60,2,0,";
        record += Hashing.hashString(record + "pd49zr3n").toUpperCase();
        AppDriver.serverGet("/addGameResults.xml?count=1&gr0=" + record, winnerName, "secret1");
        AppDriver.serverGet("/addGameResults.xml?count=1&gr0=" + record, loserName, "secret1");
    }

    /** Fires the action of the widget that shows the text, as a press on it does. */
    static void press(final String text) throws Exception {
        AppDriver.waitForText(text);
        AppDriver.onWorker(new Runnable() {
            public void run() {
                Element e = find(AppDriver.screen(), text);
                while (!(e instanceof ActionWidget)) {
                    e = e.parent;
                }
                ((ActionWidget) e).fireAction();
            }
        });
    }

    static Element find(Element e, String text) {
        if (e instanceof TextElement && text.equals(((TextElement) e).getText())) {
            return e;
        }
        for (Element c = e.getFirstChild(); c != null; c = c.nextSibling) {
            Element found = find(c, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The rows of the first list on the current screen. */
    static int rows() throws Exception {
        final int[] n = new int[1];
        AppDriver.onWorker(new Runnable() {
            public void run() {
                for (Element c = widget(AppDriver.screen(), ItemList.class).getFirstChild(); c != null; c = c.nextSibling) {
                    n[0]++;
                }
            }
        });
        return n[0];
    }

    /** The first widget of a class under e, e included. */
    static Element widget(Element e, Class type) {
        for (Element c = e.getFirstChild(); c != null && !type.isInstance(e); c = c.nextSibling) {
            Element found = widget(c, type);
            if (found != null) {
                return found;
            }
        }
        return type.isInstance(e) ? e : null;
    }

    /** A text of the row that shows the user, as its last layout made it. */
    static String rowText(String nickname, String field) {
        try {
            java.lang.reflect.Field user = UserRow.class.getDeclaredField("user");
            java.lang.reflect.Field text = UserRow.class.getDeclaredField(field);
            user.setAccessible(true);
            text.setAccessible(true);
            for (Element c = widget(AppDriver.screen(), ItemList.class).getFirstChild(); c != null; c = c.nextSibling) {
                if (nickname.equals(((User) user.get(c)).getNickname())) {
                    return (String) text.get(c);
                }
            }
            return null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Community, then Friends, on the phone that runs it: the one row is the friend; back to the main menu. */
    static void friendListed(final String nickname) throws Exception {
        AppDriver.fire("community");
        press(f.a_14("FRIENDS"));
        AppDriver.waitForFrame(HelpPopup.class);
        AppDriver.answer(true);
        AppDriver.waitForFrame(FriendsFrame.class);
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return rowText(nickname, "rankText") != null;
            }
        });
        assertEquals(1, rows());
        AppDriver.fire("back");
        AppDriver.fire("back");
        AppDriver.waitForFrame(MainMenuScreen.class);
    }

    static String serverFriends() throws Exception {
        return AppDriver.serverGet("/getFriends.xml", "fred", "secret1");
    }

    /** Lists, reads and follows the link of an item; reading clears the new-news count. */
    @Test
    public void step1NewsListItemAndItsLink() throws Exception {
        press(f.a_14("NEWS") + " 3");
        AppDriver.answer(true);
        press("2009-04-14: Leaderboards");
        AppDriver.waitForFrame(NewsScreen.class);
        press("More");
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return requestedUrls.indexOf("/news.html?id=2") != -1;
            }
        });
        AppDriver.fire("back");
        AppDriver.fire("back");
        AppDriver.waitForText(f.a_14("NEWS") + " 0");
        assertEquals(0, MainMidlet.account.getNewNews());
        // declining the download closes the list
        press(f.a_14("NEWS") + " 0");
        AppDriver.answer(false);
        AppDriver.waitForFrame(CommunityScreen.class);
    }

    /** Global ranking by points from every player's results; local: the user and friends only. */
    @Test
    public void step2LeaderboardOfAGame() throws Exception {
        result(101, bob, dora, 1, "bob", "dora");
        result(101, bob, dora, 2, "bob", "dora");
        result(101, dora, bob, 3, "dora", "bob");
        result(103, dora, bob, 1, "dora", "bob");
        press(f.a_14("LEADERBOARDS"));
        press(f.a_14("GMN_101"));
        AppDriver.waitForText("1. bob: 2 / 1, 7.0\n2. dora: 1 / 2, 5.0\n" + f.a_14("LOCAL") + "\n3. fred: 0 / 0, 0.0");
        press(f.a_14("GMN_103"));
        AppDriver.waitForText("1. dora: 1 / 0, 3.0\n2. bob: 0 / 1, 1.0\n" + f.a_14("LOCAL") + "\n3. fred: 0 / 0, 0.0");
        // a second press on a downloaded leaderboard downloads nothing again
        press(f.a_14("GMN_101"));
        Thread.sleep(500);
        String texts = AppDriver.texts();
        assertEquals(texts.indexOf("1. bob"), texts.lastIndexOf("1. bob"));
        AppDriver.fire("back");
        AppDriver.waitForFrame(CommunityScreen.class);
    }

    /** As a Bluetooth meeting does: the player is stored as a pending friend of the account. */
    static void meet(final int userId, final String nickname) throws Exception {
        AppDriver.onWorker(new Runnable() {
            public void run() {
                try {
                    XmlReader r = new XmlReader();
                    r.setInput(new java.io.ByteArrayInputStream(("<user><id>" + userId + "</id><nickname>" + nickname
                            + "</nickname><userrank>1</userrank><status/></user>").getBytes("UTF-8")), "UTF-8");
                    r.nextTag();
                    User met = new User();
                    met.parseFrom(r);
                    MainMidlet.account.addP2pFriend(met);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    /**
     * Friends met over Bluetooth are uploaded with their checksum and the list reloaded; a friend's
     * heads are shown and the friend removed after a declined first ask. An upload that the server
     * refuses keeps the pending friend for the next try.
     */
    @Test
    public void step3FriendsMetOverBluetoothDetailsAndRemoval() throws Exception {
        meet(bob[0], "bob");
        meet(dora[0], "dora");
        press(f.a_14("FRIENDS"));
        AppDriver.waitForFrame(HelpPopup.class);
        AppDriver.answer(true);
        AppDriver.fire("update");
        AppDriver.answer(true);
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return MainMidlet.account.getP2pFriendsCount() == 0 && !(AppDriver.frame() instanceof HelpPopup)
                        && AppDriver.texts().indexOf(f.a_14("ACT_GET_FRIENDS")) == -1;
            }
        });
        String uploaded = serverFriends();
        assertTrue(uploaded, uploaded.indexOf("<nickname>bob</nickname>") != -1 && uploaded.indexOf("<nickname>dora</nickname>") != -1);
        assertEquals(0, MainMidlet.account.listP2pFriends().size());
        assertEquals(2, rows());
        // a reload shows the new values of a friend in the row already there
        result(102, bob, dora, 1, "bob", "dora");
        Matcher rp = Pattern.compile("<rp>(\\d+)</rp>").matcher(AppDriver.serverGet("/getUser.xml", "bob", "secret1"));
        assertTrue(rp.find());
        final String shown = f.a("RP", new Object[] { rp.group(1) });
        AppDriver.fire("update");
        AppDriver.answer(true);
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return shown.equals(rowText("bob", "rankText"));
            }
        });

        final User friend = (User) MainMidlet.account.loadAccount().getFriendsMap().get(bob[0]);
        AppDriver.fire("select", friend);
        AppDriver.waitForFrame(FriendDetailsFrame.class);
        AppDriver.answer(true);
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return friend.getHeadsMap().size() == 3;
            }
        });
        AppDriver.fire("btn1Action");
        AppDriver.answer(false);
        AppDriver.fire("btn1Action");
        AppDriver.answer(true);
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return MainMidlet.account.loadAccount().getFriendsMap().size() == 1;
            }
        });
        assertEquals(-1, serverFriends().indexOf("<nickname>bob</nickname>"));
        AppDriver.fire("back");
        AppDriver.waitForFrame(FriendsFrame.class);
        assertEquals(1, rows());

        meet(9999, "nobody");
        AppDriver.fire("update");
        AppDriver.answer(true);
        AppDriver.waitForText("Unknown user 9999");
        AppDriver.answer(true);
        assertEquals(1, MainMidlet.account.getP2pFriendsCount());
        AppDriver.fire("back");
        AppDriver.waitForFrame(CommunityScreen.class);
    }

    /**
     * Blocked users are listed; one is picked with the keys and unblocked after a declined first
     * ask, and the keys move on in the list reloaded under the focus. Unblocking a user whom
     * another client of the account unblocked meanwhile shows the server's refusal and closes.
     */
    @Test
    public void step4BlockListAndUnblock() throws Exception {
        AppDriver.serverGet("/blockUser.xml?user_id=" + bob[0], "fred", "secret1");
        AppDriver.serverGet("/blockUser.xml?user_id=" + dora[0], "fred", "secret1");
        press(f.a_14("BLOCKLIST"));
        AppDriver.answer(true);
        AppDriver.waitForText(f.a_14("BLOCKLIST") + " (2)");
        AppDriver.key(WidgetTreeTest.DOWN);
        AppDriver.key(WidgetTreeTest.FIRE);
        press(f.a_14("UNBLOCK"));
        AppDriver.waitForText("Unblock bob?");
        AppDriver.answer(false);
        press(f.a_14("UNBLOCK"));
        AppDriver.answer(true);
        AppDriver.waitForText(f.a_14("BLOCKLIST") + " (1)");
        assertEquals(-1, AppDriver.serverGet("/getBlockList.xml", "fred", "secret1").indexOf("bob"));

        AppDriver.key(WidgetTreeTest.DOWN);
        AppDriver.key(WidgetTreeTest.FIRE);
        press(f.a_14("UNBLOCK"));
        AppDriver.serverGet("/unblockUser.xml?user_id=" + dora[0], "fred", "secret1");
        AppDriver.answer(true);
        AppDriver.waitForText("This user is not blocked");
        AppDriver.waitForFrame(CommunityScreen.class);
    }
}
