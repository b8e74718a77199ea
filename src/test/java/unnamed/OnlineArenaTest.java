package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The online arena between two phones, this JVM (alice) and a second one (bobby), through the
 * stand-in relay: the lobby, a rejected, a taken back and an accepted challenge, the chat with
 * friendship, a game rejected and then started, report and block, leaving the lobby; then a round
 * whose chat the loser leaves at once.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineArenaTest {

    static RemotePhone bob;

    @BeforeClass
    public static void startPhones() throws Exception {
        AppDriver.start(true);
        bob = RemotePhone.start();
        AppDriver.createAccount("alice", "secret1");
        bob.run("create", "bobby", "secret2");
    }

    @AfterClass
    public static void stopPhones() {
        if (bob != null) {
            bob.stop();
        }
    }

    /** Enters the online arena from the main menu: the help, then the question to connect. */
    static void enterArena(RemotePhone phone) throws Exception {
        if (phone == null) {
            AppDriver.fire("onlineArena");
            AppDriver.waitForFrame(HelpPopup.class);
            AppDriver.answer(true);
            AppDriver.waitForText("Connect to the online arena?");
            AppDriver.answer(true);
            AppDriver.waitForFrame(OnlineArenaFrame.class);
        } else {
            phone.run("fire", "onlineArena");
            phone.run("frame", "HelpPopup");
            phone.run("answer", "true");
            phone.run("text", "Connect to the online arena?");
            phone.run("answer", "true");
            phone.run("frame", "OnlineArenaFrame");
        }
    }

    /** Lobby entries on this phone; called on the worker (in a waitFor condition). */
    static int lobbyCount() {
        UserListState m = OnlineArenaFrame.getDataModel((OnlineArenaFrame) AppDriver.frame());
        return m == null ? -1 : m.getUserCount();
    }

    static void waitForLobbyCount(final int n) throws InterruptedException {
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return AppDriver.frame() instanceof OnlineArenaFrame && lobbyCount() == n;
            }
        });
    }

    /** Focuses the first lobby entry and taps the head panel that then shows it (a touch phone). */
    static void challengeFirstUser() throws InterruptedException {
        AppDriver.onWorker(new Runnable() {
            public void run() {
                Object u = OnlineArenaFrame.getDataModel((OnlineArenaFrame) AppDriver.frame())
                        .resolveValue("userList", false).next();
                Call call = new Call("focus");
                call.setArgs(new Object[] { u });
                org.kalmeo.kuix.core.f.a(call);
                ((HeadWidget) AppDriver.screen().findComponent("hc").getFirstChild()).fireAction();
            }
        });
    }

    @Test
    public void step1TheLobbyShowsWhoComesIn() throws Exception {
        enterArena(null);
        AppDriver.waitForText("In the lobby: 0");
        enterArena(bob);
        bob.run("text", "In the lobby: 1");
        // alice hears of bobby through the relay's update, not a list of her own asking; his row
        // shows though the list was out of the screen when he came
        waitForLobbyCount(1);
        assertEquals(1, count((String) null, ArenaUserItem.class));
    }

    /** The widgets of a class on the screen, or under the game chooser's choices. */
    static int count(final String chooser, final Class type) throws InterruptedException {
        final int[] n = new int[1];
        AppDriver.onWorker(new Runnable() {
            public void run() {
                Element e = AppDriver.screen();
                if (chooser != null) {
                    e = ((ChoiceForm) e.findComponent(chooser)).getSelectionGroup();
                }
                n[0] = count(e, type);
            }
        });
        return n[0];
    }

    static int count(Element e, Class type) {
        int n = type.isInstance(e) ? 1 : 0;
        for (Element c = e.getFirstChild(); c != null; c = c.nextSibling) {
            n += count(c, type);
        }
        return n;
    }

    @Test
    public void step2ARejectedChallengeTakesThePlayerOffTheList() throws Exception {
        challengeFirstUser();
        bob.run("text", "alice challenges you. Accept?");
        bob.run("answer", "false");
        AppDriver.waitForText("The challenge was rejected");
        AppDriver.answer(true);
        waitForLobbyCount(0);
        AppDriver.fire("update");
        waitForLobbyCount(1);
    }

    @Test
    public void step3AChallengeTakenBackClosesTheQuestion() throws Exception {
        challengeFirstUser();
        bob.run("text", "alice challenges you. Accept?");
        AppDriver.fire("cancel");
        bob.run("text", "The challenge has ended");
        bob.run("answer", "true");
        bob.run("text", "In the lobby: 1");
        assertEquals(-1, bob.run("texts").indexOf("Accept?"));
    }

    /** alice challenges bobby, who accepts: both in the chat, past the opponent's card. */
    static void challengeAccepted() throws Exception {
        challengeFirstUser();
        bob.run("text", "alice challenges you. Accept?");
        bob.run("answer", "true");
        AppDriver.waitForFrame(ChallengeChatScreen.class);
        bob.run("frame", "ChallengeChatScreen");
        AppDriver.answer(true); // the opponent's card
        bob.run("answer", "true");
    }

    /** From the chat: alice proposes the arithmetic duel, bobby takes it; one of them gives up. */
    static void duelGivenUp(boolean byAlice) throws Exception {
        AppDriver.fire("gameSel", "105");
        AppDriver.waitForFrame(Hashing.class);
        AppDriver.fire("sg");
        bob.run("frame", "Hashing");
        bob.run("fire", "sg");
        bob.run("frame", "DuelScreen");
        AppDriver.waitForFrame(DuelScreen.class);
        if (byAlice) {
            AppDriver.fire("exitScreen");
            AppDriver.fire("yesFft");
            bob.run("text", "Your opponent gave up");
            AppDriver.waitForText("You gave up");
        } else {
            bob.run("fire", "exitScreen");
            bob.run("fire", "yesFft");
            AppDriver.waitForText("Your opponent gave up");
            bob.run("text", "You gave up");
        }
    }

    @Test
    public void step4AcceptedChallengeOpensTheChatAndAFriendship() throws Exception {
        challengeAccepted();
        AppDriver.fire("openChatMsg");
        bob.run("text", "Your opponent is typing...");
        AppDriver.fire("closeChatMsg", "Hello bob");
        bob.run("text", "alice: Hello bob");
        assertEquals(-1, bob.run("texts").indexOf("typing"));
        // blanks only: nothing is sent
        bob.run("fire", "closeChatMsg", "   ");
        bob.run("fire", "closeChatMsg", "Hi alice");
        AppDriver.waitForText("bobby: Hi alice");
        assertTrue(AppDriver.texts(), AppDriver.texts().indexOf("Me: Hello bob\nbobby: Hi alice\n") != -1);

        AppDriver.fire("reqFS");
        bob.run("text", "Be friends with alice");
        bob.run("answer", "true");
        AppDriver.waitForText("Friendship accepted");
        AppDriver.answer(true);
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                try {
                    return AppDriver.serverGet("/getFriends.xml", "alice", "secret1").indexOf("bobby") != -1;
                } catch (java.io.IOException e) {
                    return false;
                }
            }
        });
    }

    @Test
    public void step5AGameIsRejectedThenStartedOnBothSides() throws Exception {
        // the game chooser offers the six games that both can play
        assertEquals(6, count("gameSelector", RadioButton.class));
        AppDriver.fire("gameSel", "105");
        AppDriver.waitForFrame(Hashing.class);
        AppDriver.fire("sg");
        bob.run("frame", "Hashing");
        bob.run("fire", "rejSG");
        AppDriver.waitForText("Game rejected");
        AppDriver.answer(true);
        // leaving the round: alice gives up, both are back in the chat
        duelGivenUp(true);
        AppDriver.fire("exitPopup");
        bob.run("fire", "exitPopup");
        AppDriver.waitForFrame(ChallengeChatScreen.class);
        bob.run("frame", "ChallengeChatScreen");
    }

    @Test
    public void step6ReportAndBlockFromTheChat() throws Exception {
        AppDriver.fire("askReportChat");
        AppDriver.waitForText("Report this chat?");
        AppDriver.answer(true);
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return AppDriver.server.getReports().size() == 1;
            }
        });
        String report = AppDriver.server.getReports().get(0);
        assertTrue(report, report.startsWith("1 reports 2:") && report.indexOf("bobby: Hi alice") != -1);

        AppDriver.fire("askBlockUser");
        AppDriver.waitForText("Block this user?");
        AppDriver.answer(true);
        bob.run("text", "The challenge has ended");
        bob.run("frame", "OnlineArenaFrame");
        bob.run("text", "In the lobby: 0");
        waitForLobbyCount(0);
        assertTrue(AppDriver.serverGet("/getBlockList.xml", "alice", "secret1").indexOf("bobby") != -1);
    }

    @Test
    public void step7LeavingTheLobbyTakesThePlayerOffTheOthersList() throws Exception {
        AppDriver.serverGet("/unblockUser.xml?user_id=2", "alice", "secret1");
        bob.run("answer", "true");
        bob.run("fire", "update");
        bob.run("text", "In the lobby: 1");
        AppDriver.fire("exitArena");
        AppDriver.waitForFrame(MainMenuScreen.class);
        bob.run("text", "In the lobby: 0");
    }

    @Test
    public void step8AWonRoundIsSavedThoughTheOpponentLeavesTheChatAtOnce() throws Exception {
        AppDriver.fire("onlineArena");
        AppDriver.waitForText("Connect to the online arena?");
        AppDriver.answer(true);
        waitForLobbyCount(1);
        challengeAccepted();
        duelGivenUp(false);
        // bobby leaves while alice's win syncs: its score is not shown, her head's progress is saved
        AppDriver.fire("exitPopup");
        bob.run("fire", "exitPopup");
        bob.run("fire", "exitChl");
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return org.nordetec.MainMidlet.account.loadAccount().getActiveHead().getLevelProgress() == 44;
            }
        });
        assertEquals(-1, AppDriver.texts().indexOf("Unexpected error"));
    }
}
