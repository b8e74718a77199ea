/*
 * Stand-in for the game server and relay, which cannot be had. The HTTP side: every endpoint that
 * the app calls, answered in the app's XML envelope <rsp stat="ok|fail"> from the shared State.
 * Requests may come in origin form (GET /path?query) or, when the app is pointed here through the
 * JVM's http.proxyHost/http.proxyPort, in absolute form (GET http://host/path?query).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

final class HttpApi implements HttpHandler {

    /** The standard Base64 alphabet, as in the authorization header. */
    private static final String BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    private static final int MAP_COLOUR = 0xdde8d0;
    private static final int IMAGE_COLOUR = 0xc0c0c0;

    private final State state;
    private final GameServer server;

    HttpApi(State state, GameServer server) {
        this.state = state;
        this.server = server;
    }

    /** What goes back: status code, content type and body. */
    private static final class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    public void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = new LinkedHashMap<String, String>();
            Map<String, String> sent = new LinkedHashMap<String, String>();
            parseForm(ex.getRequestURI().getRawQuery(), p, sent);
            if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
                parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1), p, sent);
            }
            synchronized (state) {
                reply = route(ex, path == null ? "" : path, p, sent);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain; charset=utf-8", ("Internal error: " + e).getBytes(StandardCharsets.UTF_8));
        }
        try {
            ex.getResponseHeaders().set("Content-Type", reply.type);
            ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
            OutputStream out = ex.getResponseBody();
            out.write(reply.body);
            out.close();
        } finally {
            ex.close();
        }
    }

    private Reply route(HttpExchange ex, String path, Map<String, String> p, Map<String, String> sent) {
        // pages and images that need no authorization
        if (path.equals("/getNotification.xml")) {
            return getNotification(ex);
        }
        if (path.equals("/addUser.xml")) {
            return addUser(p, sent);
        }
        if (path.equals("/getLatestVersion.xml")) {
            return ok("<version>" + esc(state.latestVersion()) + "</version>");
        }
        if (path.equals("/getUserranks.xml")) {
            return getUserranks();
        }
        if (path.equals("/doFacebookAuth.php")) {
            return doFacebookAuth(p);
        }
        if (path.matches("/[a-z]{2}/Account/Userranks/")) {
            StringBuilder b = new StringBuilder();
            for (Object[] r : State.RANKS) {
                b.append(b.length() == 0 ? "" : "</p><p>").append(r[2]).append(": ").append(r[1]).append(" RP");
            }
            return page("User ranks", b.toString());
        }
        if (path.equals("/getUpdate.xml")) {
            return page("Update", "The latest version is " + state.latestVersion() + ".");
        }
        if (path.equals("/gotoOVI.xml")) {
            // the store answers as if the payment was not made: no head is added
            return page("Shop", "The payment for character " + esc(State.nz(p.get("character_id")))
                    + " was not completed. No head was added.");
        }
        if (path.equals("/news.html")) {
            for (State.News n : state.news()) {
                if (String.valueOf(n.id).equals(p.get("id"))) {
                    return page(esc(n.topic), esc(n.body));
                }
            }
            return new Reply(404, "text/html; charset=utf-8", html("News", "No such news item."));
        }
        if (path.startsWith("/map/") || path.startsWith("/mobile/p3/") || path.startsWith("/img/userImages/")) {
            return image(path);
        }

        // the calls of a signed-in user
        State.Account a = authorize(ex);
        boolean known = path.matches("/(getUser|getUserHeads|getAchievements|getFriends|getNews|setUserStatus"
                + "|addGameResults|setUserActiveHead|removeUserHead|removeFriend|addP2PFriends|reportUser"
                + "|blockUser|getBlockList|unblockUser|redeemCode|getLeaderboard|getMap|getTimeDiff"
                + "|shareOnFacebook)\\.xml");
        if (!known) {
            return new Reply(404, "text/plain; charset=utf-8", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
        }
        if (a == null) {
            return new Reply(401, "text/xml; charset=utf-8", envelope("fail", "<err code=\"401\" msg=\"Wrong nickname or password\"/>"));
        }
        try {
            if (path.equals("/getUser.xml")) {
                state.noteClient(a, p.get("mobile_platform"), p.get("mobile_version"), p.get("bt_address"));
                return ok(user(a, null) + "<latest_version>" + esc(state.latestVersion()) + "</latest_version>");
            }
            if (path.equals("/getUserHeads.xml")) {
                return getUserHeads(a, p);
            }
            if (path.equals("/getAchievements.xml")) {
                return getAchievements(a, p);
            }
            if (path.equals("/getFriends.xml")) {
                return ok(users("users", state.friendsOf(a)));
            }
            if (path.equals("/getNews.xml")) {
                return getNews(ex, p);
            }
            if (path.equals("/setUserStatus.xml")) {
                state.setStatus(a, p.get("status"));
                return ok("");
            }
            if (path.equals("/addGameResults.xml")) {
                int count = number(p, "count");
                List<String> records = new ArrayList<String>();
                for (int i = 0; i < count; i++) {
                    String r = p.get("gr" + i);
                    if (r == null) {
                        throw new State.Refused("Game result " + i + " is missing");
                    }
                    records.add(r);
                }
                state.addResults(a, records);
                return ok("");
            }
            if (path.equals("/setUserActiveHead.xml")) {
                state.setActiveHead(a, number(p, "head_id"));
                return ok("");
            }
            if (path.equals("/removeUserHead.xml")) {
                state.removeHead(a, number(p, "head_id"));
                return ok("");
            }
            if (path.equals("/removeFriend.xml")) {
                state.removeFriend(a, number(p, "user_id"));
                return ok("");
            }
            if (path.equals("/addP2PFriends.xml")) {
                state.addFriends(a, number(p, "count"), p.get("user_ids"), p.get("checksum"));
                return ok("");
            }
            if (path.equals("/reportUser.xml")) {
                state.report(a, number(p, "user_id"), p.get("chat_log"));
                return ok("");
            }
            if (path.equals("/blockUser.xml")) {
                state.block(a, number(p, "user_id"));
                return ok("");
            }
            if (path.equals("/getBlockList.xml")) {
                return ok(users("blocked_users", state.blockedBy(a)));
            }
            if (path.equals("/unblockUser.xml")) {
                state.unblock(a, number(p, "user_id"));
                return ok("");
            }
            if (path.equals("/redeemCode.xml")) {
                State.Head h = state.redeem(a, p.get("code"));
                return ok("<type>head</type><head>" + head(h) + "</head>");
            }
            if (path.equals("/getLeaderboard.xml")) {
                return getLeaderboard(a, number(p, "game_id"));
            }
            if (path.equals("/getMap.xml")) {
                return getMap(ex, a, p);
            }
            if (path.equals("/getTimeDiff.xml")) {
                long client = longNumber(p, "current_time");
                long diff = Math.round((System.currentTimeMillis() - client) / 1000.0);
                return ok("<time_diff>" + diff + "</time_diff>");
            }
            // shareOnFacebook.xml
            state.share(a, p);
            return ok("");
        } catch (State.Refused e) {
            return fail(e.getMessage());
        }
    }

    // ----- endpoints

    private Reply getNotification(HttpExchange ex) {
        String host = server.publicHost(ex);
        StringBuilder b = new StringBuilder("<config>");
        configVar(b, 1, String.valueOf(State.CONFIG_REVISION));
        configVar(b, 2, ""); // no critical message
        configVar(b, 3, "true");
        configVar(b, 4, "http");
        configVar(b, 5, host);
        configVar(b, 6, String.valueOf(server.getHttpPort()));
        configVar(b, 7, host);
        configVar(b, 8, String.valueOf(server.getRelayPort()));
        configVar(b, 9, server.baseUrl(ex) + "/gotoOVI.xml");
        b.append("</config><notification/><games>");
        for (int id : State.CONFIG_GAME_IDS) {
            // the rank that a game needs: every game is open from the first rank on
            b.append("<game id=\"").append(id).append("\">").append(State.RANKS[0][0]).append("</game>");
        }
        b.append("</games>");
        return ok(b.toString());
    }

    private static void configVar(StringBuilder b, int id, String value) {
        b.append("<var id=\"").append(id).append("\">").append(esc(value)).append("</var>");
    }

    private Reply addUser(Map<String, String> p, Map<String, String> sent) {
        try {
            state.addUser(p.get("nickname"), p.get("password"), sent.get("nickname"), sent.get("password"),
                    p.get("uid"), p.get("language"), p.get("mobile_platform"), p.get("mobile_version"),
                    p.get("bt_address"));
            return ok("");
        } catch (State.Refused e) {
            return fail(e.getMessage());
        }
    }

    private Reply getUserHeads(State.Account a, Map<String, String> p) throws State.Refused {
        List<State.Head> list;
        if (p.containsKey("user_id")) {
            State.Account other = state.account(number(p, "user_id"));
            if (other == null) {
                throw new State.Refused("Unknown user");
            }
            list = state.headsOf(other.id);
        } else {
            list = state.headsOf(a.id);
            if (p.containsKey("head_ids")) {
                // "5,3," (with a trailing comma) asks for these of the user's heads only
                List<State.Head> some = new ArrayList<State.Head>();
                for (String id : p.get("head_ids").split(",")) {
                    for (State.Head h : list) {
                        if (String.valueOf(h.id).equals(id.trim())) {
                            some.add(h);
                        }
                    }
                }
                list = some;
            }
        }
        StringBuilder b = new StringBuilder("<heads>");
        for (State.Head h : list) {
            b.append("<head>").append(head(h)).append("</head>");
        }
        return ok(b.append("</heads>").toString());
    }

    private Reply getAchievements(State.Account a, Map<String, String> p) {
        boolean earnedOnly = "true".equals(p.get("earned_only"));
        long from = 0;
        try {
            from = Long.parseLong(State.nz(p.get("from")));
        } catch (NumberFormatException e) {
            // no lower bound
        }
        StringBuilder b = new StringBuilder("<achievements>");
        for (Object[] ach : State.ACHIEVEMENTS) {
            Long awarded = a.earned.get(ach[0]);
            if (earnedOnly && (awarded == null || awarded < from)) {
                continue;
            }
            b.append("<achievement>");
            el(b, "id", ach[0]);
            el(b, "name", ach[2]);
            el(b, "internal_name", ach[1]);
            el(b, "type", ach[3]);
            el(b, "desc", ach[4]);
            el(b, "rp", ach[5]);
            el(b, "is_secret", ach[6]);
            el(b, "is_earned", awarded != null);
            el(b, "does_count", true);
            el(b, "award_dt", awarded == null ? 0L : awarded);
            b.append("</achievement>");
        }
        return ok(b.append("</achievements>").toString());
    }

    private Reply getNews(HttpExchange ex, Map<String, String> p) {
        if (p.containsKey("last_update")) {
            long since = 0;
            try {
                since = Long.parseLong(p.get("last_update"));
            } catch (NumberFormatException e) {
                // count every item
            }
            return ok("<new_news>" + state.newsSince(since) + "</new_news>");
        }
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder b = new StringBuilder("<news>");
        for (State.News n : state.news()) {
            b.append("<news>");
            el(b, "id", n.id);
            el(b, "topic", n.topic);
            el(b, "summary", n.summary);
            // the body is HTML: a link to the item's page, which the app opens through goUrl
            el(b, "news", n.body + " <a href=\"" + server.baseUrl(ex) + "/news.html?id=" + n.id + "\">More</a>");
            el(b, "date", day.format(new Date(n.time)));
            b.append("</news>");
        }
        return ok(b.append("</news>").toString());
    }

    private Reply getUserranks() {
        StringBuilder b = new StringBuilder("<userranks>");
        for (Object[] r : State.RANKS) {
            b.append("<userrank>");
            el(b, "id", r[0]);
            el(b, "name", r[2]);
            el(b, "desc", r[3]);
            el(b, "req", r[1] + " RP");
            b.append("</userrank>");
        }
        return ok(b.append("</userranks>").toString());
    }

    /** Global: the first ten who played the game; local: the user and friends. */
    private Reply getLeaderboard(State.Account a, int game) throws State.Refused {
        if (!State.knownGame(game)) {
            throw new State.Refused("Unknown game");
        }
        List<State.Account> ranking = state.ranking(game);
        StringBuilder b = new StringBuilder("<leaderboard>");
        el(b, "game_id", game);
        el(b, "game_name", "Game " + game);
        b.append("<global>");
        int shown = 0;
        for (int i = 0; i < ranking.size() && shown < 10; i++) {
            State.Account u = ranking.get(i);
            int[] s = State.score(u, game);
            if (s[0] + s[1] > 0) {
                ranking(b, i + 1, u, game);
                shown++;
            }
        }
        b.append("</global><local>");
        for (int i = 0; i < ranking.size(); i++) {
            State.Account u = ranking.get(i);
            if (u == a || a.friends.contains(u.id)) {
                ranking(b, i + 1, u, game);
            }
        }
        b.append("</local></leaderboard>");
        return ok(b.toString());
    }

    private void ranking(StringBuilder b, int position, State.Account u, int game) {
        int[] s = State.score(u, game);
        b.append("<ranking>");
        el(b, "position", position);
        el(b, "wins", s[0]);
        el(b, "losses", s[1]);
        el(b, "points", (float) State.points(u, game));
        b.append(user(u, null));
        State.Head h = state.head(u.activeHeadId);
        if (h != null) {
            b.append("<head>").append(head(h)).append("</head>");
        }
        b.append("</ranking>");
    }

    /**
     * The requester sits in the middle of a width x height map; the other users who share their
     * location are placed by Web Mercator projection at the zoom. Zoom below 1 asks for the
     * highest zoom that still shows every other user (12 when there is nobody to show).
     */
    private Reply getMap(HttpExchange ex, State.Account a, Map<String, String> p) throws State.Refused {
        int width = Math.max(1, Math.min(2048, number(p, "width")));
        int height = Math.max(1, Math.min(2048, number(p, "height")));
        String[] loc = State.nz(p.get("location")).trim().split("\\s+");
        double lat;
        double lon;
        try {
            lat = Double.parseDouble(loc[0]);
            lon = Double.parseDouble(loc[1]);
        } catch (RuntimeException e) {
            throw new State.Refused("Unknown location");
        }
        state.setLocation(a, lat, lon);
        List<State.Account> others = new ArrayList<State.Account>();
        for (State.Account u : state.accounts()) {
            if (u != a && u.hasLocation && u.locationPublic && !state.blockedEitherWay(a.id, u.id)
                    && state.head(u.activeHeadId) != null) {
                others.add(u);
            }
        }
        int zoom = number(p, "zoom");
        if (zoom < 1 || zoom > 19) {
            zoom = others.isEmpty() ? 12 : 1;
            for (int z = 19; z >= 1 && others.size() > 0; z--) {
                if (placed(others, a, z, width, height, 16).size() == others.size()) {
                    zoom = z;
                    break;
                }
            }
        }
        StringBuilder b = new StringBuilder("<map>");
        el(b, "image_url", server.baseUrl(ex) + "/map/" + width + "x" + height + ".png");
        b.append("<users>");
        Map<State.Account, int[]> placed = placed(others, a, zoom, width, height, 0);
        int n = 0;
        for (Map.Entry<State.Account, int[]> e : placed.entrySet()) {
            if (n++ == 20) {
                break;
            }
            b.append(user(e.getKey(), e.getValue()[0] + " " + e.getValue()[1]));
        }
        b.append("</users>");
        el(b, "zoom", zoom);
        return ok(b.append("</map>").toString());
    }

    /** The users that fall at least margin pixels inside the image, with their positions. */
    private static Map<State.Account, int[]> placed(List<State.Account> users, State.Account centre, int zoom,
            int width, int height, int margin) {
        double[] c = mercator(centre.latitude, centre.longitude, zoom);
        Map<State.Account, int[]> placed = new LinkedHashMap<State.Account, int[]>();
        for (State.Account u : users) {
            double[] q = mercator(u.latitude, u.longitude, zoom);
            int x = (int) Math.round(width / 2.0 + q[0] - c[0]);
            int y = (int) Math.round(height / 2.0 + q[1] - c[1]);
            if (x >= margin && x < width - margin && y >= margin && y < height - margin) {
                placed.put(u, new int[] { x, y });
            }
        }
        return placed;
    }

    private static double[] mercator(double lat, double lon, int zoom) {
        double world = 256.0 * (1 << zoom);
        double l = Math.toRadians(Math.max(-85.0, Math.min(85.0, lat)));
        double x = (lon + 180.0) / 360.0 * world;
        double y = (1.0 - Math.log(Math.tan(l) + 1.0 / Math.cos(l)) / Math.PI) / 2.0 * world;
        return new double[] { x, y };
    }

    private Reply doFacebookAuth(Map<String, String> p) {
        Integer id = State.parseInt(State.nz(p.get("user_id")));
        State.Account a = id == null ? null : state.account(id);
        if (a == null) {
            return new Reply(404, "text/html; charset=utf-8", html("Facebook", "Unknown user."));
        }
        state.connectFacebook(a);
        return page("Facebook", "Your account " + esc(a.nickname) + " is now connected to Facebook.");
    }

    /** The map image and the blank images under the paths that ImageLoader asks for. */
    private Reply image(String path) {
        java.util.regex.Matcher m;
        if ((m = java.util.regex.Pattern.compile("/map/(\\d{1,4})x(\\d{1,4})\\.png").matcher(path)).matches()) {
            int w = Math.max(1, Math.min(2048, Integer.parseInt(m.group(1))));
            int h = Math.max(1, Math.min(2048, Integer.parseInt(m.group(2))));
            return new Reply(200, "image/png", Png.blank(w, h, MAP_COLOUR));
        }
        if ((m = java.util.regex.Pattern.compile("/mobile/p3/userranks/(small/|big/)?rank_(\\d+)\\.png").matcher(path)).matches()) {
            for (Object[] r : State.RANKS) {
                if (String.valueOf(r[0]).equals(m.group(2))) {
                    int size = "small/".equals(m.group(1)) ? 16 : "big/".equals(m.group(1)) ? 48 : 32;
                    return new Reply(200, "image/png", Png.blank(size, size, IMAGE_COLOUR));
                }
            }
        }
        if ((m = java.util.regex.Pattern.compile("/mobile/p3/achievements/(.+)\\.png").matcher(path)).matches()) {
            for (Object[] ach : State.ACHIEVEMENTS) {
                if (ach[1].equals(m.group(1))) {
                    return new Reply(200, "image/png", Png.blank(32, 32, IMAGE_COLOUR));
                }
            }
        }
        if ((m = java.util.regex.Pattern.compile("/img/userImages/([0-9a-f]{32})_tiny\\.png").matcher(path)).matches()) {
            for (State.Account a : state.accounts()) {
                // the app names the picture by the MD5 of the decimal user id (User.lookup)
                if (State.md5Hex(String.valueOf(a.id)).equals(m.group(1))) {
                    return new Reply(200, "image/png", Png.blank(24, 24, IMAGE_COLOUR));
                }
            }
        }
        return new Reply(404, "text/plain; charset=utf-8", ("No image at " + path).getBytes(StandardCharsets.UTF_8));
    }

    // ----- authorization and parameters

    /** The account named by "authorization: Basic base64(nickname:password)", or null. */
    private State.Account authorize(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        byte[] raw = decodeBase64(h.substring(6).trim());
        if (raw == null) {
            return null;
        }
        String pair = new String(raw, StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        if (colon < 0) {
            return null;
        }
        return state.login(pair.substring(0, colon), pair.substring(colon + 1));
    }

    /** Decodes standard Base64. Null when malformed. */
    static byte[] decodeBase64(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int bits = 0;
        int n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '=') {
                break;
            }
            int v = BASE64.indexOf(c);
            if (v < 0) {
                return null;
            }
            bits = (bits << 6) | v;
            n += 6;
            if (n >= 8) {
                n -= 8;
                out.write((bits >> n) & 0xff);
            }
        }
        return out.toByteArray();
    }

    /**
     * Parses "a=1&b=2" into the map. FocusNavigator.urlEncode writes each char other than a
     * letter or digit as '%' and its hex code, so each %hh is taken as a byte and the bytes are
     * read as UTF-8, or as Latin-1 when they are not valid UTF-8. Chars above 0xFF come as 3 or 4
     * hex digits and cannot be told apart from a %hh followed by a letter or digit: they are lost
     * here. Empty pairs are skipped. sent gets the values still encoded.
     */
    static void parseForm(String s, Map<String, String> into, Map<String, String> sent) {
        if (s == null) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(key), decode(value));
            sent.put(decode(key), value);
        }
    }

    static String decode(String s) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
                bytes.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
                i += 2;
            } else if (c <= 0xff) {
                bytes.write(c);
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                bytes.write(b, 0, b.length);
            }
        }
        byte[] b = bytes.toByteArray();
        try {
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(b)).toString();
        } catch (CharacterCodingException e) {
            return new String(b, StandardCharsets.ISO_8859_1);
        }
    }

    private static int hex(char c) {
        return Character.digit(c, 16);
    }

    private static int number(Map<String, String> p, String name) throws State.Refused {
        Integer v = State.parseInt(State.nz(p.get(name)).trim());
        if (v == null) {
            throw new State.Refused("Missing or invalid parameter " + name);
        }
        return v;
    }

    private static long longNumber(Map<String, String> p, String name) throws State.Refused {
        try {
            return Long.parseLong(State.nz(p.get(name)).trim());
        } catch (NumberFormatException e) {
            throw new State.Refused("Missing or invalid parameter " + name);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // ----- XML

    /** USER as User.parseFrom reads it; mapPosition is "x y" on the map, or null. */
    private String user(State.Account a, String mapPosition) {
        StringBuilder b = new StringBuilder("<user>");
        el(b, "id", a.id);
        el(b, "email", "");
        el(b, "nickname", a.nickname);
        el(b, "mobile_number", "");
        el(b, "active_head_id", a.activeHeadId < 0 ? "" : String.valueOf(a.activeHeadId));
        el(b, "is_location_public", a.locationPublic ? 1 : 0);
        el(b, "is_authenticated", 1);
        el(b, "language_code", a.language);
        el(b, "rp", a.rp);
        el(b, "userrank", State.rankOf(a.rp));
        el(b, "full_account", 1);
        el(b, "is_facebook_enabled", a.facebook ? 1 : 0);
        el(b, "status", a.status);
        el(b, "bt_address", a.btAddress);
        if (mapPosition != null) {
            el(b, "map_position", mapPosition);
        }
        State.Head h = state.head(a.activeHeadId);
        if (h != null) {
            b.append("<active_head>").append(head(h)).append("</active_head>");
        }
        return b.append("</user>").toString();
    }

    private String users(String tag, List<State.Account> list) {
        StringBuilder b = new StringBuilder("<").append(tag).append(">");
        for (State.Account u : list) {
            b.append(user(u, null));
        }
        return b.append("</").append(tag).append(">").toString();
    }

    /** The children of a HEAD element, as CharacterHead.readFields reads them. */
    private static String head(State.Head h) {
        StringBuilder b = new StringBuilder();
        el(b, "id", h.id);
        el(b, "user_id", h.userId);
        el(b, "character_id", h.characterId);
        el(b, "dog_tag_code", h.dogTag);
        el(b, "condition", h.condition);
        el(b, "level", h.level);
        el(b, "level_progress", h.progress);
        el(b, "rp", h.rp);
        return b.toString();
    }

    private static void el(StringBuilder b, String name, Object value) {
        b.append('<').append(name).append('>').append(esc(String.valueOf(value))).append("</").append(name).append('>');
    }

    static String esc(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&apos;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    private static byte[] envelope(String stat, String payload) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rsp stat=\"" + stat + "\">" + payload + "</rsp>\n")
                .getBytes(StandardCharsets.UTF_8);
    }

    private static Reply ok(String payload) {
        return new Reply(200, "text/xml; charset=utf-8", envelope("ok", payload));
    }

    private static Reply fail(String message) {
        return new Reply(200, "text/xml; charset=utf-8", envelope("fail", "<err code=\"1\" msg=\"" + esc(message) + "\"/>"));
    }

    private static Reply page(String title, String text) {
        return new Reply(200, "text/html; charset=utf-8", html(title, text));
    }

    private static byte[] html(String title, String text) {
        return ("<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1><p>" + text
                + "</p></body></html>\n").getBytes(StandardCharsets.UTF_8);
    }
}
