package standin;

import java.util.ArrayList;
import java.util.List;

/** The tests' own way into the stand-in's state: a redeem code put in, and what a user shared. */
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

    public static List<String> shared(GameServer server, int userId) throws Exception {
        State state = state(server);
        synchronized (state) {
            return new ArrayList<String>(state.account(userId).feed);
        }
    }
}
