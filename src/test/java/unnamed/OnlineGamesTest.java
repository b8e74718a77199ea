package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.nordetec.MainMidlet;

/**
 * The six two-player games played online between two phones (alice here, bobby in a second JVM),
 * each game proposed in the chat and played to its end by both sides at once; and after each round:
 * the result on the server and in the leaderboard, the score, the rank and new achievements in the
 * chat. Each side plays its own round (the static play methods run in either JVM).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineGamesTest {

    static RemotePhone bob;
    static final ExecutorService other = Executors.newSingleThreadExecutor();

    @BeforeClass
    public static void meetInTheChat() throws Exception {
        AppDriver.start(true);
        bob = RemotePhone.start();
        AppDriver.createAccount("alice", "secret1");
        bob.run("create", "bobby", "secret2");
        OnlineArenaTest.enterArena(null);
        OnlineArenaTest.enterArena(bob);
        OnlineArenaTest.waitForLobbyCount(1);
        OnlineArenaTest.challengeFirstUser();
        bob.run("text", "alice challenges you. Accept?");
        bob.run("answer", "true");
        AppDriver.waitForFrame(ChallengeChatScreen.class);
        bob.run("frame", "ChallengeChatScreen");
        AppDriver.answer(true);
        bob.run("answer", "true");
        AppDriver.fire("reqFS");
        bob.run("text", "Be friends with alice");
        bob.run("answer", "true");
        AppDriver.waitForText("Friendship accepted");
        AppDriver.answer(true);
    }

    @AfterClass
    public static void stopPhones() {
        other.shutdownNow();
        if (bob != null) {
            bob.stop();
        }
    }

    /**
     * alice proposes the game, bobby takes it; both play their side to the end and leave the
     * round; returns what each side's play method reported.
     */
    static String[] playOnline(final String game) throws Exception {
        AppDriver.fire("gameSel", game);
        AppDriver.waitForFrame(Hashing.class);
        AppDriver.fire("sg");
        bob.run("frame", "Hashing");
        bob.run("fire", "sg");
        Future<String> bobs = other.submit(() -> bob.run("call", OnlineGamesTest.class.getName(), "play" + game, "false"));
        String mine = (String) OnlineGamesTest.class.getDeclaredMethod("play" + game, String.class).invoke(null, "true");
        return new String[] { mine, bobs.get() };
    }

    /** The server's leaderboard of a game: wins and losses of each player, in order. */
    static String board(String game) throws Exception {
        String xml = AppDriver.serverGet("/getLeaderboard.xml?game_id=" + game, "alice", "secret1");
        xml = xml.substring(xml.indexOf("<global>"), xml.indexOf("</global>"));
        StringBuffer sb = new StringBuffer();
        for (int at = xml.indexOf("<wins>"); at != -1; at = xml.indexOf("<wins>", at + 1)) {
            int nick = xml.indexOf("<nickname>", at) + 10;
            sb.append(xml, nick, xml.indexOf('<', nick)).append(' ').append(xml, at + 6, xml.indexOf('<', at + 6))
                    .append('/').append(xml, xml.indexOf("<losses>", at) + 8, xml.indexOf("</losses>", at)).append(' ');
        }
        return sb.toString().trim();
    }

    /** After a round: the winner's own score in its chat, the winner's score in the loser's chat. */
    static void checkRoundResult(String game, String[] result) throws Exception {
        boolean aliceWon = "won".equals(result[0]);
        assertEquals(aliceWon ? "lost" : "won", result[1]);
        AppDriver.waitForFrame(ChallengeChatScreen.class);
        bob.run("frame", "ChallengeChatScreen");
        if (aliceWon) {
            AppDriver.waitForText("You got ");
            bob.run("text", "alice got ");
        } else {
            bob.run("text", "You got ");
            AppDriver.waitForText("bobby got ");
        }
        assertEquals(aliceWon ? "alice 1/0 bobby 0/1" : "bobby 1/0 alice 0/1", board(game));
    }

    @Test
    public void game101ColourBoardAndTheRoundAfter() throws Exception {
        String[] result = playOnline("101");
        checkRoundResult("101", result);
        // The first win: the winner is shown the new achievement, and its results are sent.
        RemotePhone winner = "won".equals(result[0]) ? null : bob;
        if (winner == null) {
            AppDriver.waitForText("First win");
            AppDriver.answer(true);
        } else {
            bob.run("text", "First win");
            bob.run("answer", "true");
        }
        assertEquals(0, MainMidlet.account.listGameResults(100).size());
    }

    @Test
    public void game102Memory() throws Exception {
        checkRoundResult("102", playOnline("102"));
    }

    @Test
    public void game103Crates() throws Exception {
        checkRoundResult("103", playOnline("103"));
    }

    @Test
    public void game105ArithmeticDuel() throws Exception {
        checkRoundResult("105", playOnline("105"));
    }

    @Test
    public void game106MemoryByTurns() throws Exception {
        checkRoundResult("106", playOnline("106"));
    }

    @Test
    public void game108DiscDuelAndARankReached() throws Exception {
        checkRoundResult("108", playOnline("108"));
        // Six rounds brought one of the two past 50 RP: the next rank.
        String user = AppDriver.serverGet("/getUser.xml", "alice", "secret1");
        String other = AppDriver.serverGet("/getUser.xml", "bobby", "secret2");
        boolean aliceRose = user.indexOf("<userrank>2<") != -1;
        assertTrue(aliceRose || other.indexOf("<userrank>2<") != -1);
        if (aliceRose) {
            AppDriver.waitForText("Your rank is now");
        } else {
            bob.run("text", "Your rank is now");
        }
    }

    /** The friend made in the chat before the rounds, which updated it, is listed in Friends. */
    @Test
    public void zFriendsListTheOpponentAfterTheRounds() throws Exception {
        AppDriver.fire("exitChl");
        AppDriver.waitForFrame(OnlineArenaFrame.class);
        AppDriver.fire("exitArena");
        AppDriver.waitForFrame(MainMenuScreen.class);
        CommunityTest.friendListed("bobby");
    }

    /* One side's play, in whichever JVM runs it: each returns "won" or "lost". */

    static GameScreen game() throws Exception {
        return (GameScreen) AppDriver.waitForFrame(GameScreen.class);
    }

    /** Waits until the round is over, reads its result and leaves it for the chat. */
    static String finish(final GameScreen g) throws Exception {
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return AppDriver.texts().indexOf("You won") != -1 || AppDriver.texts().indexOf("You lost") != -1
                        || AppDriver.texts().indexOf("you won") != -1 || AppDriver.texts().indexOf("you lost") != -1;
            }
        });
        String texts = AppDriver.texts();
        String result = texts.indexOf("You won") != -1 || texts.indexOf("you won") != -1 ? "won" : "lost";
        AppDriver.fire("exitPopup");
        AppDriver.fire("exitScreen");
        AppDriver.waitForFrame(ChallengeChatScreen.class);
        return result;
    }

    static void tap(final GameScreen g, final int x, final int y) throws InterruptedException {
        AppDriver.onWorker(new Runnable() {
            public void run() {
                g.onPointerAction((byte) 20, x, y);
                g.onPointerAction((byte) 21, x, y);
            }
        });
    }

    static void key(final GameScreen g, final int action) throws InterruptedException {
        AppDriver.onWorker(new Runnable() {
            public void run() {
                g.onKeyAction((byte) 10, action);
                g.onKeyAction((byte) 11, action);
            }
        });
    }

    static Object field(Object o, String name) throws Exception {
        return GamesTest.field(o, name);
    }

    static boolean holds(java.util.concurrent.Callable<Boolean> c) {
        try {
            return c.call().booleanValue();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void waitFor(final java.util.concurrent.Callable<Boolean> c) throws InterruptedException {
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return OnlineGamesTest.holds(c);
            }
        });
    }

    /** Colour board: the proposer is down to its last hits (its rows as good as cleared) and drops. */
    static String play101(String proposer) throws Exception {
        final BoardScreen g = (BoardScreen) game();
        if (Boolean.parseBoolean(proposer)) {
            waitFor(() -> BoardScreen.getState(g) == 0);
            java.lang.reflect.Method m = BoardScreen.class.getDeclaredMethod("setHitsLeft", int.class);
            m.setAccessible(true);
            AppDriver.onWorker(() -> {
                try {
                    m.invoke(g, 0);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            tap(g, 2 * 24 + 12, 100);
        }
        return finish(g);
    }

    /** Turns the two cards of each face in turn with taps, as long as the round lasts. */
    static void findPairs(GameScreen g, Tile[][] tiles) throws Exception {
        for (int face = 0; face < 15 && !g.isClosing(); face++) {
            for (int i = 0; i < 30; i++) {
                if (tiles[i % 5][i / 5].frame == face) {
                    tap(g, 20 + (i % 5) * 40 + 20, 32 + (i / 5) * 40 + 20);
                }
            }
        }
    }

    /** Memory: the proposer finds all pairs first. */
    static String play102(String proposer) throws Exception {
        final MemoryGame g = (MemoryGame) game();
        waitFor(() -> MemoryGame.getState(g) == 1);
        if (Boolean.parseBoolean(proposer)) {
            findPairs(g, MemoryGame.getTiles(g));
        }
        return finish(g);
    }

    /** Crates: each side drops in its own column on its turn; the first to four wins. */
    static String play103(String proposer) throws Exception {
        final CrateGame g = (CrateGame) game();
        while (!g.isClosing()) {
            if (CrateGame.getState(g) == 0 && CrateGame.isLocalTurn(g)) {
                int column = CrateGame.isLeftTurn(g) ? 0 : 6;
                tap(g, 8 + column * 32 + 16, 100);
                waitFor(() -> g.isClosing() || !CrateGame.isLocalTurn(g));
            }
            Thread.sleep(50);
        }
        return finish(g);
    }

    /** Arithmetic duel: the proposer answers one sum right, the other one wrong; a minute passes. */
    static String play105(String proposer) throws Exception {
        final DuelScreen g = (DuelScreen) game();
        waitFor(() -> Integer.valueOf(1).equals(field(g, "state")) && Boolean.FALSE.equals(field(g, "animating")));
        final ArithmeticQuestionView row = (ArithmeticQuestionView) field(g, "currentRow");
        String text = row.toString();
        int result = Integer.parseInt(text.substring(text.indexOf(" = ") + 3));
        int cell = 0;
        while ((row.results[cell] == result) != Boolean.parseBoolean(proposer)) {
            cell++;
        }
        key(g, new int[] { 1, 2, 5, 6 }[cell]);
        waitFor(() -> Boolean.TRUE.equals(field(g, "animating")) || field(g, "currentRow") != row);
        // The round lasts 60 s of the app's clock, which follows the server's.
        MainMidlet.CLIENT_BEHIND_SERVER += 60;
        try {
            return finish(g);
        } finally {
            MainMidlet.CLIENT_BEHIND_SERVER -= 60;
        }
    }

    /** Memory by turns: whoever has the first turn finds every pair and keeps the turn. */
    static String play106(String proposer) throws Exception {
        final BoardScreen2 g = (BoardScreen2) game();
        Thread.sleep(500);
        if (BoardScreen2.isMyTurn(g)) {
            findPairs(g, (Tile[][]) field(g, "tiles"));
        }
        return finish(g);
    }

    static int discState(DiscDuelScreen g) throws Exception {
        return ((Integer) field(g, "state")).intValue();
    }

    /** Puts the three discs from start round the centre: a shot between two of them ends it. */
    static void ringTheCentre(final DiscDuelScreen g, final int start) throws InterruptedException {
        AppDriver.onWorker(() -> {
            try {
                PhysicsBall[] d = (PhysicsBall[]) field(g, "discs");
                int cx = GameScreen.halfScreenWidth, cy = GameScreen.halfScreenHeight;
                d[start].setPosition(cx, cy - 60 * MathUtil.ONE);
                d[start + 1].setPosition(cx - 50 * MathUtil.ONE, cy);
                d[start + 2].setPosition(cx + 50 * MathUtil.ONE, cy);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** Selects a disc, takes the aim and stops the swing at once: fire three times. */
    static void shoot(final DiscDuelScreen g) throws Exception {
        for (int i = 1; i <= 3; i++) {
            final int before = i;
            waitFor(() -> discState(g) == before);
            key(g, 8);
        }
    }

    /**
     * Disc duel: the first to move shoots; then both sides lay the second player's discs round
     * the centre and the second player's shot brings all three home, which ends it.
     */
    static String play108(String proposer) throws Exception {
        final DiscDuelScreen g = (DiscDuelScreen) game();
        waitFor(() -> discState(g) == 1 || discState(g) == 7);
        boolean mine = DiscDuelScreen.isFirstSide(g);
        if (discState(g) == 1) {
            shoot(g);
            waitFor(() -> discState(g) == 7);
            ringTheCentre(g, mine ? 3 : 0);
        } else {
            waitFor(() -> discState(g) == 1);
            Thread.sleep(1000);
            ringTheCentre(g, mine ? 0 : 3);
            shoot(g);
        }
        return finish(g);
    }
}
