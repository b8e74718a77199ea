/*
 * Stand-in for the game server and relay, which cannot be had. The relay: a TCP server with one
 * thread per client. Frames both ways are type:u8, length:i16 little-endian, payload, as
 * ServerConnection writes and reads them. A client logs in with its nickname and password (type
 * 21, checked against the accounts of the shared State), sees the lobby, challenges and answers,
 * and once paired with another client has its game messages passed on to it.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Relay implements Runnable {

    /** Types passed on unchanged to the paired client. */
    private static final int[] FORWARDED = { 26, 27, 28, 29, 30, 36, 37, 39, 40, 41 };

    /** At most this many users go into one lobby list. */
    private static final int LIST_LIMIT = 50;

    private final State state;
    private final ServerSocket server;
    private final Map<Integer, Client> online = new LinkedHashMap<Integer, Client>();
    private final List<Client> connected = new ArrayList<Client>();
    private volatile boolean running = true;

    Relay(State state, ServerSocket server) {
        this.state = state;
        this.server = server;
    }

    public void run() {
        while (running) {
            try {
                Socket s = server.accept();
                s.setTcpNoDelay(true);
                Client c = new Client(s);
                synchronized (this) {
                    if (!running) {
                        c.drop(); // accepted while closing
                        break;
                    }
                    connected.add(c);
                }
                Thread t = new Thread(c, "relay-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (running) {
                    e.printStackTrace();
                }
            }
        }
    }

    void close() {
        List<Client> all;
        synchronized (this) {
            running = false;
            all = new ArrayList<Client>(connected);
        }
        try {
            server.close();
        } catch (IOException e) {
            // closing anyway
        }
        for (Client c : all) {
            c.drop();
        }
    }

    final class Client implements Runnable {
        private final Socket socket;
        private final InputStream in;
        private final OutputStream out;

        State.Account account;
        /** HEAD10 as CharacterHead.writeBytes writes it: i32 id, character, condition, level, 3 stats. */
        byte[] head = new byte[10];
        byte filter = 1;
        byte[] markers = new byte[3];
        byte[] games = new byte[0];
        byte[] locale = { 'e', 'n' };
        String status = "";
        boolean inLobby;
        boolean wasInChallenge;
        boolean gone;
        Client peer;
        Client challenged;
        Client challenger;
        int proposedGame;
        int game;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            this.in = socket.getInputStream();
            this.out = socket.getOutputStream();
        }

        public void run() {
            try {
                while (true) {
                    int type = in.read();
                    int lo = in.read();
                    int hi = in.read();
                    if (hi < 0) {
                        break;
                    }
                    int len = (short) (lo | (hi << 8));
                    byte[] payload = new byte[Math.max(0, len)];
                    for (int read = 0; read < payload.length;) {
                        int n = in.read(payload, read, payload.length - read);
                        if (n < 0) {
                            throw new IOException("end of stream inside a frame");
                        }
                        read += n;
                    }
                    synchronized (Relay.this) {
                        if (gone) {
                            break;
                        }
                        try {
                            handle(type, payload);
                        } catch (RuntimeException e) {
                            // a frame too short for its type
                            send(33, error(type, "Malformed message", 10));
                            drop();
                        }
                    }
                }
            } catch (IOException e) {
                // the connection ended
            } finally {
                synchronized (Relay.this) {
                    leave();
                    connected.remove(this);
                }
                drop();
            }
        }

        void drop() {
            try {
                socket.close();
            } catch (IOException e) {
                // closed anyway
            }
        }

        void send(int type, byte[] payload) {
            byte[] frame = new byte[3 + payload.length];
            frame[0] = (byte) type;
            frame[1] = (byte) payload.length;
            frame[2] = (byte) (payload.length >> 8);
            System.arraycopy(payload, 0, frame, 3, payload.length);
            synchronized (out) {
                try {
                    out.write(frame);
                    out.flush();
                } catch (IOException e) {
                    drop();
                }
            }
        }

        boolean busy() {
            return peer != null || challenged != null || challenger != null;
        }

        int id() {
            return account.id;
        }

        private void handle(int type, byte[] p) {
            if (account == null) {
                if (type == 21) {
                    login(p);
                } else {
                    send(33, error(type, "Not logged in", 15));
                    drop();
                }
                return;
            }
            switch (type) {
                case 21:
                    send(33, error(type, "Already logged in", 13));
                    return;
                case 22: // back to the lobby: own head and filter
                    System.arraycopy(p, 0, head, 0, 10);
                    filter = p[10];
                    endChallenge(false);
                    inLobby = true;
                    send(23, list());
                    announce(this, 1, wasInChallenge ? 2 : 0);
                    wasInChallenge = false;
                    return;
                case 23: // answer to the challenge that this client received
                    answer(p[0]);
                    return;
                case 24: // challenge a user
                    challenge(readInt(p, 0));
                    return;
                case 25: // list with a filter
                    filter = p[0];
                    send(23, list());
                    return;
                case 31: // leave the challenge, or take back an unanswered one
                    endChallenge(false);
                    return;
                case 32: // leaving the lobby
                    endChallenge(false);
                    if (inLobby) {
                        inLobby = false;
                        announce(this, 4, 0);
                    }
                    return;
                default:
                    break;
            }
            for (int f : FORWARDED) {
                if (f == type && peer != null) {
                    if (type == 27) {
                        proposedGame = p[0] & 0xff;
                    } else if (type == 28 && p[0] == 1) {
                        game = peer.game = peer.proposedGame;
                    } else if (type == 41) {
                        game = peer.game = 0;
                    }
                    peer.send(type, p);
                }
            }
            // 35 (timestamp) and anything else needs nothing
        }

        /**
         * str1 nickname, str1 password, f64 rp, str1 status, HEAD10, u8 x3 markers, u8 count and
         * that many game ids, i8 filter, i64 client time, two locale chars.
         */
        private void login(byte[] p) {
            int[] at = { 0 };
            String nickname = readStr1(p, at);
            String password = readStr1(p, at);
            at[0] += 8; // rp: the stand-in's own value is used
            String status = readStr1(p, at);
            byte[] head = copy(p, at, 10);
            byte[] markers = copy(p, at, 3);
            byte[] games = copy(p, at, p[at[0]++] & 0xff);
            byte filter = p[at[0]++];
            at[0] += 8; // client time
            byte[] locale = copy(p, at, 2);

            State.Account a = state.login(nickname, password);
            if (a == null) {
                send(33, error(21, "Wrong nickname or password", 15));
                drop();
                return;
            }
            Client older = online.get(a.id);
            if (older != null) {
                // a second login of the same account drops the older connection
                older.leave();
                older.drop();
            }
            this.account = a;
            this.status = status;
            this.head = head;
            this.markers = markers;
            this.games = games;
            this.filter = filter;
            this.locale = locale;
            online.put(a.id, this);
            inLobby = true;
            send(21, list());
            announce(this, 1, 0);
        }

        private void challenge(int targetId) {
            Client b = online.get(targetId);
            if (!inLobby || busy() || b == null || b == this || !b.inLobby || b.busy()
                    || state.blockedEitherWay(id(), targetId)) {
                send(33, error(24, "The user is not available", 7));
                return;
            }
            challenged = b;
            b.challenger = this;
            b.send(24, entry(this, true));
        }

        private void answer(byte flag) {
            Client a = challenger;
            if (a == null) {
                if (flag == 1) {
                    send(31, new byte[0]); // the challenger is gone
                }
                return;
            }
            challenger = null;
            a.challenged = null;
            byte[] reply = new byte[5];
            writeInt(reply, 0, id());
            reply[4] = flag;
            a.send(25, reply);
            if (flag == 1) {
                peer = a;
                a.peer = this;
                game = a.game = 0;
                wasInChallenge = a.wasInChallenge = true;
                announce(this, 2, 0);
                announce(a, 2, 0);
            }
        }

        /** Ends a pairing or a pending challenge; the other side is told. */
        private void endChallenge(boolean disconnected) {
            if (peer != null) {
                Client q = peer;
                peer = null;
                q.peer = null;
                q.send(31, new byte[0]);
            } else if (challenged != null) {
                Client b = challenged;
                challenged = null;
                b.challenger = null;
                b.send(31, new byte[0]); // closes the challenge prompt
            } else if (challenger != null) {
                Client a = challenger;
                challenger = null;
                a.challenged = null;
                if (disconnected) {
                    a.send(33, error(24, "The user is not available", 7));
                } else {
                    byte[] reply = new byte[5];
                    writeInt(reply, 0, id());
                    reply[4] = 2;
                    a.send(25, reply);
                }
            }
        }

        /** The connection ended or was replaced. */
        void leave() {
            if (gone) {
                return;
            }
            gone = true;
            if (account == null) {
                return;
            }
            if (online.get(account.id) == this) {
                online.remove(account.id);
            }
            endChallenge(true);
            if (inLobby) {
                inLobby = false;
                announce(this, 4, 0);
            }
        }

        /** 21/23 list: u8 count, entries with HEAD6, i8 team count, teams (u8 game, i16 pairs). */
        private byte[] list() {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            List<Client> shown = new ArrayList<Client>();
            for (Client c : online.values()) {
                if (shown.size() < LIST_LIMIT && c != this && c.inLobby && !c.busy() && sees(this, c)) {
                    shown.add(c);
                }
            }
            b.write(shown.size());
            for (Client c : shown) {
                byte[] e = entry(c, false);
                b.write(e, 0, e.length);
            }
            // pairs in a challenge, by the game they play (0 while none)
            Map<Integer, Integer> pairs = new LinkedHashMap<Integer, Integer>();
            for (Client c : online.values()) {
                if (c.peer != null && c.id() < c.peer.id()) {
                    Integer n = pairs.get(c.game);
                    pairs.put(c.game, n == null ? 1 : n + 1);
                }
            }
            b.write(pairs.size());
            for (Map.Entry<Integer, Integer> e : pairs.entrySet()) {
                b.write(e.getKey());
                b.write(e.getValue());
                b.write(e.getValue() >> 8);
            }
            return b.toByteArray();
        }
    }

    /**
     * ENTRY as OnlineArenaFrame.readUser reads it: i32 id, f64 rp, str1 nickname, str1 status,
     * HEAD10 (or HEAD6 without the head id), three markers, i8 count and the game ids, locale.
     */
    private byte[] entry(Client c, boolean withHeadId) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] n = new byte[8];
        writeInt(n, 0, c.id());
        b.write(n, 0, 4);
        long rp;
        synchronized (state) {
            rp = Double.doubleToLongBits(c.account.rp);
        }
        for (int i = 0; i < 8; i++) {
            b.write((int) (rp >> (8 * i)));
        }
        writeStr1(b, c.account.nickname);
        String status = c.status;
        if (status.length() > 30) {
            status = status.substring(0, 28) + "..";
        }
        writeStr1(b, status);
        b.write(c.head, withHeadId ? 0 : 4, withHeadId ? 10 : 6);
        b.write(c.markers, 0, 3);
        b.write(c.games.length);
        b.write(c.games, 0, c.games.length);
        b.write(c.locale, 0, 2);
        return b.toByteArray();
    }

    /** Tells the lobby about c: 38 is ENTRY with HEAD10, then action and state. */
    private void announce(Client c, int action, int st) {
        byte[] e = entry(c, true);
        byte[] p = new byte[e.length + 2];
        System.arraycopy(e, 0, p, 0, e.length);
        p[e.length] = (byte) action;
        p[e.length + 1] = (byte) st;
        for (Client o : online.values()) {
            if (o != c && o.inLobby && !o.busy() && !state.blockedEitherWay(o.id(), c.id())
                    && (action == 4 || filterMatches(o, c))) {
                o.send(38, p);
            }
        }
    }

    private boolean sees(Client viewer, Client c) {
        return !state.blockedEitherWay(viewer.id(), c.id()) && filterMatches(viewer, c);
    }

    /** Filters of UserListState: 2 friends, 5 red condition, 6 stat total within 3; else all. */
    private boolean filterMatches(Client viewer, Client c) {
        switch (viewer.filter) {
            case 2:
                synchronized (state) {
                    return viewer.account.friends.contains(c.id());
                }
            case 5:
                return c.head[5] <= 0;
            case 6:
                return Math.abs(stats(c) - stats(viewer)) <= 3;
            default:
                return true;
        }
    }

    private static int stats(Client c) {
        return c.head[7] + c.head[8] + c.head[9];
    }

    /** 33: u8 request type, str2 text, u8 status. */
    private static byte[] error(int requestType, String text, int status) {
        byte[] t = text.getBytes(StandardCharsets.UTF_8);
        byte[] p = new byte[4 + t.length];
        p[0] = (byte) requestType;
        p[1] = (byte) t.length;
        p[2] = (byte) (t.length >> 8);
        System.arraycopy(t, 0, p, 3, t.length);
        p[3 + t.length] = (byte) status;
        return p;
    }

    private static int readInt(byte[] p, int at) {
        return (p[at] & 0xff) | (p[at + 1] & 0xff) << 8 | (p[at + 2] & 0xff) << 16 | (p[at + 3] & 0xff) << 24;
    }

    private static void writeInt(byte[] p, int at, int v) {
        for (int i = 0; i < 4; i++) {
            p[at + i] = (byte) (v >> (8 * i));
        }
    }

    private static String readStr1(byte[] p, int[] at) {
        int len = p[at[0]++] & 0xff;
        if (at[0] + len > p.length) {
            throw new ArrayIndexOutOfBoundsException(at[0] + len);
        }
        String s = new String(p, at[0], len, StandardCharsets.UTF_8);
        at[0] += len;
        return s;
    }

    private static void writeStr1(ByteArrayOutputStream b, String s) {
        byte[] t = s.getBytes(StandardCharsets.UTF_8);
        int len = Math.min(255, t.length);
        b.write(len);
        b.write(t, 0, len);
    }

    private static byte[] copy(byte[] p, int[] at, int len) {
        byte[] c = new byte[len];
        System.arraycopy(p, at[0], c, 0, len);
        at[0] += len;
        return c;
    }
}
