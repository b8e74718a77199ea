/*
 * Shows the player's achievements and reloads them from the server when the stored list is empty.
 * onFinish builds the view from the account's achievement map and, if not offline and the map is
 * empty, raises "askUpd". That event either asks the user to confirm going online or dispatches
 * "yes" at once. "yes" queues one GET request tagged with a fresh token. onResponse, holding the
 * shared lock, parses the reply, replaces the stored map and saves the record; the inherited dirty
 * flag keeps a second request from starting while one is pending.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.nordetec.MainMidlet;
import org.kalmeo.kuix.core.f;

public final class AchievementsController extends SyncedScreen {
    /**
     * Supplies the account, the user hash sent as the authorization header, and the
     * ask-before-connecting setting.
     */
    private PlayerState context;

    /**
     * A new object is made for each request, and onResponse parses only a response whose token
     * equals it.
     */
    private Object requestToken;
    /**
     * Holds the list parsed from the latest response before it is copied into the account's map.
     */
    private Vector achievements;

    public AchievementsController(PlayerState context) {
        this.context = context;
    }

    /**
     * Returns false when it handled the event and true for targets it does not know. "askUpd" is
     * outside the else-if chain, so after it runs the method still returns true.
     */
    public final boolean handleEvent(Object target, Object[] params) {
        if ("askUpd".equals(target)) {
            // With asking enabled, a dialog offers "yes" and "back"; otherwise "yes" is dispatched
            // directly, so both paths reach the same request code.
            if (context.isAskConnection()) {
                f.a(f.a_14("ASK_ACH"), 784, "yes", "back");
            } else {
                f.a().dispatch("yes", null);
            }
        }
        if ("yes".equals(target)) {
            // While dirty is set, a repeated "yes" queues nothing.
            if (!dirty) {
                ProgressOverlay.showActivity(f.a_14("ACT_GET_ACH"));
                dirty = true;
                QueryParam[] qp = new QueryParam[1];
                qp[0] = new QueryParam("earned_only", "false");
                QueryParam[] headers = new QueryParam[1];
                headers[0] = new QueryParam("authorization", context.getUserHash());
                requestToken = new Object();
                HttpRequest request = HttpRequest.get(HttpUtil.buildUrl("/getAchievements.xml"), qp, null, headers, false, true, this, requestToken);
                TaskQueue.getInstance().enqueue(request);
            }
            return false;
        } else if ("showInfo".equals(target)) {
            // params[0] must be a ComponentNode, or the cast throws.
            f.a("/achievement_pp.xml", (ComponentNode) params[0]);
            return false;
        } else if ("back".equals(target)) {
            f.a().remove(this);
            return false;
        } else if ("nameSort".equals(target)) {
            // Sort keys used here: 0 for name, 1 for rp, 2 for earned.
            context.loadAccount().sortAchievements(0);
            return false;
        } else if ("rpSort".equals(target)) {
            context.loadAccount().sortAchievements(1);
            return false;
        } else if ("isEarnedSort".equals(target)) {
            context.loadAccount().sortAchievements(2);
            return false;
        } else {
            return true;
        }
    }

    public final void onFinish() {
        User account = context.loadAccount();
        account.getAchievementsMap().setFilter("achievementsMap", (Indexable) null);
        content = f.a_8("/achievements_s.xml", context.loadAccount());

        // Offline, only an error dialog is shown, whose button dispatches "back"; no request is
        // queued.
        if (MainMidlet.OFFLINE_MODE) {
            f.a(f.a_14("E_OFFLINE_MODE"), 72, "back", null);
        } else {
            // A non-empty stored list is shown as it is, with no fetch.
            boolean loadingNeeded = context.loadAccount().getAchievementsMap().size() == 0;
            if (loadingNeeded) {
                handleEvent("askUpd", null);
            }
        }
        // Runs on every path, offline included.
        show();
    }

    public final void onResponse(Object token, HttpResponse response) throws IOException {
        synchronized (lock) {
            String error = null;
            try {
                // A response arriving while dirty is false is dropped, but the finally block still
                // closes its body.
                if (!dirty) {
                    return;
                }
                Exception exception = response.getError();
                // A transport error's message becomes the text shown to the user.
                if (exception != null) {
                    error = exception.getMessage();
                } else if (token.equals(requestToken)) {
                    XmlReader parser = new XmlReader();
                    parser.setInput((InputStream) response.getBody(), "UTF-8");
                    // A non-null result is treated as the server's error message, and the list is
                    // then left untouched.
                    error = HttpUtil.parseResponse(parser);
                    if (error == null && error == null) {
                        parser.nextTag();
                        // The root must be an achievements start tag; a failure while parsing ends
                        // in the catch below as E_UNEXPECTED.
                        parser.require(2, null, "achievements");
                        parser.nextTag();
                        achievements = new Vector();
                        // Reads sibling elements until the closing tag (event 3); any element
                        // other than achievement is skipped whole.
                        while (parser.getEventType() != 3) {
                            if ("achievement".equals(parser.getName())) {
                                Achievement achievement = new Achievement();
                                achievement.parse(parser);
                                achievements.addElement(achievement);
                            } else {
                                parser.skipSubTree();
                            }
                            parser.nextTag();
                        }

                        context.loadAccount().setAchievementsMapFlag(true);

                        // The stored list is replaced rather than merged, and only by a list that
                        // the server sent.
                        context.loadAccount().getAchievementsMap().deleteStore();
                        context.loadAccount().getAchievementsMap().putAll(achievements);
                        // The timestamp is set 10000 ms, or 10 seconds, past the current time.
                        context.loadAccount().setTimestamp(MainMidlet.currentTimeMillis() + 10000L);
                        context.saveRecord();
                    }

                    if (error == null) {
                        clearState();
                    }
                }
            } catch (Exception e) {
                // Any exception, parse failures included, becomes one generic message and replaces
                // an earlier error.
                error = f.a_14("E_UNEXPECTED");
            } finally {
                // Closes the body on every path, including the early return.
                Object bodyStream = response.getBody();
                if (bodyStream instanceof InputStream) {
                    ((InputStream) bodyStream).close();
                }
            }
            // On any error the state is cleared, the message shown, and this screen removed.
            if (error != null) {
                clearState();
                f.a(error, 72);
                f.a().remove(this);
            }
        }
    }
}
