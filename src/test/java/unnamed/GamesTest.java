package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.kalmeo.kuix.core.f;
import org.nordetec.MainMidlet;

/**
 * The rules that end a game, between two game objects linked as a challenge links them (their
 * connection's bytes carried from one to the other): time-up, a full tie, the line check, the air
 * hockey's last goal, forfeit, disconnect, and the sound setting.
 */
public class GamesTest {

    static PlayerState sessionA, sessionB;
    static User alice, bob;

    GameScreen host, guest;
    Link hostLink, guestLink;

    @BeforeClass
    public static void startApp() throws Exception {
        AppDriver.start(false);
        AppDriver.onWorker(new Runnable() {
            public void run() {
                sessionA = MainMidlet.account;
                sessionB = new PlayerState();
                sessionB.setName("AccB");
                sessionB.setId(1);
                RecordStoreHelper.saveRecord(sessionB);
                alice = account(sessionA, 11, "Alice", 5);
                bob = account(sessionB, 12, "Bob", 9);
            }
        });
    }

    /** A signed-in user with one active head, stored as the app stores it (GameSetup.addCards). */
    static User account(PlayerState session, int id, String nick, int character) {
        session.setAccount(new User(id, -1, nick + "@mail.example", "pw", nick, "", "", "en", true, false, 0,
                new UserRank(), false, "", ""));
        User user = session.loadAccount();
        user.setHeadsMapFlag(true);
        CharacterHead head = new CharacterHead(100 + id, user, user.getEntityId(), character, "XXXX-" + id + "-XXXX",
                (byte) 11, System.currentTimeMillis(), (byte) 20, (byte) 0, 1000);
        Vector heads = new Vector();
        heads.addElement(head);
        user.getHeadsMap().putAll(heads);
        user.setActiveHead(head);
        user.save();
        return user;
    }

    /**
     * One side's connection: what the game writes (after the link's 3-byte header) reaches the
     * other game on a reader thread, as a packet of type 7 (game data) or 8 (a signal byte).
     */
    static final class Link implements ByteSink, Runnable {
        Link peer;
        GameScreen game;
        final Vector queue = new Vector();
        final Vector sent = new Vector();
        boolean held;

        Link() {
            Thread reader = new Thread(this);
            reader.setDaemon(true);
            reader.start();
        }

