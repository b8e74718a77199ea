package unnamed;

import org.junit.BeforeClass;
import org.junit.Test;
import org.nordetec.MainMidlet;

/**
 * Signing in, once with a wrong password; then the server refuses the stored password and the app
 * asks for it again.
 */
public class SignInTest {

    @BeforeClass
    public static void startApp() throws Exception {
        AppDriver.start(true);
    }

    @Test
    public void signInThenReenterARefusedPassword() throws Exception {
        AppDriver.serverGet("/addUser.xml?nickname=carol&password=secret1&uid=u1&mobile_version=1.0.2", null, null);
        AppDriver.fire("signin");
        AppDriver.fire("sisbmt", "carol", "wrong99");
        AppDriver.waitForText("Wrong nickname or password");
        AppDriver.answer(true);
        AppDriver.fire("sisbmt", "carol", "secret1");
        AppDriver.waitForFrame(HelpPopup.class);
        AppDriver.answer(true);
        AppDriver.waitForFrame(MainMenuScreen.class);

        // The server no longer takes the stored password: the status upload is refused.
        MainMidlet.account.loadAccount().setPassword("stale1");
        MainMidlet.account.updateUserHash();
        AppDriver.fire("cso", "hi all");
        AppDriver.answer(true);
        AppDriver.waitForText("Wrong nickname or password");
        AppDriver.waitForText("\nPassword\n");
        AppDriver.fire("newpw", "secret1");
        AppDriver.waitForText("Password updated");
        AppDriver.fire("csoa");
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                try {
                    return AppDriver.serverGet("/getUser.xml", "carol", "secret1").indexOf("<status>hi all</status>") != -1;
                } catch (java.io.IOException e) {
                    return false;
                }
            }
        });
    }
}
