package standin;

import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The tests' own way into the stand-in: a redeem code put in, what a user shared, and the requests
 * to one path.
 */
public final class StandIn {

    private StandIn() {
    }

    private static State state(GameServer server) throws Exception {
        java.lang.reflect.Field state = GameServer.class.getDeclaredField("state");
        state.setAccessible(true);
        return (State) state.get(server);
    }

    public static void holdCode(GameServer server, String code) throws Exception {
        State state = state(server);
        synchronized (state) {
            state.codes.add(code);
        }
    }

    /** From now on, the method and address of each request to path, as the stand-in gets it. */
    public static List<String> watch(GameServer server, String path) throws Exception {
        final List<String> seen = java.util.Collections.synchronizedList(new ArrayList<String>());
        final HttpApi api = new HttpApi(state(server), server);
        java.lang.reflect.Field http = GameServer.class.getDeclaredField("http");
        http.setAccessible(true);
        ((HttpServer) http.get(server)).createContext(path, new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                seen.add(ex.getRequestMethod() + " " + ex.getRequestURI());
                api.handle(ex);
            }
        });
        return seen;
    }

    public static List<String> shared(GameServer server, int userId) throws Exception {
        State state = state(server);
        synchronized (state) {
            return new ArrayList<String>(state.account(userId).feed);
        }
    }
}