        public void run() {
            while (true) {
                Object packet;
                synchronized (queue) {
                    while (queue.isEmpty() || held) {
                        try {
                            queue.wait();
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    packet = queue.elementAt(0);
                    queue.removeElementAt(0);
                }
                if (packet instanceof byte[]) {
                    byte[] data = (byte[]) packet;
                    game.onDataReceived(data[0] & 0xff, data, 1);
                } else {
                    game.onServerMessage(((Byte) packet).byteValue());
                }
            }
        }

        void deliver(Object packet) {
            synchronized (queue) {
                queue.addElement(packet);
                queue.notifyAll();
            }
        }

        /** Holds back (true) or lets through what reaches this side. */
        void hold(boolean on) {
            synchronized (queue) {
                held = on;
                queue.notifyAll();
            }
        }

        public int size() {
            return 3;
        }

        public void write(byte[] bytes, int length) {
            byte[] data = new byte[length - 3];
            System.arraycopy(bytes, 3, data, 0, data.length);
            sent.addElement(data);
            peer.deliver(data);
        }

        public void writeByte(byte signal) {
            sent.addElement(new Byte(signal));
            peer.deliver(new Byte(signal));
        }
    }

    /** Stands in for the challenge screen that a game returns to. */
    static final class Back extends AbstractScreen {
        GameScreen game;
        int shown;

        public void show() {
            shown++;
            f.a().remove(game);
        }

        public boolean handleEvent(Object type, Object[] data) {
            return true;
        }

        public void onFinish() {
        }
    }

    Back hostBack = new Back(), guestBack = new Back();

    interface Maker {
        GameScreen make(PlayerState s, ByteSink link, User me, User other, long mine, long theirs, boolean host,
                byte mode, AbstractScreen back) throws Exception;
    }

    /** Builds both sides as the challenge screens do, then shows them: the host on top. */
    void play(final Maker maker, final byte mode) throws Exception {
        hostLink = new Link();
        guestLink = new Link();
        hostLink.peer = guestLink;
        guestLink.peer = hostLink;
        final Exception[] failed = new Exception[1];
        AppDriver.onWorker(new Runnable() {
            public void run() {
                try {
                    long hostTime = 1234567L, guestTime = 7654321L;
                    guest = maker.make(sessionB, guestLink, bob, alice, guestTime, hostTime, false, mode, guestBack);
                    guestLink.game = guest;
                    guestBack.game = guest;
                    // Both views share this one desktop: the guest's view must outlive the host's.
                    ((XmlScreen) field(guest, "gameScreenDoc")).cleanupWhenRemoved = false;
                    hostLink.hold(true);
                    f.a().push(guest);
                    host = maker.make(sessionA, hostLink, alice, bob, hostTime, guestTime, true, mode, hostBack);
                    hostLink.game = host;
                    hostBack.game = host;
                    f.a().push(host);
                    hostLink.hold(false);
                } catch (Exception e) {
                    failed[0] = e;
                }
            }
        });
        if (failed[0] != null) {
            throw failed[0];
        }
    }

    @After
    public void leave() throws Exception {
        AppDriver.onWorker(new Runnable() {
            public void run() {
                f.a().remove(host);
                f.a().remove(guest);
                f.a_3().a_2().removeByName("popupbox");
            }
        });
    }

    static void onWorker(Runnable r) throws InterruptedException {
        AppDriver.onWorker(r);
    }

    static void key(final GameScreen game, final int action) throws InterruptedException {
        onWorker(new Runnable() {
            public void run() {
                game.onKeyAction((byte) 10, action);
                game.onKeyAction((byte) 11, action);
            }
        });
    }

    static void waitFor(AppDriver.Condition c) throws InterruptedException {
        AppDriver.waitFor(c);
    }

    /* Game 102: memory */

    static final Maker MEMORY = new Maker() {
        public GameScreen make(PlayerState s, ByteSink l, User me, User o, long a, long b, boolean h, byte m,
                AbstractScreen back) throws Exception {
            return new MemoryGame(s, l, me, o, a, b, h, m, back);
        }
    };

    /** Touches a game at x,y (released there, as a tap ends). */
    static void tap(final GameScreen game, final int x, final int y) throws InterruptedException {
        onWorker(new Runnable() {
            public void run() {
                game.onPointerAction((byte) 20, x, y);
                game.onPointerAction((byte) 21, x, y);
            }
        });
    }

    /** Turns the card at col,row with a tap. */
    static void pick(MemoryGame game, int col, int row) throws InterruptedException {
        tap(game, 20 + col * 40 + 20, 32 + row * 40 + 20);
    }

    /** A private field of a game, for the checks that compare both sides. */
    static Object field(Object o, String name) throws Exception {
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // in a superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    @Test
    public void memoryTimeUpGoesToFewerPairsLeftAndARaceToTheFasterSide() throws Exception {
        play(MEMORY, (byte) 1);
        final MemoryGame h = (MemoryGame) host, g = (MemoryGame) guest;
        waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return MemoryGame.getState(h) == 1 && MemoryGame.getState(g) == 1;
            }
        });
        // The guest finds one pair, the host none; then the host's three minutes run out.
        Tile[][] tiles = MemoryGame.getTiles(g);
        for (int i = 1; i < 30; i++) {
            if (tiles[i % 5][i / 5].frame == tiles[0][0].frame) {
                pick(g, 0, 0);
                pick(g, i % 5, i / 5);
            }
        }
        waitFor(new AppDriver.Condition() {
            public boolean holds() {
                try {
                    return Byte.valueOf((byte) 14).equals(field(h, "targetMoves"));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        new StageTimeoutTask(h).run();
        AppDriver.waitForText("Time is up: you lost");
        AppDriver.waitForText("Time is up: you won");
        leave();

        // Both clear the board before either hears of the other: the one that took less time wins.
        play(MEMORY, (byte) 1);
        final MemoryGame h2 = (MemoryGame) host, g2 = (MemoryGame) guest;
        hostLink.hold(true);
        guestLink.hold(true);
        Thread.sleep(200);
        onWorker(new Runnable() {
            public void run() {
                h2.endGame(1);
            }
        });
        Thread.sleep(300);
        onWorker(new Runnable() {
            public void run() {
                g2.endGame(1);
            }
        });
        hostLink.hold(false);
        guestLink.hold(false);
        AppDriver.waitForText("You finished after Alice: you lost");
        // The host won with the guest's pairs all left: the big-win popup.
        AppDriver.waitForText("Alice : Bob");
    }

    /** A full tie (no pair found on either side) at time-up: one phone wins, the other loses. */
    @Test
    public void memoryFullTieAtTimeUpIsWonOnOneSideOnly() throws Exception {
        play(MEMORY, (byte) 1);
        final MemoryGame h = (MemoryGame) host, g = (MemoryGame) guest;
        waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return MemoryGame.getState(h) == 1 && MemoryGame.getState(g) == 1;
            }
        });
        new StageTimeoutTask(h).run();
        AppDriver.waitForText("Time is up: you lost");
        AppDriver.waitForText("Time is up: you won");
    }

