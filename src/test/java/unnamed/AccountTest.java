package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 5: create an account, once with a nickname the code refuses. */
public class AccountTest {

    @BeforeClass
    public static void startApp() throws Exception {
        AppDriver.start(true);
    }

    @Test
    public void createAccountAfterATooShortNickname() throws Exception {
        AppDriver.fire("newuser");
        AppDriver.fire("nusbmt", "bob", "secret1");
        AppDriver.waitForText("Invalid nickname");
        AppDriver.answer(true);
        AppDriver.createAccount("alice", "secret1");
        assertTrue(AppDriver.serverGet("/getUser.xml", "alice", "secret1").indexOf("<nickname>alice</nickname>") != -1);
        assertTrue(org.nordetec.MainMidlet.account.loadAccount().getHeadsMap().size() > 0);
    }
}
