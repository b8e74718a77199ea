/*
 * Drives the app's first screens through AppDriver: the welcome screen, the language list and the
 * portrait check. All tests share one app started before them, so each begins on whatever screen
 * the previous one left.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.kalmeo.kuix.core.f;

/** The first start, the portrait check and the language choice. */
public class StartTest {

    @BeforeClass
    public static void startApp() throws Exception {
        AppDriver.start(false);
    }

    @Test
    public void firstRunPicksTheDeviceLanguageAndWelcomes() throws Exception {
        AppDriver.waitForText("Welcome");
        assertTrue(AppDriver.frame() instanceof AccountScreenController);
        assertEquals("en", f.a_15());
    }

    @Test
    public void languageScreenSwitchesTheBundle() throws Exception {
        // Going back from the welcome screen leads to the language list, where Deutsch appears.
        AppDriver.fire("back");
        AppDriver.waitForText("Deutsch");
        AppDriver.fire("selLang", "de");
        AppDriver.waitForText("Welcome");
        assertEquals("de", f.a_15());
    }

    @Test
    public void landscapeAsksToTurnThePhone() throws Exception {
        // A 320 by 240 size is wider than tall, which brings up PortraitScreen; swapping back
        // restores the account screen.
        AppDriver.resize(320, 240);
        AppDriver.waitForFrame(PortraitScreen.class);
        AppDriver.resize(240, 320);
        AppDriver.waitForFrame(AccountScreenController.class);
    }
}