    /* Game 103: crates, four in a row */

    static final Maker CRATE = new Maker() {
        public GameScreen make(PlayerState s, ByteSink l, User me, User o, long a, long b, boolean h, byte m,
                AbstractScreen back) throws Exception {
            return new CrateGame(s, l, me, o, a, b, h, m, back);
        }
    };

    @Test
    public void crateLineCountsOnlyFourOfOneOwner() throws Exception {
        play(CRATE, (byte) 1);
        onWorker(new Runnable() {
            public void run() {
                CrateGame game = (CrateGame) host;
                GridCursor[][] b = CrateGame.getBoard(game);
                GridCursor[] line = new GridCursor[4];
                for (int x = 0; x < 7; x++) {
                    for (int y = 0; y < 7; y++) {
                        b[x][y] = null;
                    }
                }
                // An up-right diagonal of the left player, broken by one right crate.
                int[] owners = {0, 0, 1, 0};
                for (int i = 0; i < 4; i++) {
                    b[2 + i][6 - i] = new GridCursor();
                    b[2 + i][6 - i].owner = (byte) owners[i];
                }
                assertFalse(CrateGame.findLine(game, line));
                b[4][4].owner = 0;
                assertTrue(CrateGame.findLine(game, line));
                assertEquals(0, line[3].owner);
            }
        });
    }

    /* Game 105: arithmetic duel */

    static final Maker DUEL = (s, l, me, o, a, b, h, m, back) -> new DuelScreen(s, l, me, o, a, b, h, m, back);

    /**
     * A tick late by over two seconds at the countdown's 1 still starts the round; then, of six
     * rows a - b, one at most asks for 1 (three did while the usual tier always gave 1).
     */
    @Test
    public void duelStartsAfterALateTickAndItsSubtractionsVary() throws Exception {
        play(DUEL, (byte) 1);
        final GameScreen h = host;
        OnlineGamesTest.waitFor(() -> Integer.valueOf(1).equals(field(h, "countdown")) && pause(2100));
        String rows = "";
        int ones = 0;
        for (int n = 0; n < 6; ) {
            OnlineGamesTest.waitFor(() -> Integer.valueOf(1).equals(field(h, "state")) && Boolean.FALSE.equals(field(h, "animating")));
            final Object row = field(h, "currentRow");
            if (row.toString().indexOf(" - ") != -1) {
                rows += row + "\n";
                ones += row.toString().endsWith(" = 1") ? 1 : 0;
                n++;
            }
            key(h, 2);
            OnlineGamesTest.waitFor(() -> field(h, "currentRow") != row);
        }
        assertTrue(rows, ones <= 1);
    }

    static boolean pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        return true;
    }

    /* Game 1: air hockey */

    static final Maker TABLE = new Maker() {
        public GameScreen make(PlayerState s, ByteSink l, User me, User o, long a, long b, boolean h, byte m,
                AbstractScreen back) throws Exception {
            return new TableScreen(s, l, me, o, a, b, h, m, back);
        }
    };

    /** The host's own mallet moves on a key pressed and let go between two ticks. */
    @Test
    public void airHockeyHostKeyTappedBetweenTicksMovesItsMallet() throws Exception {
        play(TABLE, (byte) 1);
        final SteeringSprite mallet = TableScreen.getOwnMallet((TableScreen) host);
        final int x = mallet.end.x;
        onWorker(() -> {
            int left = f.a_3().getKeyCode(javax.microedition.lcdui.Canvas.LEFT);
            org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(left);
            org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(left);
            pause(300);
        });
        waitFor(() -> mallet.end.x < x);
    }

