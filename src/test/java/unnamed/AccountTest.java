package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Creating an account, once with a nickname the code refuses. */
public class AccountTest {

    @BeforeClass
    public static void startApp() throws Exception {
        AppDriver.start(true);
    }

    @Test
    public void createAccountAfterATooShortNickname() throws Exception {
        List<String> addUser = standin.StandIn.watch(AppDriver.server, "/addUser.xml");
        AppDriver.fire("newuser");
        AppDriver.fire("nusbmt", "bob", "secret1");
        AppDriver.waitForText("Invalid nickname");
        AppDriver.answer(true);
        // "?" puts a "/" into the Base64 of the authorization header
        AppDriver.createAccount("alice", "my?pass");
        // the password went in the body of a POST, not in the address
        assertEquals(1, addUser.size());
        assertTrue(addUser.get(0), addUser.get(0).startsWith("POST ") && addUser.get(0).endsWith("/addUser.xml"));
        assertTrue(AppDriver.serverGet("/getUser.xml", "alice", "my?pass").indexOf("<nickname>alice</nickname>") != -1);
        assertTrue(org.nordetec.MainMidlet.account.loadAccount().getHeadsMap().size() > 0);
    }
}
