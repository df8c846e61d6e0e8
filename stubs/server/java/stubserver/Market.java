package stubserver;

import org.json.JSONObject;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the backend's market tasks and the daily red pack. gaoe/market/done {appId, type,
 * openTime}: the user's doing market task (AppMarketType in the catalogue) is done and its Gold
 * credited; -1 when it is not the doing task. The red pack (stubs/server/data/market.json: largeHB
 * for the main page's onLoadLargeHB, redpackGold): je/daily_redpack_done records that the large
 * task app's time was reached today; je/daily_redpack answers Flag 1 (time not reached today), 2
 * (reached, not claimed) or 3 (claimed today); je/daily_redpack_reward credits redpackGold once a
 * day (Flag 1 with Gold and balance), else Flag 0 with the reason.
 */
public class Market {

    private static final Map<StubServer, Market> INSTANCES = new WeakHashMap<>();

    /** The parsed market.json, which tests may change before a call. */
    public final JSONObject data;
    /** Per user: the day the time was reached, the day the red pack was claimed. */
    private final Map<String, LocalDate> reached = new HashMap<>();
    private final Map<String, LocalDate> claimed = new HashMap<>();

    private Market(JSONObject data) {
        this.data = data;
    }

    public static Market of(StubServer server) {
        synchronized (INSTANCES) {
            return INSTANCES.get(server);
        }
    }

    static void register(StubServer server) throws Exception {
        Market market = new Market(server.readData("market.json"));
        synchronized (INSTANCES) {
            INSTANCES.put(server, market);
        }
        server.on("gaoe/market/done", (session, params) -> market.done(Tasks.of(server), session, params));
        server.on("je/daily_redpack", (session, params) -> market.redpack(Tasks.of(server), session));
        server.on("je/daily_redpack_done", (session, params) -> {
            Tasks tasks = Tasks.of(server);
            if (tasks.user(session) == null) {
                return Tasks.notLoggedIn();
            }
            market.reached.put(userId(tasks, session), LocalDate.now());
            return StubServer.ok(new JSONObject().put("Flag", market.flag(tasks, session)));
        });
        server.on("je/daily_redpack_reward", (session, params) -> market.reward(Tasks.of(server), session));
    }

    private static String userId(Tasks tasks, StubServer.Session session) {
        return tasks.user(session).optString("userId");
    }

    private int flag(Tasks tasks, StubServer.Session session) {
        String id = userId(tasks, session);
        LocalDate today = LocalDate.now();
        return today.equals(claimed.get(id)) ? 3 : today.equals(reached.get(id)) ? 2 : 1;
    }

    private Object done(Tasks tasks, StubServer.Session session, JSONObject params) throws Exception {
        if (tasks.user(session) == null) {
            return Tasks.notLoggedIn();
        }
        JSONObject doing = tasks.doing(session);
        String id = params.optString("appId");
        if (doing == null || !doing.optString("IDTask").equals(id) || !doing.has("AppMarketType")) {
            return StubServer.error(-1, "任务已失效");
        }
        tasks.markDone(session, id);
        String balance = tasks.credit(session, doing.optString("Gold", "0"));
        return StubServer.ok(new JSONObject().put("status", 1).put("Gold", doing.optString("Gold")).put("balance", balance));
    }

    private Object redpack(Tasks tasks, StubServer.Session session) throws Exception {
        if (tasks.user(session) == null) {
            return Tasks.notLoggedIn();
        }
        return StubServer.ok(new JSONObject().put("Flag", flag(tasks, session)).put("Gold", data.optString("redpackGold")));
    }

    private Object reward(Tasks tasks, StubServer.Session session) throws Exception {
        if (tasks.user(session) == null) {
            return Tasks.notLoggedIn();
        }
        int flag = flag(tasks, session);
        if (flag != 2) {
            return StubServer.ok(new JSONObject().put("Flag", 0).put("Content", flag == 3 ? "今日已领取" : "今日体验时间不足"));
        }
        claimed.put(userId(tasks, session), LocalDate.now());
        String gold = data.optString("redpackGold");
        return StubServer.ok(new JSONObject().put("Flag", 1).put("Gold", gold).put("balance", tasks.credit(session, gold)));
    }
}
