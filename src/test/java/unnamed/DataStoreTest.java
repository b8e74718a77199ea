/*
 * Signs up a user through the app's screens, then checks what was stored under that account: the
 * account record read back as start-up reads it, a head change and a server merge reaching the
 * heads store, and queued game results uploaded by a sync. Each check runs on the app's worker
 * thread through onWorker, which carries failures back to the JUnit thread. The session field
 * holds the live account that these checks compare against.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.nordetec.MainMidlet;

/**
 * The record stores under the account of a user who signed up with the stand-in, read back as the
 * start-up reads them, a head activated, a sync merged into them and the game results queued in
 * them uploaded.
 */
public class DataStoreTest {

    /**
     * The live account, taken once sign-up is done; stored copies are compared against it.
     */
    static PlayerState session;

    @BeforeClass
    public static void signUp() throws Exception {
        AppDriver.start(true);
        AppDriver.fire("newuser");
        AppDriver.fire("nusbmt", "annie", "secret1");
        // The main menu shows "Sync 0" only after sign-up completes, so the account read next is
        // the finished one.
        AppDriver.waitForText("Sync 0");
        session = MainMidlet.account;
    }

    /** Runs the body on the worker, as the app touches its data; failures come back here. */
    static void onWorker(final Body body) throws Exception {
        // A one-slot array lets the anonymous Runnable hand the failure out, since it can only
        // capture final locals.
        final Throwable[] failure = new Throwable[1];
        AppDriver.onWorker(new Runnable() {
            public void run() {
                // Throwable is caught so that assertion errors thrown on the worker also reach the
                // test thread instead of being lost there.
                try {
                    body.run();
                } catch (Throwable t) {
                    failure[0] = t;
                }
            }
        });
        if (failure[0] instanceof Exception) {
            throw (Exception) failure[0];
        }
        // Anything left that is not an Exception is cast to Error, which is what a failed
        // assertion is.
        if (failure[0] != null) {
            throw (Error) failure[0];
        }
    }

    interface Body {
        void run() throws Exception;
    }

    /**
     * Opens a new cache over the AccUsrHds store, separate from the live user's map, so that reads
     * show what was stored.
     */
    static RecordStoreCache storedHeads() {
        return new RecordStoreCache("AccUsrHds", "headsMap", CharacterHead.class, true, true);
    }

    @Test
    public void accountAndHeadsAreReadBackAsAtStartUp() throws Exception {
        onWorker(new Body() {
            public void run() throws Exception {
                // Loading "Acc" yields a new object, so the asserts below compare stored values
                // with live ones rather than an object with itself.
                PlayerState stored = (PlayerState) RecordStoreHelper.loadRecord("Acc", PlayerState.class);
                User user = stored.loadAccount();
                User live = session.loadAccount();
                assertNotSame(live, user);
                assertEquals("annie", user.getNickname());
                assertEquals("secret1", user.getPassword());
                assertEquals(live.getEntityId(), user.getEntityId());
                assertEquals(live.getActiveHeadId(), user.getActiveHeadId());
                assertEquals(session.getUserHash(), stored.getUserHash());
                assertEquals(3, user.getHeadsMap().size());
                CharacterHead active = (CharacterHead) user.getHeadsMap().get(user.getActiveHeadId());
                assertTrue(active.isActive());
                assertEquals(live.getActiveHead().getCharacterId(), active.getCharacterId());
            }
        });
    }

