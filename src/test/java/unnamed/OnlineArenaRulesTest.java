package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.nordetec.MainMidlet;

/**
 * The rules the online arena rests on, with the app (alice) as the first side and plain relay
 * clients (carol, dave) as the others: the clock correction, the lobby updates when others pair
 * up, a challenge to a busy player, a partner who drops out of the chat or of a round, and a
 * proposal of a game that the app cannot play.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineArenaRulesTest {

    static RelayClient carol, dave;

    @BeforeClass
    public static void startApp() throws Exception {
        AppDriver.start(true);
        AppDriver.createAccount("alice", "secret1");
    }

    static String lobby() {
        return AppDriver.texts().substring(0, AppDriver.texts().indexOf('\n'));
    }

    @Test
    public void step1TheClockIsCorrectedByWhatIsStillMissing() throws Exception {
        // A clock already corrected by 5 s too much: the server's answer takes them off again.
        MainMidlet.CLIENT_BEHIND_SERVER = 5;
        OnlineArenaTest.enterArena(null);
        AppDriver.waitForText("In the lobby: 0");
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return MainMidlet.CLIENT_BEHIND_SERVER == 0;
            }
        });
    }

    @Test
    public void step2PlayersWhoPairUpLeaveTheLobbyAndCountAsPlaying() throws Exception {
        carol = new RelayClient("carol", "pw3", 101, 102, 105);
        dave = new RelayClient("dave", "pw4", 101, 102, 105);
        AppDriver.waitForText("In the lobby: 2, playing: 0");
        carol.challenge(dave.id);
        dave.expect(24);
        dave.send(23, new byte[] { 1 });
        AppDriver.waitForText("In the lobby: 0, playing: 2");
        // back to the lobby: the relay tells that they left a challenge
        carol.send(31, new byte[0]);
        carol.send(22, new byte[] { 9, 0, 0, 0, 3, 11, 1, 4, 4, 4, 1 });
        dave.send(22, new byte[] { 9, 0, 0, 0, 3, 11, 1, 4, 4, 4, 1 });
        AppDriver.waitForText("In the lobby: 2, playing: 0");
    }

    @Test
    public void step3AChallengeToABusyPlayerFailsAndTakesHimOffTheList() throws Exception {
        carol.challenge(dave.id);
        dave.expect(24);
        AppDriver.onWorker(new Runnable() {
            public void run() {
                FilteredIterator it = OnlineArenaFrame.getDataModel((OnlineArenaFrame) AppDriver.frame())
                        .resolveValue("userList", false);
                while (it.hasNext()) {
                    User u = (User) it.next();
                    if (u.getNickname().equals("carol")) {
                        Call call = new Call("selectTouch");
                        call.setArgs(new Object[] { u });
                        org.kalmeo.kuix.core.f.a(call);
                    }
                }
            }
        });
        AppDriver.waitForText("The user is not available");
        AppDriver.answer(true);
        AppDriver.waitForText("In the lobby: 1,");
        dave.send(23, new byte[] { 2 });
        carol.expect(25);
        AppDriver.fire("update");
        AppDriver.waitForText("In the lobby: 2,");
    }

    @Test
    public void step4APartnerWhoDropsOutEndsTheChat() throws Exception {
        carol.challenge(1);
        AppDriver.waitForText("carol challenges you. Accept?");
        AppDriver.answer(true);
        carol.expect(25);
        AppDriver.waitForFrame(ChallengeChatScreen.class);
        carol.close();
        AppDriver.waitForText("The challenge has ended");
        AppDriver.waitForFrame(OnlineArenaFrame.class);
        AppDriver.answer(true);
        AppDriver.waitForText("In the lobby: 1,");
    }

    @Test
    public void step5AGameTheAppCannotPlayIsRefusedAndADropOutLosesTheRound() throws Exception {
        dave.challenge(1);
        AppDriver.waitForText("dave challenges you. Accept?");
        AppDriver.answer(true);
        AppDriver.waitForFrame(ChallengeChatScreen.class);
        AppDriver.answer(true); // the opponent's card
        // 107 is none of the app's games: refused without a question
        dave.timed(27, 107);
        assertEquals(2, dave.expect(28)[0]);
        dave.timed(27, 102);
        AppDriver.waitForFrame(Hashing.class);
        AppDriver.fire("sg");
        assertEquals(1, dave.expect(28)[0]);
        dave.expect(36);
        dave.send(36, new byte[0]);
        AppDriver.waitForFrame(MemoryGame.class);
        dave.close();
        // the round counts as won by alice, and its result waits for the next sync
        AppDriver.waitForText("The challenge has ended");
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return MainMidlet.account.listGameResults(100).size() == 1;
            }
        });
        String record = ((HandshakeRecord) MainMidlet.account.listGameResults(100).elementAt(0)).getPayload();
        assertTrue(record, record.startsWith("102,1," + dave.id + ","));
    }
}
