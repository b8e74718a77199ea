/*
 * Runs a chained sync with the game server. startSync posts stored game results, and each response
 * that onResponse matches by its token sends the next request: user profile, heads of the winners
 * in those results, newly earned achievements, then news and a notification config unless news is
 * turned off. The lock and busy flag gate the chain: responses that arrive while not busy are
 * dropped, and any failure clears the task queue, tells the view and ends the round. When the last
 * step sets finished, applyResults reports head changes and new achievements to the view, and the
 * fetched data is merged into the stored account.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.nordetec.MainMidlet;
import org.kalmeo.kuix.core.KuixMIDlet;

public final class ServerSyncHandler implements ResponseListener
{
    /**
     * Read once at class load and sent as mobile_version with the user request.
     */
    private static String appVersion;
    private PlayerState session;
    private ResourceListener view;
    /**
     * When false, the chain skips the news and notification requests and finishes after the
     * achievements step.
     */
    private boolean newsEnabled;
    /**
     * Set by the last step of the chain and checked at the end of each handled response to start
     * the final merge.
     */
    private boolean finished;
    /**
     * True while a chain is in flight; startSync will not start a second one, and onResponse
     * ignores responses while it is false.
     */
    private boolean busy;
    /**
     * Each token is a new Object per request, and Object.equals compares identity, so a token
     * matches only the request it was created for.
     */
    private Object addResultsToken;
    private Object userToken;
    private Object headsToken;
    private Object achievementsToken;
    private Object notificationToken;
    private Object newsToken;
    /**
     * Results sent in the first request; they are deleted locally only after the server accepts
     * them.
     */
    private Vector gameResults;
    /**
     * Distinct winner ids, each followed by a comma, e.g. "5,9,".
     */
    private String headIds;
    /**
     * Stored heads from before the sync, keyed by Integer id, used as the "before" side of each
     * LevelUpRow.
     */
    private Hashtable headsById;
    /**
     * Cached achievements from before the sync, keyed by Integer id, used to tell which ones were
     * newly earned.
     */
    private Hashtable achievementsById;
    /**
     * Server copies filled in as the chain proceeds and merged into the account once it finishes.
     */
    private User user;
    private Vector heads;
    private Vector achievements;
    /**
     * Guards onResponse and clearBusy; startSync does not take it.
     */
    private final Object lock;
    public ServerSyncHandler(PlayerState session, ResourceListener view) {
        this.newsEnabled = true;
        this.finished = false;
        this.busy = false;
        this.lock = new Object();
        this.session = session;
        this.view = view;
    }
    
    // Each response starts the next request of the sync chain until all data is in.
    public final void onResponse(final Object token, final HttpResponse httpResponse) throws IOException {
        synchronized (this.lock) {
            String failure = null;
            try {
                // Covers responses that arrive after a failure or after clearBusy ended the round.
                if (!this.busy) {
                    return;
                }
                Exception error;
                // On a transport error its message becomes the failure and none of the token
                // branches runs.
                if ((error = httpResponse.getError()) != null) {
                    failure = error.getMessage();
                }
                else {
                    if (token.equals(this.addResultsToken)) {
                        final XmlReader xmlReader = new XmlReader();
                        xmlReader.setInput((InputStream)httpResponse.getBody(), "UTF-8");
                        // parseResponse yields null on success and otherwise an error text, which
                        // becomes the failure and stops the chain.
                        if ((failure = HttpUtil.parseResponse(xmlReader)) == null) {
                            // Deleting and saving only after the server confirmed means a failed
                            // post leaves the results for the next round.
                            this.session.deleteGameResults(this.gameResults);
                            this.session.saveRecord();
                            final ServerSyncHandler serverSyncHandler;
                            serverSyncHandler = this;
                            busy = true;
                            final QueryParam[] params = { new QueryParam("mobile_version", ServerSyncHandler.appVersion), new QueryParam("mobile_platform", MainMidlet.PLATFORM) };
                            final QueryParam[] headers = { new QueryParam("authorization", serverSyncHandler.session.getUserHash()) };
                            serverSyncHandler.userToken = new Object();
                            final HttpRequest httpRequest = HttpRequest.get(HttpUtil.buildUrl("/getUser.xml"), params, null, headers, false, true, serverSyncHandler, serverSyncHandler.userToken);
                            TaskQueue.getInstance().enqueue(httpRequest);
                        }
                    }
                    else if (token.equals(userToken)) {
                        final XmlReader xmlReader = new XmlReader();
                        xmlReader.setInput((InputStream)httpResponse.getBody(), "UTF-8");
                        String parseResult;
                        if ((parseResult = HttpUtil.parseResponse(xmlReader)) == null) {
                            xmlReader.nextTag();
                            // If require rejects the first element, the exception reaches the
                            // outer catch and the failure becomes E_UNEXPECTED.
                            xmlReader.require(2, null, "user");
                            this.user = new User();
                            this.user.parseFrom(xmlReader);
                        }
                        failure = parseResult;
                        if (parseResult == null) {
                            final ServerSyncHandler serverSyncHandler;
                            serverSyncHandler = this;
                            busy = true;
                            // Asks only for the heads that won the results just sent, using the
                            // list built in startSync.
                            final QueryParam[] params = { new QueryParam("head_ids", serverSyncHandler.headIds) };
                            final QueryParam[] headers = { new QueryParam("authorization", serverSyncHandler.session.getUserHash()) };
                            serverSyncHandler.headsToken = new Object();
                            final HttpRequest httpRequest = HttpRequest.get(HttpUtil.buildUrl("/getUserHeads.xml"), params, null, headers, false, true, serverSyncHandler, serverSyncHandler.headsToken);
                            TaskQueue.getInstance().enqueue(httpRequest);
                        }
                    }
                    else if (token.equals(headsToken)) {
                        if ((failure = this.parseHeads(httpResponse)) == null) {
                            final ServerSyncHandler serverSyncHandler;
                            serverSyncHandler = this;
                            busy = true;
                            // The account timestamp is divided by 1000, e.g. 5000 becomes "5", and
                            // only earned achievements are requested.
                            final QueryParam[] params = { new QueryParam("earned_only", "true"), new QueryParam("from", String.valueOf(serverSyncHandler.session.loadAccount().getTimestamp() / 1000L)) };
                            final QueryParam[] headers = { new QueryParam("authorization", serverSyncHandler.session.getUserHash()) };
                            serverSyncHandler.achievementsToken = new Object();
                            final HttpRequest httpRequest = HttpRequest.get(HttpUtil.buildUrl("/getAchievements.xml"), params, null, headers, false, true, serverSyncHandler, serverSyncHandler.achievementsToken);
                            TaskQueue.getInstance().enqueue(httpRequest);
                        }
                    }
                    else if (token.equals(achievementsToken)) {
                        if ((failure = this.parseAchievements(httpResponse)) == null) {
                            // With news turned off the chain ends here, and the notification
                            // request is skipped as well.
                            if (this.newsEnabled) {
                                final ServerSyncHandler serverSyncHandler;
                                serverSyncHandler = this;
                                final QueryParam[] params = { new QueryParam("last_update", String.valueOf(serverSyncHandler.session.getLastOpTime())) };
                                final QueryParam[] headers = { new QueryParam("authorization", serverSyncHandler.session.getUserHash()) };
                                serverSyncHandler.newsToken = new Object();
                                final HttpRequest httpRequest = HttpRequest.get(HttpUtil.buildUrl("/getNews.xml"), params, null, headers, false, true, serverSyncHandler, serverSyncHandler.newsToken);
                                TaskQueue.getInstance().enqueue(httpRequest);
                            }
                            else {
                                this.finished = true;
                            }
                        }
                    }
                    else if (token.equals(newsToken)) {
                        final XmlReader xmlReader = new XmlReader();
                        xmlReader.setInput((InputStream)httpResponse.getBody(), "UTF-8");
                        String parseResult;
                        if ((parseResult = HttpUtil.parseResponse(xmlReader)) == null) {
                            xmlReader.nextTag();
                            // The first element's text is the news count; text that is not a
                            // number throws and ends as E_UNEXPECTED.
                            this.session.setNewNews(Integer.parseInt(xmlReader.nextText()));
                            this.session.saveRecord();
                        }
                        failure = parseResult;
                        if (parseResult == null) {
                            final ServerSyncHandler serverSyncHandler;
                            serverSyncHandler = this;
                            busy = true;
                            // Unlike the other steps, this goes to a fixed absolute URL, carries
                            // the config revision and sends no authorization header.
                            final QueryParam[] params = { new QueryParam("rev", String.valueOf(GameConfig.instance.getRevision())), new QueryParam("sid", String.valueOf(34)) };
                            serverSyncHandler.notificationToken = new Object();
                            final HttpRequest httpRequest = HttpRequest.get("http://api.game-service.example/getNotification.xml", params, null, null, false, true, serverSyncHandler, serverSyncHandler.notificationToken);
                            TaskQueue.getInstance().enqueue(httpRequest);
                        }
                    }
                    else if (token.equals(notificationToken)) {
                        // loadConfig yields null on success; the account lists are refreshed
                        // whether or not it failed.
                        failure = HttpUtil.loadConfig(httpResponse);
                        this.session.refreshAccountLists();
                        if (failure == null) {
                            // A critical message from the new config is passed on through f.a
                            // together with "!exit".
                            if (GameConfig.instance.hasCriticalMessage()) {
                                org.kalmeo.kuix.core.f.a(GameConfig.instance.getCriticalMessage(), 8, "!exit", null);
                            }
                            this.finished = true;
                        }
                    }
                    // Only the response that set finished reaches this, because clearBusy below
                    // makes any later response return early.
                    if (this.finished) {
                        // Clearing first means no queued request can continue the chain while
                        // results are applied.
                        this.clearBusy();
                        this.applyResults();
                        final User account = this.session.loadAccount();
                        try {
                            // A failed replace is only logged; the merge and save below still run.
                            account.getHeadsMap().replaceAll(this.heads, false);
                            account.getAchievementsMap().replaceAll(this.achievements, false);
                        }
                        catch (Exception ex) {
                            DebugLog.logException(ex);
                        }
                        account.mergeFrom((NestedElement)this.user);
                        account.save();
                    }
                }
            }
            catch (Exception ex) {
                // Any exception, parse errors included, is reported as the generic E_UNEXPECTED
                // text.
                failure = org.kalmeo.kuix.core.f.a_14("E_UNEXPECTED");
            }
            finally {
                // The body stream is closed on every path, including the early return for a round
                // that is not busy.
                Object body;
                if ((body = httpResponse.getBody()) instanceof InputStream) {
                    ((InputStream)body).close();
                }
            }
            // One failure path for every step: the queue is cleared, and the view gets onFailed
            // and then onFinished, ending the round.
            if (failure != null) {
                this.clearBusy();
                this.view.onFailed(failure);
                this.session.loadAccount();
                this.view.onFinished();
            }
        }
    }
    
    /**
     * Reports one LevelUpRow per fetched head, paired with the stored head of the same id, which
     * Hashtable.get returns as null when there was none. It then collects achievements earned now
     * but not earned in the cache, and always ends with onFinished, after onFailed if the
     * comparison threw.
     */
    private void applyResults() {
        final AchievementResult achievementResult = new AchievementResult(this.session.loadAccount(), this.user);
        final Enumeration enumeration = this.heads.elements();
        while (enumeration.hasMoreElements()) {
            final CharacterHead updatedHead = (CharacterHead)enumeration.nextElement();
            final CharacterHead previousHead = (CharacterHead)this.headsById.get(new Integer(updatedHead.getEntityId()));
            final LevelUpRow levelUpRow = new LevelUpRow(previousHead, updatedHead);
            this.view.onLoaded(levelUpRow, achievementResult);
        }
        int n = 0;
        try {
            final Enumeration achievementEnumeration = this.achievements.elements();
            while (achievementEnumeration.hasMoreElements()) {
                final Achievement achievement = (Achievement)achievementEnumeration.nextElement();
                final Achievement previousAchievement;
                // Achievements missing from the cache are never counted as newly earned.
                if ((previousAchievement = (Achievement)this.achievementsById.get(new Integer(achievement.getEntityId()))) != null && achievement.isEarned() && !previousAchievement.isEarned()) {
                    achievementResult.addAchievement(achievement);
                    // Only flags that at least one achievement was added, so the view gets a
                    // single onItemLoaded.
                    n = 1;
                }
            }
            if (n != 0) {
                this.view.onItemLoaded(achievementResult);
            }
            this.session.loadAccount();
            this.view.onFinished();
            return;
        }
        catch (Exception ex) {
            this.view.onFailed(ex.getMessage());
            this.session.loadAccount();
            this.view.onFinished();
            return;
        }
    }
    
    /**
     * Parses the achievements list: after the response check it requires an achievements element
     * and collects each achievement child, skipping any other children. It returns the check's
     * error text, or null on success.
     */
    private String parseAchievements(final HttpResponse httpResponse) throws IOException, PositionedException {
        final XmlReader xmlReader = new XmlReader();
        xmlReader.setInput((InputStream)httpResponse.getBody(), "UTF-8");
        String s;
        if ((s = HttpUtil.parseResponse(xmlReader)) == null && s == null) {
            xmlReader.nextTag();
            xmlReader.require(2, null, "achievements");
            xmlReader.nextTag();
            // A new vector on each call, so entries from an earlier round never carry over.
            this.achievements = new Vector<Achievement>();
            while (xmlReader.getEventType() != 3) {
                if ("achievement".equals(xmlReader.getName())) {
                    final Achievement achievement;
                    (achievement = new Achievement()).parse(xmlReader);
                    this.achievements.addElement(achievement);
                }
                else {
                    xmlReader.skipSubTree();
                }
                xmlReader.nextTag();
            }
        }
        return s;
    }
    
    /**
     * Same pattern as parseAchievements for a heads element with head children, filling a new
     * heads vector.
     */
    private String parseHeads(final HttpResponse httpResponse) throws IOException, PositionedException {
        final XmlReader xmlReader = new XmlReader();
        xmlReader.setInput((InputStream)httpResponse.getBody(), "UTF-8");
        String s;
        if ((s = HttpUtil.parseResponse(xmlReader)) == null) {
            xmlReader.nextTag();
            xmlReader.require(2, null, "heads");
            xmlReader.nextTag();
            this.heads = new Vector<CharacterHead>();
            while (xmlReader.getEventType() != 3) {
                if ("head".equals(xmlReader.getName())) {
                    final CharacterHead characterHead;
                    (characterHead = new CharacterHead()).readFields(xmlReader);
                    this.heads.addElement(characterHead);
                }
                else {
                    xmlReader.skipSubTree();
                }
                xmlReader.nextTag();
            }
        }
        return s;
    }
    
    /**
     * Clears the tasks of the shared TaskQueue and the busy flag under the lock, so no further
     * response of this round is handled.
     */
    private void clearBusy() {
        synchronized (this.lock) {
            TaskQueue.getInstance().clearTasks();
            this.busy = false;
        }
    }
    
    /**
     * Starts a round unless one is in flight. It loads up to 1000 stored results, encodes them as
     * a form body, collects the distinct winner ids, and takes the stored heads and cached
     * achievements for later comparison, then posts the results.
     */
    public final void startSync() {
        this.finished = false;
        // A second call while busy returns without doing anything.
        if (this.busy) {
            return;
        }
        try {
            this.gameResults = this.session.listGameResults(1000);
            this.finished = false;
            final ServerSyncHandler serverSyncHandler;
            (serverSyncHandler = this).busy = true;
            final int size = serverSyncHandler.gameResults.size();
            // Capacities are estimates of 32 characters per result for the body and 8 per id.
            final StringBuffer sb = new StringBuffer(size << 5);
            final StringBuffer headIdsBuffer = new StringBuffer(size << 3);
            // For two results the body reads count=2&gr0=<payload0>&gr1=<payload1>.
            sb.append("count").append('=').append(size);
            final Vector<Integer> vector = new Vector<Integer>();
            for (int i = 0; i < size; ++i) {
                final HandshakeRecord handshakeRecord = (HandshakeRecord)serverSyncHandler.gameResults.elementAt(i);
                sb.append('&').append("gr").append(i).append('=').append(handshakeRecord.getPayload());
                final Integer headId = new Integer(handshakeRecord.getWinner());
                // A winner that appears in several results is listed once.
                if (!vector.contains(headId)) {
                    headIdsBuffer.append(headId).append(',');
                    vector.addElement(headId);
                }
            }
            try {
                serverSyncHandler.headsById = serverSyncHandler.session.loadAccount().getHeadsMap().getAll(vector);
            }
            catch (Exception ex) {
                DebugLog.logError(ex);
            }
            serverSyncHandler.achievementsById = serverSyncHandler.session.loadAccount().getAchievementsMap().getCache();
            serverSyncHandler.headIds = headIdsBuffer.toString();
            // Only this request declares a form content type, matching the encoded body.
            final QueryParam[] headers = { new QueryParam("authorization", serverSyncHandler.session.getUserHash()), new QueryParam("content-type", "application/x-www-form-urlencoded") };
            serverSyncHandler.addResultsToken = new Object();
            final HttpRequest httpRequest = HttpRequest.post(HttpUtil.buildUrl("/addGameResults.xml"), null, sb, headers, null, false, true, serverSyncHandler, serverSyncHandler.addResultsToken);
            TaskQueue.getInstance().enqueue(httpRequest);
        }
        catch (Exception ex) {
            // No request went out, so the round ends here and a later startSync can run.
            this.busy = false;
            this.view.onFailed(org.kalmeo.kuix.core.f.a_14("E_UNEXPECTED"));
            this.session.loadAccount();
            this.view.onFinished();
        }
    }
    
    /**
     * Read at the achievements step, so a change affects any round that has not yet reached it.
     */
    public final void enableNews(final boolean b) {
        this.newsEnabled = b;
    }
    
    static {
        ServerSyncHandler.appVersion = KuixMIDlet.getDefault().getAppVersion();
    }
}
