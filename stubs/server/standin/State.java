/*
 * Stand-in for the game server and relay, which cannot be had. All state of the stand-in lives
 * here, in memory: accounts, heads, friends, blocks, game results, achievements, news and the
 * values derived from them. The HTTP side and the relay share one instance; every method is
 * synchronized on it.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

final class State {

    /** Secret that the app appends to a game result before hashing it (SaveAndExitCommand). */
    static final String RESULT_SECRET = "pd49zr3n";

    /** Salt that the app appends to the friend id list before hashing it (FriendsFrame). */
    static final String FRIENDS_SALT = "CHECKSUM_SALT";

    /** Game ids that the app knows (GameMode.fromCode). */
    static final int[] GAME_IDS = { 1, 101, 102, 103, 104, 105, 106, 107, 108 };

    /** Game ids that the config names, with the rank id each one needs (PlayerState). */
    static final int[] CONFIG_GAME_IDS = { 1, 101, 102, 103, 105, 106, 108 };

    static final int CONFIG_REVISION = 1;

    /** The highest level a head can reach: the largest stat total of a character. */
    static final int MAX_LEVEL = 21;

    /** Ranks: id, the respect points needed, name (the app's USERRANK_ text), description. */
    static final Object[][] RANKS = {
        { 1, 0, "Rookie", "Every player starts here." },
        { 2, 50, "Runner", "Plays now and then." },
        { 3, 150, "Fighter", "Knows the games." },
        { 4, 400, "Veteran", "Has won many rounds." },
        { 5, 1000, "Master", "Few are better." },
        { 6, 2500, "Legend", "The best of all." },
    };

    /** Achievements: id, internal name, name, type, description, respect points, secret. */
    static final Object[][] ACHIEVEMENTS = {
        { 1, "first_win", "First win", "game", "Win a game.", 5, false },
        { 2, "five_games", "Five games", "game", "Play five games.", 10, false },
        { 3, "ten_wins", "Ten wins", "game", "Win ten games.", 20, false },
        { 4, "three_kinds", "All-rounder", "game", "Play three different games.", 15, true },
        { 5, "first_friend", "First friend", "social", "Make a friend.", 5, false },
        { 6, "five_friends", "Five friends", "social", "Make five friends.", 10, false },
    };

    static final class Account {
        int id;
        String nickname;
        String password;
        /** Nickname and password as addUser received them, still encoded; null once matched. */
        String nicknameSent;
        String passwordSent;
        String uid = "";
        String language = "en";
        String platform = "";
        String version = "";
        String btAddress = "";
        String status = "";
        int rp;
        boolean facebook;
        final List<String> feed = new ArrayList<String>();
        boolean hasLocation;
        double latitude;
        double longitude;
        boolean locationPublic;
        int activeHeadId = -1;
        final Set<Integer> friends = new LinkedHashSet<Integer>();
        final Set<Integer> blocked = new LinkedHashSet<Integer>();
        /** Per game id: { wins, losses }. */
        final Map<Integer, int[]> scores = new LinkedHashMap<Integer, int[]>();
        /** Earned achievement id to award time in seconds. */
        final Map<Integer, Long> earned = new LinkedHashMap<Integer, Long>();
        /** Hashes of the results already counted for this account. */
        final Set<String> results = new HashSet<String>();
    }

    static final class Head {
        int id;
        int userId;
        int characterId;
        String dogTag;
        int condition = 11;
        int level = 1;
        int progress;
        int rp;
    }

    static final class News {
        final int id;
        final long time;
        final String topic;
        final String summary;
        final String body;

        News(int id, long time, String topic, String summary, String body) {
            this.id = id;
            this.time = time;
            this.topic = topic;
            this.summary = summary;
            this.body = body;
        }
    }

    /** Thrown with the text that a fail reply carries. */
    static final class Refused extends Exception {
        private static final long serialVersionUID = 1L;

        Refused(String message) {
            super(message);
        }
    }

    private final Map<Integer, Account> accounts = new LinkedHashMap<Integer, Account>();
    private final Map<Integer, Head> heads = new LinkedHashMap<Integer, Head>();
    /** Redeem codes that buy a head, each once: a paid entitlement, so none unless put in. */
    final Set<String> codes = new HashSet<String>();
    private final List<News> news = new ArrayList<News>();
    private final List<String> reports = new ArrayList<String>();
    private int nextUserId = 1;
    private int nextHeadId = 1;
    private String latestVersion = "0.0.0";

    State() {
        news.add(new News(1, utc(2009, 3, 2), "Welcome", "The arena is open.",
                "Create an account, pick a head and challenge players online or over Bluetooth."));
        news.add(new News(2, utc(2009, 4, 14), "Leaderboards", "See who leads each game.",
                "Every game now has a global and a local leaderboard with you and your friends."));
        news.add(new News(3, utc(2009, 6, 1), "Neighbourhood map", "Find players near you.",
                "Share your location to see the players around you on the map."));
    }

    private static long utc(int year, int month, int day) {
        java.util.Calendar c = java.util.Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(year, month - 1, day);
        return c.getTimeInMillis();
    }

    // ----- accounts

    synchronized Account addUser(String nickname, String password, String nicknameSent, String passwordSent,
            String uid, String language, String platform, String version, String btAddress) throws Refused {
        if (nickname == null || nickname.trim().length() == 0) {
            throw new Refused("A nickname is required");
        }
        if (password == null || password.length() == 0) {
            throw new Refused("A password is required");
        }
        for (Account a : accounts.values()) {
            if (a.nickname.equalsIgnoreCase(nickname)) {
                throw new Refused("The nickname " + nickname + " is already taken");
            }
        }
        Account a = new Account();
        a.id = nextUserId++;
        a.nickname = nickname;
        a.password = password;
        a.nicknameSent = nicknameSent;
        a.passwordSent = passwordSent;
        a.uid = nz(uid);
        if (language != null && language.length() >= 2) {
            a.language = language;
        }
        a.platform = nz(platform);
        a.btAddress = nz(btAddress);
        noteVersion(a, version);
        accounts.put(a.id, a);
        // three starter heads, their characters derived from the user id
        for (int k = 0; k < 3; k++) {
            Head h = newHead(a.id, 1 + (a.id * 7 + k * 13) % 42, "1");
            if (k == 0) {
                a.activeHeadId = h.id;
            }
        }
        return a;
    }

    private Head newHead(int userId, int characterId, String dogTagPrefix) {
        Head h = new Head();
        h.id = nextHeadId++;
        h.userId = userId;
        h.characterId = characterId;
        h.dogTag = dogTagPrefix + String.format("%07d", h.id);
        heads.put(h.id, h);
        return h;
    }

    /**
     * The account with this nickname and password, or null. The app URL-encodes addUser's
     * nickname and password char by char (FocusNavigator.urlEncode), which loses chars above
     * 0xFF, while the authorization header carries them whole. So an account whose decoded
     * nickname does not match is also matched by its encoded form, and then takes the exact
     * nickname and password of the header.
     */
    synchronized Account login(String nickname, String password) {
        for (Account a : accounts.values()) {
            if (a.nickname.equals(nickname) && a.password.equals(password)) {
                return a;
            }
        }
        for (Account a : accounts.values()) {
            if (a.nicknameSent != null && sentAs(nickname, a.nicknameSent) && sentAs(password, a.passwordSent)) {
                a.nickname = nickname;
                a.password = password;
                a.nicknameSent = null;
                a.passwordSent = null;
                return a;
            }
        }
        return null;
    }

    /**
     * Whether the app sends text as encoded: it first turns the text into UTF-8 bytes read back
     * with the platform's charset (AccountScreenController), then encodes every char.
     */
    private static boolean sentAs(String text, String encoded) {
        String[] charsets = { "UTF-8", "ISO-8859-1", "US-ASCII" };
        for (String cs : charsets) {
            String s = new String(text.getBytes(StandardCharsets.UTF_8), java.nio.charset.Charset.forName(cs));
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
                    b.append(c);
                } else {
                    b.append('%').append(c <= 15 ? "0" : "").append(Integer.toHexString(c));
                }
            }
            if (b.toString().equals(encoded)) {
                return true;
            }
        }
        return false;
    }

    synchronized Account account(int id) {
        return accounts.get(id);
    }

    synchronized List<Account> accounts() {
        return new ArrayList<Account>(accounts.values());
    }

    synchronized void noteClient(Account a, String platform, String version, String btAddress) {
        if (platform != null && platform.length() > 0) {
            a.platform = platform;
        }
        if (btAddress != null && btAddress.length() > 0) {
            a.btAddress = btAddress;
        }
        noteVersion(a, version);
    }

    /** The latest version is the highest client version seen. */
    private void noteVersion(Account a, String version) {
        if (version == null || !version.matches("\\d+(\\.\\d+)*")) {
            return;
        }
        if (a != null) {
            a.version = version;
        }
        String[] x = version.split("\\.");
        String[] y = latestVersion.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length ? Integer.parseInt(y[i]) : 0;
            if (p != q) {
                if (p > q) {
                    latestVersion = version;
                }
                return;
            }
        }
    }

    synchronized String latestVersion() {
        return latestVersion;
    }

    synchronized void setStatus(Account a, String status) {
        a.status = nz(status);
    }

    static int rankOf(int rp) {
        int rank = (Integer) RANKS[0][0];
        for (Object[] r : RANKS) {
            if (rp >= (Integer) r[1]) {
                rank = (Integer) r[0];
            }
        }
        return rank;
    }

    // ----- heads

    synchronized List<Head> headsOf(int userId) {
        List<Head> list = new ArrayList<Head>();
        for (Head h : heads.values()) {
            if (h.userId == userId) {
                list.add(h);
            }
        }
        return list;
    }

    synchronized Head head(int id) {
        return heads.get(id);
    }

    synchronized void setActiveHead(Account a, int headId) throws Refused {
        Head h = heads.get(headId);
        if (h == null || h.userId != a.id) {
            throw new Refused("This head is not yours");
        }
        a.activeHeadId = headId;
    }

    synchronized void removeHead(Account a, int headId) throws Refused {
        Head h = heads.get(headId);
        if (h == null || h.userId != a.id) {
            throw new Refused("This head is not yours");
        }
        if (a.activeHeadId == headId) {
            throw new Refused("The active head cannot be removed");
        }
        heads.remove(headId);
    }

    /** A code that the stand-in holds gives one head, once; the character is derived from it. */
    synchronized Head redeem(Account a, String code) throws Refused {
        String c = nz(code).trim().toUpperCase();
        if (!codes.remove(c)) {
            throw new Refused("This code is not valid or has already been used");
        }
        int characterId = 1 + (c.hashCode() & 0x7fffffff) % 42;
        return newHead(a.id, characterId, "2");
    }

    // ----- friends and blocks

    synchronized List<Account> friendsOf(Account a) {
        List<Account> list = new ArrayList<Account>();
        for (Integer id : a.friends) {
            Account f = accounts.get(id);
            if (f != null) {
                list.add(f);
            }
        }
        return list;
    }

    /** ids is the comma list as sent; checksum is md5(ids + salt) in lower-case hex. */
    synchronized void addFriends(Account a, int count, String ids, String checksum) throws Refused {
        if (!md5Hex(nz(ids) + FRIENDS_SALT).equalsIgnoreCase(nz(checksum))) {
            throw new Refused("Wrong checksum");
        }
        String[] parts = nz(ids).length() == 0 ? new String[0] : ids.split(",");
        if (parts.length != count) {
            throw new Refused("The count does not match the ids");
        }
        List<Integer> add = new ArrayList<Integer>();
        for (String p : parts) {
            Integer id = parseInt(p.trim());
            if (id == null || !accounts.containsKey(id)) {
                throw new Refused("Unknown user " + p);
            }
            if (id != a.id) {
                add.add(id);
            }
        }
        a.friends.addAll(add);
        updateAchievements(a);
    }

    synchronized void removeFriend(Account a, int userId) throws Refused {
        if (!a.friends.remove(userId)) {
            throw new Refused("This user is not your friend");
        }
    }

    synchronized void block(Account a, int userId) throws Refused {
        if (!accounts.containsKey(userId) || userId == a.id) {
            throw new Refused("Unknown user");
        }
        a.blocked.add(userId);
    }

    synchronized void unblock(Account a, int userId) throws Refused {
        if (!a.blocked.remove(userId)) {
            throw new Refused("This user is not blocked");
        }
    }

    synchronized boolean blockedEitherWay(int a, int b) {
        Account x = accounts.get(a);
        Account y = accounts.get(b);
        return (x != null && x.blocked.contains(b)) || (y != null && y.blocked.contains(a));
    }

    synchronized List<Account> blockedBy(Account a) {
        List<Account> list = new ArrayList<Account>();
        for (Integer id : a.blocked) {
            Account b = accounts.get(id);
            if (b != null) {
                list.add(b);
            }
        }
        return list;
    }

    synchronized void report(Account a, int userId, String chatLog) throws Refused {
        if (!accounts.containsKey(userId)) {
            throw new Refused("Unknown user");
        }
        reports.add(a.id + " reports " + userId + ":\n" + nz(chatLog));
    }

    synchronized List<String> reports() {
        return new ArrayList<String>(reports);
    }

    // ----- game results

    /**
     * Each record is "game,aUser,bUser,aHead,bHead,aLevel,bLevel,aCondition,bCondition,n1,n2,
     * n3,n4,HASH" where a won and HASH is the upper-case MD5 of everything before it (trailing
     * comma included) followed by the secret (HandshakeRecord). The submitter must be a or b and
     * updates only its own side. Nothing is counted unless every record passes.
     */
    synchronized int addResults(Account a, List<String> records) throws Refused {
        List<String[]> checked = new ArrayList<String[]>();
        for (String r : records) {
            int cut = r.lastIndexOf(',');
            String[] f = r.split(",", -1);
            if (cut < 0 || f.length != 14) {
                throw new Refused("Malformed game result");
            }
            if (!md5Hex(r.substring(0, cut + 1) + RESULT_SECRET).equalsIgnoreCase(f[13])) {
                throw new Refused("Game result rejected");
            }
            Integer game = parseInt(f[0]);
            Integer winner = parseInt(f[1]);
            Integer loser = parseInt(f[2]);
            if (game == null || !knownGame(game) || winner == null || loser == null
                    || (winner != a.id && loser != a.id)) {
                throw new Refused("Game result rejected");
            }
            Integer ownHead = parseInt(winner == a.id ? f[3] : f[4]);
            Head h = ownHead == null ? null : heads.get(ownHead);
            if (h == null || h.userId != a.id) {
                throw new Refused("Game result names a head that is not yours");
            }
            checked.add(f);
        }
        int counted = 0;
        for (String[] f : checked) {
            if (!a.results.add(f[13].toUpperCase())) {
                continue; // sent again after a lost reply
            }
            counted++;
            int game = Integer.parseInt(f[0]);
            boolean won = Integer.parseInt(f[1]) == a.id;
            Head h = heads.get(Integer.parseInt(won ? f[3] : f[4]));
            Integer condition = parseInt(won ? f[7] : f[8]);
            int[] score = a.scores.get(game);
            if (score == null) {
                score = new int[2];
                a.scores.put(game, score);
            }
            if (won) {
                score[0]++;
                h.progress += 34;
                h.rp += 10;
                a.rp += 10;
            } else {
                score[1]++;
                h.progress += 10;
            }
            while (h.progress >= 100) {
                h.progress -= 100;
                h.level = Math.min(MAX_LEVEL, h.level + 1);
            }
            if (condition != null) {
                // the app lowers the condition by one after each round
                h.condition = Math.max(0, Math.min(11, condition - 1));
            }
        }
        updateAchievements(a);
        return counted;
    }

    static boolean knownGame(int id) {
        for (int g : GAME_IDS) {
            if (g == id) {
                return true;
            }
        }
        return false;
    }

    static int[] score(Account a, int game) {
        int[] s = a.scores.get(game);
        return s == null ? new int[2] : s;
    }

    static int points(Account a, int game) {
        int[] s = score(a, game);
        return s[0] * 3 + s[1];
    }

    /** Every account ordered for one game: points, then wins, then nickname. */
    synchronized List<Account> ranking(final int game) {
        List<Account> list = new ArrayList<Account>(accounts.values());
        java.util.Collections.sort(list, new java.util.Comparator<Account>() {
            public int compare(Account x, Account y) {
                int d = points(y, game) - points(x, game);
                if (d == 0) {
                    d = score(y, game)[0] - score(x, game)[0];
                }
                return d != 0 ? d : x.nickname.compareToIgnoreCase(y.nickname);
            }
        });
        return list;
    }

    // ----- achievements

    private static boolean holds(Account a, int achievement) {
        int wins = 0;
        int games = 0;
        int kinds = 0;
        for (int[] s : a.scores.values()) {
            wins += s[0];
            games += s[0] + s[1];
            if (s[0] + s[1] > 0) {
                kinds++;
            }
        }
        switch (achievement) {
            case 1: return wins >= 1;
            case 2: return games >= 5;
            case 3: return wins >= 10;
            case 4: return kinds >= 3;
            case 5: return a.friends.size() >= 1;
            case 6: return a.friends.size() >= 5;
            default: return false;
        }
    }

    /** Awards every achievement whose rule now holds; its points go to the user. */
    private void updateAchievements(Account a) {
        long now = System.currentTimeMillis() / 1000L;
        for (Object[] ach : ACHIEVEMENTS) {
            int id = (Integer) ach[0];
            if (!a.earned.containsKey(id) && holds(a, id)) {
                a.earned.put(id, now);
                a.rp += (Integer) ach[5];
            }
        }
    }

    // ----- facebook

    synchronized void connectFacebook(Account a) {
        a.facebook = true;
    }

    synchronized void share(Account a, Map<String, String> p) throws Refused {
        if (!a.facebook) {
            throw new Refused("Connect to Facebook first in the settings");
        }
        String type = nz(p.get("type"));
        String entry;
        if ("achievement".equals(type)) {
            for (String id : nz(p.get("achievement_id")).split(",")) {
                Integer i = parseInt(id.trim());
                if (i == null || !a.earned.containsKey(i)) {
                    throw new Refused("E_UNEXPECTED");
                }
            }
            entry = "earned achievements " + p.get("achievement_id");
        } else if ("gameresult".equals(type)) {
            entry = "played game " + p.get("game_id") + " against " + p.get("opponent_name");
        } else if ("first_friend".equals(type)) {
            entry = "made a first friend: " + p.get("opponent_name");
        } else if ("friends".equals(type)) {
            entry = "has " + p.get("num_friends") + " friends";
        } else {
            throw new Refused("E_UNEXPECTED");
        }
        a.feed.add(a.nickname + " " + entry);
    }

    // ----- location

    synchronized void setLocation(Account a, double latitude, double longitude) {
        a.hasLocation = true;
        a.latitude = latitude;
        a.longitude = longitude;
        // the app asks for the map only once the user agreed to share the location
        a.locationPublic = true;
    }

    // ----- news

    synchronized List<News> news() {
        return new ArrayList<News>(news);
    }

    synchronized int newsSince(long time) {
        int n = 0;
        for (News item : news) {
            if (item.time > time) {
                n++;
            }
        }
        return n;
    }

    // ----- helpers

    static String nz(String s) {
        return s == null ? "" : s;
    }

    static Integer parseInt(String s) {
        try {
            return Integer.valueOf(s);
        } catch (RuntimeException e) {
            return null;
        }
    }

    static String md5Hex(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
