package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.kalmeo.kuix.core.f;
import org.nordetec.MainMidlet;

/**
 * The Bluetooth arena and air hockey, between two phones on BlueCove's emulated stack: this JVM
 * (alice, which hosts the stack's device manager) and a second one (Zoë1). The link: serve, find
 * (the player record in the service record, a non-ASCII nickname included), connect, the player
 * records both ways, chat, friendship, game invites and air hockey's start, bytes and end on both
 * sides; then leaving, Friends listing the new friend on both phones, and meeting again through the
 * last opponent and a friend.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluetoothArenaTest {

    static final String ZOE = "Zo\u00eb1";
    static RemotePhone zoe;
    /** Game data packets (type 7) that reached this phone since spy ran. */
    static int gamePackets;

    @BeforeClass
    public static void startPhones() throws Exception {
        java.net.ServerSocket s = new java.net.ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        File props = File.createTempFile("bluecove", ".properties");
        props.deleteOnExit();
        FileWriter w = new FileWriter(props);
        w.write("deviceClass=0x5A020C\ndeviceInquiryDuration=2\n");
        w.close();
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistry", "true");
        System.setProperty("bluecove.emu.rmiRegistryPort", String.valueOf(port));
        System.setProperty("bluecove.emulator.properties", props.getPath());
        System.setProperty("IMEI", ""); // the phone's id is then its Bluetooth address
        AppDriver.start(true);
        zoe = RemotePhone.start("-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryPort=" + port, "-DIMEI=");
        AppDriver.createAccount("alice", "secret1");
        zoe.run("call", BluetoothArenaTest.class.getName(), "create", "secret2");
    }

    @AfterClass
    public static void stopPhones() {
        if (zoe != null) {
            zoe.stop();
        }
    }

    /** Run on the second phone: its account, named with a non-ASCII letter (kept off the pipe). */
    static String create(String password) throws Exception {
        AppDriver.createAccount(ZOE, password);
        return "";
    }

    /** Main menu, arena, "no" to the online connection: the Bluetooth arena. */
    static void enterArena(RemotePhone phone, boolean first) throws Exception {
        if (phone == null) {
            AppDriver.fire("onlineArena");
            if (first) {
                AppDriver.waitForFrame(HelpPopup.class);
                AppDriver.answer(true);
            }
            AppDriver.waitForText("Connect to the online arena?");
            AppDriver.answer(false);
            AppDriver.waitForFrame(first ? HelpPopup.class : ArenaScreen.class);
            if (first) {
                AppDriver.answer(true);
            }
            AppDriver.waitForText("Search for the last opponent");
        } else {
            phone.run("fire", "onlineArena");
            if (first) {
                phone.run("frame", "HelpPopup");
                phone.run("answer", "true");
            }
            phone.run("text", "Connect to the online arena?");
            phone.run("answer", "false");
            phone.run("frame", first ? "HelpPopup" : "ArenaScreen");
            if (first) {
                phone.run("answer", "true");
            }
            phone.run("text", "Search for the last opponent");
        }
    }

    /** The found player that the search lists (the active frame is the search). */
    static ClickableIcon found() throws InterruptedException {
        AppDriver.waitForText("1 challengers found");
        final ClickableIcon[] icon = new ClickableIcon[1];
        AppDriver.onWorker(new Runnable() {
            public void run() {
                FilteredIterator it = BluetoothDiscovery.getChannelList((BluetoothDiscovery) AppDriver.frame())
                        .resolveValue("chList", false);
                while (it.hasNext()) {
                    ClickableIcon i = (ClickableIcon) it.next();
                    if (i.getUser() != null) {
                        icon[0] = i;
                    }
                }
            }
        });
        return icon[0];
    }

    /** Selects the found player and waits for the challenge room on both phones. */
    static void connect(ClickableIcon icon) throws Exception {
        AppDriver.fire("focus", icon);
        AppDriver.waitForText("Connect to " + ZOE + "?");
        AppDriver.fire("select", icon);
        AppDriver.waitForFrame(ChallengeScreen.class);
        zoe.run("frame", "ChallengeScreen");
        zoe.run("text", "alice");
        // each phone shows the opponent's card first
        AppDriver.answer(true);
        zoe.run("answer", "true");
    }

    /** The link of the challenge room that the phone shows. */
    static PacketConnection link() throws Exception {
        Field link = ChallengeScreen.class.getDeclaredField("link");
        link.setAccessible(true);
        return (PacketConnection) link.get(AppDriver.frame());
    }

    /** Run on a phone in the challenge room: n game data packets, as a game still running sends. */
    static String sendGameData(String n) throws Exception {
        for (int i = 0; i < Integer.parseInt(n); i++) {
            link().write(new byte[] { 0, 0, 0, 1, 2 }, 5);
        }
        return "";
    }

    /** Run on a phone in the challenge room: counts the game packets that reach it from now on. */
    static String spy(String unused) throws Exception {
        Object connection = link();
        Field handler = PacketConnection.class.getDeclaredField("packetHandler");
        handler.setAccessible(true);
        final Handler inner = (Handler) handler.get(connection);
        gamePackets = 0;
        handler.set(connection, new Handler() {
            public boolean handleChunk(byte[] data, byte type, int length) {
                if (type == 7) {
                    gamePackets++;
                }
                return inner.handleChunk(data, type, length);
            }

            public void onComplete() {
                inner.onComplete();
            }
        });
        return "";
    }

    static String gamePackets(String unused) {
        return String.valueOf(gamePackets);
    }

    /** zoe proposes the game and invites alice: alice is asked. */
    static void invite(String game) throws Exception {
        zoe.run("fire", "gameSel", game);
        zoe.run("fire", "askSG");
        zoe.run("frame", "Hashing");
        zoe.run("fire", "sg");
        AppDriver.waitForFrame(Hashing.class);
    }

    @Test
    public void a_friendsOnlyServerHiddenThenFoundAndJoined() throws Exception {
        enterArena(null, true);
        enterArena(zoe, true);
        zoe.run("fire", "coFd"); // waits for friends only: alice is none yet
        zoe.run("text", "Waiting for a challenger...");
        AppDriver.fire("mode", "1");
        AppDriver.waitForText("0 challengers found");
        AppDriver.answer(true);

        zoe.run("fire", "exitArena");
        zoe.run("frame", "MainMenuScreen");
        enterArena(zoe, false);
        zoe.run("fire", "mode", "0");
        zoe.run("text", "Waiting for a challenger...");
        AppDriver.fire("start");
        ClickableIcon icon = found();
        assertEquals(ZOE, icon.getUser().getNickname());
        connect(icon);
        assertEquals(ZOE, ChallengeScreen.getOpponent((ChallengeScreen) AppDriver.frame()).getNickname());
        assertEquals(ZOE, MainMidlet.account.getLastOpponent().getNickname());
    }

    @Test
    public void b_chatFriendshipAndGameChoice() throws Exception {
        AppDriver.fire("openChatMsg");
        zoe.run("text", "Your opponent is typing...");
        AppDriver.fire("closeChatMsg", "hello there");
        AppDriver.fire("sndChat");
        zoe.run("text", "alice: hello there");
        zoe.run("fire", "closeChatMsg", "hi");
        zoe.run("fire", "sndChat");
        AppDriver.waitForText(ZOE + ": hi");

        zoe.run("fire", "reqFS");
        AppDriver.waitForText("Be friends with " + ZOE);
        AppDriver.answer(false);
        zoe.run("text", "Friendship rejected");
        zoe.run("answer", "true");
        zoe.run("fire", "reqFS");
        AppDriver.waitForText("Be friends with " + ZOE);
        AppDriver.answer(true);
        zoe.run("text", "Friendship accepted");
        zoe.run("answer", "true");
        assertEquals(1, MainMidlet.account.listP2pFriends().size());
        assertFalse(AppDriver.texts().contains("Ask for friendship"));

        invite("101");
        AppDriver.waitForText("Colour board");
        AppDriver.fire("rejSG");
        zoe.run("text", "Game rejected");
        zoe.run("answer", "true");
        AppDriver.waitForFrame(ChallengeScreen.class);
    }

    /**
     * Air hockey, the game played over Bluetooth only: zoe invites, alice accepts, both show it;
     * the host (zoe, who invited) sends the puck, the guest its keys; alice gives up, both show the
     * end.
     */
    @Test
    public void c_airHockeyStartsAndEndsOnBothPhones() throws Exception {
        spy(null);
        zoe.run("call", BluetoothArenaTest.class.getName(), "spy", "");
        invite("1");
        AppDriver.fire("sg");
        AppDriver.waitForFrame(TableScreen.class);
        zoe.run("frame", "TableScreen");
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return gamePackets > 0;
            }
        });
        AppDriver.key(f.a_3().getKeyCode(Canvas.UP));
        for (int t = 0; t < 50 && "0".equals(zoe.run("call", BluetoothArenaTest.class.getName(), "gamePackets", "")); t++) {
            Thread.sleep(100);
        }
        assertFalse("0".equals(zoe.run("call", BluetoothArenaTest.class.getName(), "gamePackets", "")));
        AppDriver.fire("exitScreen");
        AppDriver.waitForText("Give up this game?");
        AppDriver.answer(true);
        AppDriver.waitForText("You gave up");
        zoe.run("text", "Your opponent gave up");
        AppDriver.answer(true);
        zoe.run("answer", "true");
        AppDriver.waitForFrame(ChallengeScreen.class);
        zoe.run("frame", "ChallengeScreen");
        // game data still on its way after the end is dropped: six packets in a row keep the link
        zoe.run("call", BluetoothArenaTest.class.getName(), "sendGameData", "6");
        zoe.run("fire", "closeChatMsg", "gg");
        zoe.run("fire", "sndChat");
        AppDriver.waitForText("\ngg\n");
    }

    @Test
    public void d_leaveFriendsListedThenMeetAgainByLastOpponentAndByFriend() throws Exception {
        AppDriver.fire("exitChl");
        AppDriver.waitForFrame(MainMenuScreen.class);
        zoe.run("text", "The challenge has ended");
        zoe.run("frame", "MainMenuScreen");
        zoe.run("answer", "true");
        AppDriver.answer(true);
        zoe.run("call", CommunityTest.class.getName(), "friendListed", "alice");
        CommunityTest.friendListed(ZOE);

        enterArena(zoe, false);
        zoe.run("fire", "coFd");
        zoe.run("text", "Waiting for a challenger...");
        enterArena(null, false);
        AppDriver.fire("joLast");
        connect(found());

        zoe.run("fire", "exitChl");
        zoe.run("frame", "MainMenuScreen");
        AppDriver.waitForText("The challenge has ended");
        AppDriver.waitForFrame(MainMenuScreen.class);
        AppDriver.answer(true);
        zoe.run("answer", "true");

        enterArena(zoe, false);
        zoe.run("fire", "coFd");
        zoe.run("text", "Waiting for a challenger...");
        enterArena(null, false);
        AppDriver.fire("joFd");
        AppDriver.waitForText("Choose a friend");
        Thread.sleep(300);
        assertFalse(AppDriver.texts().contains("Loading"));
        final User[] friend = new User[1];
        AppDriver.onWorker(new Runnable() {
            public void run() {
                FilteredIterator it = MainMidlet.account.loadAccount().getFriendsMap().resolveValue("friendsMap", false);
                friend[0] = (User) it.next();
            }
        });
        assertEquals(ZOE, friend[0].getNickname());
        AppDriver.fire("chsFd", friend[0]);
        connect(found());
        assertTrue(AppDriver.texts().contains(ZOE));
    }

    @Test
    public void e_phoneGoneIsAConnectionLost() throws Exception {
        zoe.stop();
        zoe = null;
        AppDriver.waitForText("Connection lost");
        AppDriver.answer(true);
        AppDriver.waitForFrame(MainMenuScreen.class);
    }
}
