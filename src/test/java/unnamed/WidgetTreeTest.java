/*
 * Exercises the widget layer through screens built from XML strings: a list bound to a
 * ComponentNode of User items, focus moved by key codes, soft-key menus, scroll panes, a text
 * area, a scroll bar and popups. An event handler pushed once for the class records the first
 * argument of each "pick" event in the shared picked vector, which tests clear before they compare
 * it. Screen building and data changes run as worker tasks through AppDriver.onWorker, while key
 * presses and text reads go through AppDriver; show loads, shows and lays out a screen in one such
 * task.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.kalmeo.kuix.core.f;

/**
 * The widgets that the app's screens run on: lists, focus, soft-key menus, scrolling and popups,
 * through the project's own widgets.
 */
public class WidgetTreeTest {

    /** A list of users by nickname; firing an item sends "pick" with its nickname. */
    static final String LIST = "<screen title=\"T\"><scrollpane><list id=\"names\" items=\"@{items}\" renderer=\""
            + "&lt;listitem onaction=&quot;pick(@{nickname})&quot;&gt;&lt;text text=&quot;@{nickname}&quot;/&gt;"
            + "&lt;/listitem&gt;\"/></scrollpane></screen>";

    /**
     * Shared by all tests, so each test that checks it empties it first; Vector's synchronized
     * methods let the worker add while the test thread reads.
     */
    static final Vector picked = new Vector();

    @BeforeClass
    public static void startApp() throws Exception {
        AppDriver.start(false);
        AppDriver.onWorker(new Runnable() {
            public void run() {
                // Pushed once for the whole class, so picks from every test land in the same
                // vector.
                f.a().push(new EventHandler() {
                    public boolean handleEvent(Object type, Object[] data) {
                        if ("pick".equals(type)) {
                            picked.addElement(data[0]);
                            return false;
                        }
                        return true;
                    }

                    public void onPause() {
                    }

                    public void onResume() {
                    }

                    public void onFinish() {
                    }
                });
            }
        });
    }

    /** Loads a view with its data provider as the current screen and lays it out. */
    static XmlScreen show(final String xml, final ComponentNode data) throws Exception {
        // show reads screen[0] right after onWorker returns, so it relies on the task having run
        // by then.
        final XmlScreen[] screen = new XmlScreen[1];
        AppDriver.onWorker(new Runnable() {
            public void run() {
                try {
                    screen[0] = (XmlScreen) f.a(new ByteArrayInputStream(xml.getBytes("UTF-8")), data);
                } catch (java.io.UnsupportedEncodingException e) {
                    // Every Java platform supports UTF-8, so this checked exception is only
                    // wrapped to fit Runnable.run.
                    throw new RuntimeException(e);
                }
                screen[0].show();
                f.a_3().d();
            }
        });
        return screen[0];
    }

    static ComponentNode users(String... names) {
        // One User is added to the items property per name, in argument order, which is the order
        // the list first shows ("cid,ann,bob").
        ComponentNode data = new ComponentNode();
        for (int i = 0; i < names.length; i++) {
            data.addProperty("items", user(names[i]));
        }
        return data;
    }

    static User user(String name) {
        User u = new User();
        u.setNickname(name);
        return u;
    }

    /** The nicknames that the screen shows, in order. */
    static String shown() {
        // Removing every "T\n" drops the title of LIST, trim drops the outer newlines and the rest
        // become commas: "T\ncid\nann\nbob\n" gives "cid,ann,bob".
        return AppDriver.texts().replace("T\n", "").trim().replace('\n', ',');
    }

