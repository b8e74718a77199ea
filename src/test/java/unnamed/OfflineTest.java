/*
 * Sends HTTP through a local proxy that lets no request through, then signs up and accepts the
 * offer to play offline. It checks that the offline flag is set and that the account still has
 * heads.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.nordetec.MainMidlet;

/** No server can be reached, so the app offers to play offline. */
public class OfflineTest {

    @BeforeClass
    public static void startApp() throws Exception {
        // Set before the start, so the app's first request already fails.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "9");
        AppDriver.start(false);
    }

    @Test
    public void connectionErrorOffersOfflinePlay() throws Exception {
        AppDriver.fire("newuser");
        AppDriver.fire("nusbmt", "alice", "secret1");
        AppDriver.waitForText("Play offline?");
        AppDriver.answer(true);
        AppDriver.waitForFrame(HelpPopup.class);
        assertTrue(MainMidlet.OFFLINE_MODE);
        // Even offline, the new account is given heads.
        assertTrue(MainMidlet.account.loadAccount().getHeadsMap().size() > 0);
    }
}