    @Test
    public void airHockeyGuestSteersThroughTheHostAndFiveGoalsEndIt() throws Exception {
        play(TABLE, (byte) 1);
        final TableScreen h = (TableScreen) host, g = (TableScreen) guest;
        // The guest's keys reach the host, which moves the guest's mallet (seen mirrored).
        onWorker(new Runnable() {
            public void run() {
                g.onKeyAction((byte) 10, 2);
            }
        });
        waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return TableScreen.getRemoteFlags(h) == 32;
            }
        });
        key(g, 2);
        // The host simulates: the puck past the top edge is a goal for the host.
        for (int goal = 0; goal < 5; goal++) {
            onWorker(new Runnable() {
                public void run() {
                    TableScreen.getPuck(h).setPosition(GameScreen.halfScreenWidth, -2 * SpinningSprite.SPRITE_SIZE);
                }
            });
            waitFor(new AppDriver.Condition() {
                public boolean holds() {
                    return TableScreen.getPuck(h).end.y > 0 || h.isClosing();
                }
            });
        }
        AppDriver.waitForText("You won 5 : 0");
        AppDriver.waitForText("You lost 5 : 0");
        // No goal counts after the last one, though the puck is still past the edge.
        Thread.sleep(300);
        assertEquals(Byte.valueOf((byte) 5), field(h, "gamesWonLocal"));
        assertEquals(Byte.valueOf((byte) 5), field(g, "gamesWonRemote"));
    }

    /* The end of a game: forfeit, disconnect, the result queued in online play, sound */

    @Test
    public void forfeitAsksFirstThenTheOpponentWinsAndTheOnlineResultIsQueued() throws Exception {
        final int before = sessionA.listGameResults(100).size();
        play(MEMORY, (byte) 2);
        AppDriver.fire("exitScreen");
        AppDriver.waitForText("Give up this game?");
        AppDriver.fire("noFft");
        assertFalse(host.isClosing());
        AppDriver.fire("exitScreen");
        AppDriver.fire("yesFft");
        AppDriver.waitForText("You gave up");
        AppDriver.waitForText("Your opponent gave up");
        waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return sessionA.listGameResults(100).size() == before + 1;
            }
        });
        HandshakeRecord record = (HandshakeRecord) sessionA.listGameResults(100).lastElement();
        // type, winner's and loser's user ids, ..., mode 2, slot 3 (own forfeit), then the hash
        assertTrue(record.getPayload(), record.getPayload().startsWith("102,12,11,"));
        assertTrue(record.getPayload(), record.getPayload().indexOf(",2,3,") != -1);
        assertEquals(new Byte((byte) 3), hostLink.sent.lastElement());
    }

    @Test
    public void disconnectedOpponentLosesAndLeavingReturnsToTheChallenge() throws Exception {
        play(MEMORY, (byte) 1);
        hostLink.deliver(new Byte((byte) 4));
        AppDriver.waitForText("Your opponent has disconnected");
        AppDriver.fire("exitPopup");
        assertEquals(1, hostBack.shown);
        assertEquals(new Byte((byte) 1), hostLink.sent.lastElement());
    }

    @Test
    public void soundFollowsTheSetting() throws Exception {
        final Vector notes = new Vector();
        java.lang.reflect.Field control = MidiPlayer.class.getDeclaredField("midiControl");
        control.setAccessible(true);
        control.set(MidiPlayer.getInstance(), new javax.microedition.media.control.MIDIControl() {
            public void shortMidiEvent(int type, int data1, int data2) {
                notes.addElement(type + "/" + data1 + "/" + data2);
            }
        });
        sessionA.setSfxOn(true);
        sessionB.setSfxOn(false);
        try {
            play(MEMORY, (byte) 1);
            // A mismatch on each side: the host plays note 69 at the player's first volume, the
            // guest none.
            Tile[][] tiles = MemoryGame.getTiles((MemoryGame) host);
            waitFor(new AppDriver.Condition() {
                public boolean holds() {
                    return MemoryGame.getState((MemoryGame) host) == 1 && MemoryGame.getState((MemoryGame) guest) == 1;
                }
            });
            int other = 1;
            while (tiles[other % 5][other / 5].frame == tiles[0][0].frame) {
                other++;
            }
            for (int k = 0; k < 2; k++) {
                GameScreen game = k == 0 ? host : guest;
                pick((MemoryGame) game, 0, 0);
                pick((MemoryGame) game, other % 5, other / 5);
            }
            assertEquals("[153/69/79, 153/69/0]", notes.toString());
        } finally {
            control.set(MidiPlayer.getInstance(), null);
            sessionA.setSfxOn(false);
        }
    }
}
