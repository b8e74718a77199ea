/*
 * Stand-in for the game server and relay, which cannot be had. One plain program with no
 * dependencies beyond the JDK: an HTTP server answering every call of the app, and a TCP relay for
 * the online arena, sharing one in-memory State. Nothing is stored; a fresh server knows no users.
 *
 *   java -cp <classes> standin.GameServer [--http-port 8080] [--relay-port 4444] [--host 127.0.0.1]
 *
 * Port 0 takes a free port (see getHttpPort/getRelayPort). The app's fixed hosts reach the HTTP
 * side through the JVM's http.proxyHost/http.proxyPort set to this host and HTTP port; the config
 * answer (getNotification) then names this server as API server and relay.
 */
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class GameServer {

    private final String host;
    private final int httpPortAsked;
    private final int relayPortAsked;
    private final State state = new State();
    private HttpServer http;
    private ExecutorService httpThreads;
    private Relay relay;
    private int httpPort;
    private int relayPort;

    public GameServer(String host, int httpPort, int relayPort) {
        this.host = host;
        this.httpPortAsked = httpPort;
        this.relayPortAsked = relayPort;
    }

    public GameServer(int httpPort, int relayPort) {
        this("127.0.0.1", httpPort, relayPort);
    }

    public synchronized void start() throws IOException {
        if (http != null) {
            throw new IllegalStateException("already started");
        }
        InetAddress address = InetAddress.getByName(host);
        ServerSocket relaySocket = new ServerSocket();
        relaySocket.setReuseAddress(true);
        relaySocket.bind(new InetSocketAddress(address, relayPortAsked));
        try {
            http = HttpServer.create(new InetSocketAddress(address, httpPortAsked), 0);
        } catch (IOException e) {
            relaySocket.close();
            throw e;
        }
        httpThreads = Executors.newCachedThreadPool();
        http.setExecutor(httpThreads);
        http.createContext("/", new HttpApi(state, this));
        http.start();
        relay = new Relay(state, relaySocket);
        Thread relayThread = new Thread(relay, "relay");
        relayThread.setDaemon(true);
        relayThread.start();
        httpPort = http.getAddress().getPort();
        relayPort = relaySocket.getLocalPort();
    }

    public synchronized void stop() {
        if (http == null) {
            return;
        }
        http.stop(0);
        httpThreads.shutdownNow();
        relay.close();
        http = null;
        relay = null;
    }

    /** The bound HTTP port (also after a start on port 0). */
    public synchronized int getHttpPort() {
        return httpPort;
    }

    /** The reports of chats received (reportUser), each "reporter reports user:" and the chat log. */
    public java.util.List<String> getReports() {
        return state.reports();
    }

    /** The bound relay port. */
    public synchronized int getRelayPort() {
        return relayPort;
    }

    /** The address that the config names: the bound one, or the one the request came in on. */
    String publicHost(HttpExchange ex) {
        InetAddress a = ex.getHttpContext().getServer().getAddress().getAddress();
        if (a == null || a.isAnyLocalAddress()) {
            a = ex.getLocalAddress().getAddress();
        }
        String s = a.getHostAddress();
        return s.indexOf(':') >= 0 ? "[" + s + "]" : s;
    }

    /** "http://host:port" of this server, as the app builds its URLs (HttpUtil.buildUrl). */
    String baseUrl(HttpExchange ex) {
        return getHttpPort() == 80 ? "http://" + publicHost(ex) : "http://" + publicHost(ex) + ":" + getHttpPort();
    }

    public static void main(String[] args) throws IOException {
        String host = "127.0.0.1";
        int httpPort = 8080;
        int relayPort = 4444;
        for (int i = 0; i < args.length; i++) {
            if ("--http-port".equals(args[i]) && i + 1 < args.length) {
                httpPort = Integer.parseInt(args[++i]);
            } else if ("--relay-port".equals(args[i]) && i + 1 < args.length) {
                relayPort = Integer.parseInt(args[++i]);
            } else if ("--host".equals(args[i]) && i + 1 < args.length) {
                host = args[++i];
            } else {
                System.err.println("usage: GameServer [--http-port N] [--relay-port N] [--host ADDRESS]");
                System.exit(2);
            }
        }
        final GameServer server = new GameServer(host, httpPort, relayPort);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                server.stop();
            }
        });
        System.out.println("game server stand-in: http " + host + ":" + server.getHttpPort() + ", relay " + host + ":"
                + server.getRelayPort());
    }
}