    /**
     * Key codes handed to AppDriver.key for the up, down, fire and two soft keys.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int FIRE = -5;
    static final int FIRST_SOFT = -7;
    static final int SECOND_SOFT = -6;

    @Test
    public void listFollowsAddsRemovalsAndSorts() throws Exception {
        final ComponentNode data = users("cid", "ann", "bob");
        show(LIST, data);
        assertEquals("cid,ann,bob", shown());
        AppDriver.onWorker(new Runnable() {
            public void run() {
                // abe is appended at the end and the first node, cid, is removed, giving
                // ann,bob,abe.
                data.addProperty("items", user("abe"));
                data.removeProperty("items", (ComponentNode) data.getFirstNode("items"));
            }
        });
        assertEquals("ann,bob,abe", shown());
        AppDriver.onWorker(new Runnable() {
            public void run() {
                // With the argument 2 the items come out in nickname order: abe,ann,bob.
                data.sortProperty("items", 2);
            }
        });
        assertEquals("abe,ann,bob", shown());
        // a filter shows only the items that it scores, and clearing it shows them all again
        AppDriver.onWorker(() -> data.setFilter("items", u -> ((User) u).getNickname().startsWith("a") ? 1 : 0));
        assertEquals("abe,ann", shown());
        AppDriver.onWorker(() -> data.setFilter("items", null));
        assertEquals("abe,ann,bob", shown());
        AppDriver.onWorker(new Runnable() {
            public void run() {
                data.clearProperty("items");
            }
        });
        // With no items left the screen shows only the title, which shown() reduces to an empty
        // string.
        assertEquals("", shown());
    }

    @Test
    public void arrowsMoveTheFocusAndFireActs() throws Exception {
        XmlScreen screen = show(LIST, users("ann", "bob", "cid"));
        picked.removeAllElements();
        // The result is bob whether the first DOWN lands on ann or moves away from it: either way
        // the third DOWN ends on cid and UP returns to bob.
        AppDriver.key(DOWN);
        AppDriver.key(DOWN);
        AppDriver.key(DOWN);
        AppDriver.key(UP);
        AppDriver.key(FIRE);
        assertEquals("[bob]", picked.toString());
        // The element the navigator holds as focused must also report itself focused.
        assertTrue(((FocusableWidget) screen.getOwnFocusNavigator().getFocused()).isFocused());
    }

    @Test
    public void softKeyMenuOpensMovesAndFires() throws Exception {
        show("<screen><text>body</text><screenfirstmenu><text>Menu</text><menupopup>"
                + "<menuitem onaction=\"pick(a)\"><text>A</text></menuitem>"
                + "<menuitem onaction=\"pick(b)\"><text>B</text></menuitem></menupopup></screenfirstmenu>"
                + "<screensecondmenu onaction=\"pick(back)\"><text>Back</text></screensecondmenu></screen>", null);
        picked.removeAllElements();
        AppDriver.key(FIRST_SOFT);
        AppDriver.waitForText("B");
        // With the menu open the second soft key only closes it; no pick is recorded, as the final
        // list shows.
        AppDriver.key(SECOND_SOFT);
        assertEquals(-1, AppDriver.texts().indexOf("B\n"));
        AppDriver.key(FIRST_SOFT);
        AppDriver.key(DOWN);
        // In the reopened menu DOWN moves from A to B and the first soft key fires B, recording b
        // and closing the menu.
        AppDriver.key(FIRST_SOFT);
        assertEquals(-1, AppDriver.texts().indexOf("B\n"));
        // With no menu open the second soft key runs the screen's own action, recording back.
        AppDriver.key(SECOND_SOFT);
        assertEquals("[b, back]", picked.toString());
    }

    @Test
    public void scrollPaneFollowsTheFocus() throws Exception {
        // Forty items make the list taller than the pane, so some items must lie outside the view.
        String[] names = new String[40];
        for (int i = 0; i < names.length; i++) {
            names[i] = "user" + i;
        }
        XmlScreen screen = show(LIST, users(names));
        Element pane = screen.getContentElement().getFirstChild();
        for (int i = 0; i < 30; i++) {
            AppDriver.key(DOWN);
        }
        Element focused = screen.getOwnFocusNavigator().getFocused();
        // the items that the pane shows are those hit within its bounds
        Vector hit = new Vector();
        int x = 0;
        int y = 0;
        // Adding the offsets of the pane and each ancestor gives the pane's position on the
        // desktop.
        for (Element e = pane; e != null; e = e.parent) {
            x += e.getX();
            y += e.getY();
        }
        // Hitting each pixel row of the pane 10 pixels in from its left edge, and climbing from
        // the hit element to its ListItem, collects each list item visible in the pane once.
        for (int dy = 0; dy < pane.getHeight(); dy++) {
            Element e = f.a_3().a_2().getElementAt(x + 10, y + dy);
            while (e != null && !(e instanceof ListItem)) {
                e = e.parent;
            }
            if (e != null && !hit.contains(e)) {
                hit.addElement(e);
            }
        }
        assertTrue(hit.contains(focused));
        // After 30 DOWN presses the focused item is in view and the first item has scrolled out.
        assertFalse(hit.contains(screen.findComponent("names").getFirstChild()));

        // 35 UP presses are more than the 30 DOWN presses, so focus reaches the first item even
        // after stopping at the top.
        for (int i = 0; i < 35; i++) {
            AppDriver.key(UP);
        }
        Element first = screen.findComponent("names").getFirstChild();
        assertSame(first, screen.getOwnFocusNavigator().getFocused());
        // The first item's child is hit 2 pixels below the pane's top, so the pane has scrolled
        // back to its start.
        assertSame(first.getFirstChild(), f.a_3().a_2().getElementAt(x + 10, y + 2));
    }

    @Test
    public void focusWaitsBelowTheViewUntilScrolledTo() throws Exception {
        StringBuffer text = new StringBuffer();
        // 200 words make the text area tall enough to push the list item below the view.
        for (int i = 0; i < 200; i++) {
            text.append("word").append(i).append(' ');
        }
        show("<screen><scrollpane><textarea text=\"" + text + "\"/><listitem onaction=\"pick(end)\"><text>End</text>"
                + "</listitem></scrollpane></screen>", null);
        picked.removeAllElements();
        // the item below the text is not yet in view, so fire does not act on it
        AppDriver.key(DOWN);
        AppDriver.key(FIRE);
        assertEquals("[]", picked.toString());
        // Twenty more DOWN presses scroll the item into view, after which FIRE acts on it.
        for (int i = 0; i < 20; i++) {
            AppDriver.key(DOWN);
        }
        AppDriver.key(FIRE);
        assertEquals("[end]", picked.toString());
    }

    @Test
    public void textAreaAndScrollBarKeepTheirShape() throws Exception {
        XmlScreen screen = show("<screen><textarea id=\"t\" text=\"one two\"/><scrollbar id=\"b\" "
                + "style=\"min-size: 100 10\" selection=\"0.5\" horizontal=\"true\"/></screen>", null);
        // a width of 0 keeps the wrap that the text had
        final TextAreaWidget t = (TextAreaWidget) screen.findComponent("t");
        AppDriver.onWorker(() -> t.setText("three four").getPreferredSize(0));
        // The first and last child being the same element means the text area holds a single child
        // after the new text.
        assertSame(t.getFirstChild(), t.getLastChild());
        // the thumb of a horizontal bar spans the selection across the bar
        Element bar = screen.findComponent("b");
        // A selection of 0.5 makes the thumb half the bar's inner width; an inner width of 100
        // would give 50, with integer division.
        assertEquals(bar.getInnerWidth() / 2, bar.getInternalChild("scrollbarbar").getWidth());
    }

    @Test
    public void popupClosesThroughDispatchCommand() throws Exception {
        final XmlScreen screen = show(LIST, users("ann"));
        final PopupBox[] popups = new PopupBox[2];
        AppDriver.onWorker(new Runnable() {
            public void run() {
                // Two popups are opened, the second on top of the first.
                popups[0] = f.a("First note", 66);
                popups[1] = f.a("Second note", 66);
            }
        });
        AppDriver.waitForText("Second note");
        // The top popup is closed from the test thread and the lower one on the worker; either way
        // the list screen must show again.
        UiUtil.closePopup(popups[1]);
        AppDriver.onWorker(new Runnable() {
            public void run() {
                UiUtil.closePopup(popups[0]);
            }
        });
        assertEquals("ann", shown());
        // Once both popups are gone the screen's own focus navigator is the top panel again.
        assertSame(screen.getOwnFocusNavigator(), f.a_3().a_2().getTopPanel());

        // an alert's own button acts and closes it
        picked.removeAllElements();
        AppDriver.onWorker(new Runnable() {
            public void run() {
                f.a("Pick ann?", 16 | 256 | 512, "pick(ann)", "pick(nobody)");
            }
        });
        // The first soft key runs the first of the alert's two actions, so picked becomes [ann],
        // and the alert then closes to the list.
        AppDriver.key(FIRST_SOFT);
        assertEquals("[ann]", picked.toString());
        assertEquals("ann", shown());

        // the loading popup, asked for twice, goes with one hide
        AppDriver.onWorker(() -> {
            ProgressOverlay.showLoading();
            ProgressOverlay.showLoading();
            ProgressOverlay.hideLoading();
        });
        // The list still shows alone, so no loading popup is left after the single hide.
        assertEquals("ann", shown());
    }
}