    @Test
    public void headChangesAndSyncMergeAreStored() throws Exception {
        onWorker(new Body() {
            public void run() throws Exception {
                User user = session.loadAccount();
                RecordStoreCache heads = user.getHeadsMap();
                CharacterHead old = user.getActiveHead();
                CharacterHead other = null;
                // Any head that is not the active one will do; the loop keeps the last such head.
                for (FilteredIterator it = heads.resolveValue("headsMap", false); it.hasNext();) {
                    CharacterHead h = (CharacterHead) it.next();
                    if (h != old) {
                        other = h;
                    }
                }
                // Switching the head must flip the active flag of both heads in the store, not
                // just in memory.
                user.setActiveHead(other);
                assertEquals(other.getEntityId(), user.getActiveHeadId());
                RecordStoreCache stored = storedHeads();
                assertFalse(((CharacterHead) stored.get(old.getEntityId())).isActive());
                assertTrue(((CharacterHead) stored.get(other.getEntityId())).isActive());

                // a sync merges the server's copy of a head into the stored one
                Vector fromServer = new Vector();
                fromServer.addElement(head(other.getEntityId(), other.getCharacterId(), 4, 30));
                // Even with one head in the server's list, the store keeps all three, and the
                // existing object takes the new level and progress in place.
                heads.replaceAll(fromServer, false);
                assertSame(other, heads.get(other.getEntityId()));
                assertEquals(4, other.getLevel());
                stored = storedHeads();
                assertEquals(3, stored.size());
                assertEquals(4, ((CharacterHead) stored.get(other.getEntityId())).getLevel());
                assertEquals(30, ((CharacterHead) stored.get(other.getEntityId())).getLevelProgress());
            }
        });
    }

    /**
     * Builds a head from a minimal server-style XML; nextTag moves the reader onto the head
     * element before readFields.
     */
    static CharacterHead head(int id, int characterId, int level, int progress) throws Exception {
        XmlReader r = new XmlReader();
        r.setInput(new ByteArrayInputStream(("<head><id>" + id + "</id><character_id>" + characterId
                + "</character_id><condition>11</condition><level>" + level + "</level><level_progress>" + progress
                + "</level_progress></head>").getBytes("UTF-8")), "UTF-8");
        r.nextTag();
        CharacterHead h = new CharacterHead();
        h.readFields(r);
        return h;
    }

    /** Two won rounds are queued in AccGrs, shown on the main menu, uploaded and counted. */
    @Test
    public void queuedGameResultsAreUploaded() throws Exception {
        final User opponent = new User();
        final boolean[] done = new boolean[1];
        final String[] failure = new String[1];
        onWorker(new Body() {
            public void run() throws Exception {
                // The opponent has only an active head and no id of its own.
                opponent.setActiveHead(head(9999, 3, 2, 0));
                User me = session.loadAccount();
                session.addGameResult(new HandshakeRecord(101, true, me, opponent, 5, 60000L, (byte) 2, (byte) 0, "pd49zr3n"));
                session.addGameResult(new HandshakeRecord(103, true, me, opponent, 6, 50000L, (byte) 2, (byte) 0, "pd49zr3n"));
                Vector queued = session.listGameResults(1000);
                assertEquals(2, queued.size());
                HandshakeRecord first = (HandshakeRecord) queued.elementAt(0);
                assertEquals("AccGrs", first.getName());
                String payloads = first.getPayload() + "\n" + ((HandshakeRecord) queued.elementAt(1)).getPayload();
                // A payload begins with the game, the winner's id and the loser's id, as in
                // CommunityTest's records; the opponent was given no id and shows as -1.
                assertTrue(payloads, payloads.indexOf("103," + me.getEntityId() + ",-1,") != -1);
            }
        });
        // The main menu count shows that both results are queued before the upload.
        AppDriver.waitForText("Sync 2");
        onWorker(new Body() {
            public void run() {
                // The listener runs apart from the test thread, so it reports through the final
                // arrays that waitFor polls.
                new ServerSyncHandler(session, new ResourceListener() {
                    public void onLoaded(LevelUpRow template, AchievementResult result) {
                    }

                    public void onItemLoaded(AchievementResult result) {
                    }

                    public void onFailed(String errorMessage) {
                        failure[0] = errorMessage;
                    }

                    public void onFinished() {
                        done[0] = true;
                    }
                }).startSync();
            }
        });
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                return done[0];
            }
        });
        assertNull(failure[0]);
        // After the upload, the count and the queue are both back to zero.
        AppDriver.waitForText("Sync 0");
        assertEquals(0, session.listGameResults(1000).size());
        // two wins of 10 each, and the stand-in adds what a first win earns
        assertTrue(Integer.parseInt((String) session.getValue("userRp")) >= 20);
    }
}
