/*
 * Runs the neighbourhood map on one account in four ordered steps. In startApp, two other users
 * share locations near the one the app will get by fetching their own maps. The location system
 * property is cleared at start, so step 2 has no fix, and set in step 3 so the map loads. The
 * helpers read the current MapView on the worker: the users it lists, the on-screen distance to
 * the nearest one, and whether each map item sits at its user's position. fredsMap shows, from
 * another user's side, whether the account's location reached the server.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.location.LocationProvider;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.nordetec.MainMidlet;

/**
 * The neighbourhood map on one account, erin, with two players near who shared their location from
 * their own clients: the consent declined, then given while the phone has no fix, then the map with
 * the players near, a player's card, and the zoom.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HoodTest {

    /**
     * The consent question that steps 1 and 2 wait for.
     */
    static final String ASK = "Share your location with other players?";

    @BeforeClass
    public static void startApp() throws Exception {
        // Cleared so that no fix is found until step 3 sets one.
        System.clearProperty("location");
        AppDriver.start(true);
        // Both users are near 54.0 -2.5, the location step 3 gives the app.
        String[][] near = { { "fred", "54.002 -2.499" }, { "gina", "53.99 -2.52" } };
        for (String[] u : near) {
            AppDriver.serverGet("/addUser.xml?nickname=" + u[0] + "&password=secret1", null, null);
            // Fetching a map with a location is how these users share it; the blanks are sent as
            // %20.
            AppDriver.serverGet("/getMap.xml?width=240&height=200&maptype=mobile&zoom=-1&location="
                    + u[1].replace(" ", "%20"), u[0], "secret1");
        }
        AppDriver.createAccount("erin", "secret1");
        AppDriver.fire("profile");
        AppDriver.waitForFrame(ProfileScreen.class);
    }

    static String fredsMap() throws Exception {
        // Steps 1 and 3 search this other user's map for the account's nickname.
        return AppDriver.serverGet("/getMap.xml?width=240&height=200&maptype=mobile&zoom=-1&location=54.002%20-2.499",
                "fred", "secret1");
    }

    static MapView map() {
        return (MapView) AppDriver.screen().getComponent();
    }

    /** The players on the map, erin among them, once its image came; -1 before. */
    static int shownPlayers() throws InterruptedException {
        final int[] n = new int[1];
        AppDriver.onWorker(new Runnable() {
            public void run() {
                // Reads -1 until a map image is set, so a screen with no map fetched differs from
                // an empty map; the count includes the account itself.
                n[0] = map().getValue("mapImg") == null ? -1 : map().getPropertyCount("mapUserList");
            }
        });
        return n[0];
    }

    /** Distance from the map's centre, where erin stands, to the nearest other player. */
    static double spread() throws InterruptedException {
        // Starts at MAX_VALUE, which is what comes back when no other user is listed.
        final double[] d = { Double.MAX_VALUE };
        AppDriver.onWorker(new Runnable() {
            public void run() {
                FilteredIterator it = map().resolveValue("mapUserList", false);
                while (it.hasNext()) {
                    User u = (User) it.next();
                    // Skips the entry that is the very object loadAccount returns.
                    if (u != MainMidlet.account.loadAccount()) {
                        // The pixel offset from the centre: on a 240 by 200 map, a user at (150,
                        // 100) is hypot(30, 0) = 30 away.
                        d[0] = Math.min(d[0], Math.hypot(Integer.parseInt(u.getString("mapX")) - map().getMapWidth() / 2,
                                Integer.parseInt(u.getString("mapY")) - map().getMapHeight() / 2));
                    }
                }
            }
        });
        return d[0];
    }

    /** Counts the map items that stand where their player's map position puts them. */
    static int placedItems(final Element e) throws InterruptedException {
        final int[] n = new int[1];
        AppDriver.onWorker(new Runnable() {
            public void run() {
                // Only map items are counted, each checked in its own worker call; the recursion
                // over the children runs on the caller's thread.
                if (e instanceof MapItemHandler) {
                    User u = (User) e.getAttribute("dataprovider");
                    n[0] = e.getX() == Integer.parseInt(u.getString("mapLeft"))
                            && e.getY() == Integer.parseInt(u.getString("mapTop")) ? 1 : 0;
                }
            }
        });
        for (Element c = e.getFirstChild(); c != null; c = c.nextSibling) {
            n[0] += placedItems(c);
        }
        return n[0];
    }

    /** Waits until the map and its image came for the zoom level (any when negative). */
    static void waitForMap(final int zoom) throws InterruptedException {
        AppDriver.waitFor(new AppDriver.Condition() {
            public boolean holds() {
                // The screen is done only when it is not dirty and has an image; a negative zoom
                // accepts any level.
                return !((MapLocationScreen) AppDriver.frame()).dirty && map().getValue("mapImg") != null
                        && (zoom < 0 || map().getZoomLevel() == zoom);
            }
        });
    }

    @Test
    public void step1DecliningToShareLeavesTheMap() throws Exception {
        AppDriver.fire("showHood");
        AppDriver.waitForText(ASK);
        AppDriver.answer(false);
        AppDriver.waitForFrame(ProfileScreen.class);
        // Declining shares nothing, so the other user's map does not list the account.
        assertEquals(-1, fredsMap().indexOf("<nickname>erin<"));
    }

    @Test
    public void step2NoFixShowsTheErrorAndFetchesNoMap() throws Exception {
        AppDriver.fire("showHood");
        AppDriver.waitForText(ASK);
        AppDriver.answer(true);
        AppDriver.waitForText("No location could be found");
        AppDriver.answer(true);
        // The screen stays on the map with no image fetched.
        assertEquals(-1, shownPlayers());
        assertTrue(AppDriver.frame() instanceof MapLocationScreen);
    }

    @Test
    public void step3MapWithThePlayersNearTheirCardAndZoom() throws Exception {
        // The fix is set before the update, which fetches the map again.
        System.setProperty("location", "54.0 -2.5");
        AppDriver.fire("update");
        waitForMap(-1);
        // The account plus the two users near it.
        assertEquals(3, shownPlayers());
        assertEquals(3, placedItems(AppDriver.screen()));
        // the arrow keys go over the card's head, then over the players on the map
        AppDriver.key(WidgetTreeTest.DOWN);
        AppDriver.key(WidgetTreeTest.DOWN);
        String card = AppDriver.texts();
        // Two downs pass the card's head and land on one of the two players.
        assertTrue(card, card.indexOf("fred") != -1 || card.indexOf("gina") != -1);

        int zoom = map().getZoomLevel();
        // The nearest distance at the starting zoom, for comparison after zooming.
        double far = spread();
        AppDriver.fire("zoomIn");
        waitForMap(zoom + 1);
        // One level in doubles the pixel distances: 30 becomes about 60, within 2.
        assertEquals(2 * far, spread(), 2.0);
        AppDriver.fire("zoomOut");
        waitForMap(zoom);
        assertEquals(far, spread(), 1.0);
        // With a fix given, the account now shows on the other user's map.
        assertTrue(fredsMap().indexOf("<nickname>erin<") != -1);
    }

    @Test
    public void step4ZoomStaysWithinItsLevelsAndNeedsAFix() throws Exception {
        // A fresh view: at 19 it cannot zoom in, with or without a location; at 1 it can zoom in
        // but not out.
        MapView view = new MapView(MainMidlet.account);
        view.setZoomLevel(19);
        assertFalse(view.canZoomIn());
        // getLocation takes a timeout in seconds.
        view.setLocation(LocationProvider.getInstance(null).getLocation(1));
        assertFalse(view.canZoomIn());
        assertTrue(view.canZoomOut());
        view.setZoomLevel(1);
        assertTrue(view.canZoomIn());
        assertFalse(view.canZoomOut());
    }
}
