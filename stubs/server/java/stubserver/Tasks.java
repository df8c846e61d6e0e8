package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Stand-in for the backend's task hub: the task catalogue (stubs/server/data/tasks.json, {base}
 * replaced by the server's URL) and each user's task state. Endpoints: apptask/index (the app
 * tasks, the doing one on top, recommended rows, previews), task/task_num (the tabs' counts),
 * shendu/list (sign tasks grouped by date, paged, serverTime), xianshi/rob, gaoe/rob, shendu/rob
 * (take a task; one doing task per user: a second rob gets -2, which the app's rob callbacks
 * answer by reloading the list), giveup {id, type} (frees it; -1 when it is not the doing task),
 * stat/power_use (recorded; type 3 earns the usage-access reward, HasReward 1 from then on).
 *
 * For the other endpoint classes (Tasks.of(server) gives the server's instance):
 * - catalogue: the parsed tasks.json; kind("app" | "sign" | "screenshot" | "recommend") its lists.
 * - find(id): an app, sign or screenshot task by IDTask, or a screenshot item by IDJT; null if none.
 *   screenshotOf(idjt): the screenshot task holding that item.
 * - user(session): the logged-in user (null before login: answer notLoggedIn()).
 * - doing(session): the user's doing task (a catalogue entry) or null; typeOf(task): 1 try-app,
 *   2 sign, 3 high/market (the app's doingTask.type).
 * - free(session): no doing task any more.
 * - markDone(session, id) / isDone(session, id): done (reported); it leaves the lists, frees it if doing.
 * - markSubmitted(session, id) / isSubmitted(session, id): proof uploaded, under review (counted
 *   in GePreview); it leaves the lists, frees it if doing.
 * - credit(session, amount): adds amount to the user's balance once per call, returns the new balance.
 * - signedDays(session, id) / signDay(session, id): the days of a sign task the user has signed;
 *   signDay adds one.
 */
public class Tasks {

    private static final Map<StubServer, Tasks> INSTANCES = new WeakHashMap<>();

    /** The fields of an app task that apptask/index lists (tagHighTaskListItem). */
    private static final String[] APP_ROW = {"IDTask", "CredentialID", "ADFee", "Logo", "AppName", "CanSign",
            "LastMore", "Quota", "CanJT", "UrlDownload", "MarketIcon", "AppMarketType", "JTNum", "JTType", "Desc",
            "NeedVerify"};
    /** The fields of a sign task that shendu/list lists (tagSignTaskListItem). */
    private static final String[] SIGN_ROW = {"IDTask", "CredentialID", "SignFee", "Logo", "AppName", "UrlDownload"};

    /** One user's tasks. */
    private static class UserTasks {
        JSONObject doing;
        final Set<String> done = new HashSet<>();
        final Set<String> submitted = new HashSet<>();
        final Map<String, Integer> signedDays = new HashMap<>();
        final List<JSONObject> powerUse = new ArrayList<>();
        boolean usageRewarded;
    }

    public final JSONObject catalogue;
    private final Map<String, UserTasks> users = new HashMap<>();

    private Tasks(JSONObject catalogue) {
        this.catalogue = catalogue;
    }

    /** The task state of this server. */
    public static Tasks of(StubServer server) {
        synchronized (INSTANCES) {
            return INSTANCES.get(server);
        }
    }

    static void register(StubServer server) throws Exception {
        Tasks tasks = new Tasks(server.readData("tasks.json"));
        synchronized (INSTANCES) {
            INSTANCES.put(server, tasks);
        }
        server.on("apptask/index", tasks::appList);
        server.on("task/task_num", tasks::taskNum);
        server.on("shendu/list", tasks::signList);
        server.on("xianshi/rob", (session, params) -> tasks.rob(session, params, "try"));
        server.on("gaoe/rob", (session, params) -> tasks.rob(session, params, "high"));
        server.on("shendu/rob", (session, params) -> tasks.rob(session, params, "sign"));
        server.on("giveup", tasks::giveUp);
        server.on("stat/power_use", tasks::powerUse);
    }

    // ---- for the other endpoint classes ----

    public List<JSONObject> kind(String kind) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        JSONArray array = catalogue.optJSONArray(kind);
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    public JSONObject find(String id) throws Exception {
        for (String kind : new String[]{"app", "sign", "screenshot"}) {
            for (JSONObject task : kind(kind)) {
                if (task.optString("IDTask").equals(id)) {
                    return task;
                }
            }
        }
        JSONObject app = screenshotOf(id);
        return app == null ? null : item(app, id);
    }

    public JSONObject screenshotOf(String idjt) throws Exception {
        for (JSONObject app : kind("screenshot")) {
            if (item(app, idjt) != null) {
                return app;
            }
        }
        return null;
    }

    public JSONObject user(StubServer.Session session) {
        return (JSONObject) session.values.get("user");
    }

    public static JSONObject notLoggedIn() throws Exception {
        return StubServer.error(-999, "登录已过期");
    }

    public JSONObject doing(StubServer.Session session) {
        return state(session).doing;
    }

    public int typeOf(JSONObject task) throws Exception {
        return kind("sign").contains(task) ? 2 : task.optInt("JTType") == 0 ? 1 : 3;
    }

    public void free(StubServer.Session session) {
        state(session).doing = null;
    }

    public boolean isDone(StubServer.Session session, String id) {
        return state(session).done.contains(id);
    }

    public void markDone(StubServer.Session session, String id) {
        state(session).done.add(id);
        freeIfDoing(session, id);
    }

    public boolean isSubmitted(StubServer.Session session, String id) {
        return state(session).submitted.contains(id);
    }

    public void markSubmitted(StubServer.Session session, String id) {
        state(session).submitted.add(id);
        freeIfDoing(session, id);
    }

    public int signedDays(StubServer.Session session, String id) {
        return state(session).signedDays.getOrDefault(id, 0);
    }

    public void signDay(StubServer.Session session, String id) {
        state(session).signedDays.merge(id, 1, Integer::sum);
    }

    public String credit(StubServer.Session session, String amount) throws Exception {
        JSONObject user = user(session);
        String balance = new BigDecimal(user.optString("balance", "0")).add(new BigDecimal(amount))
                .setScale(2, RoundingMode.HALF_UP).toPlainString();
        user.put("balance", balance);
        return balance;
    }

    // ---- state ----

    private UserTasks state(StubServer.Session session) {
        return users.computeIfAbsent(user(session).optString("userId"), id -> new UserTasks());
    }

    private void freeIfDoing(StubServer.Session session, String id) {
        JSONObject doing = doing(session);
        if (doing != null && doing.optString("IDTask").equals(id)) {
            free(session);
        }
    }

    private boolean open(StubServer.Session session, String id) {
        return !isDone(session, id) && !isSubmitted(session, id);
    }

    private static JSONObject item(JSONObject app, String idjt) throws Exception {
        JSONArray items = app.optJSONArray("JTList");
        for (int i = 0; items != null && i < items.length(); i++) {
            if (items.getJSONObject(i).optString("IDJT").equals(idjt)) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    /** A new row with those of the keys that the object has (the endpoint classes answer rows this way). */
    static JSONObject copy(JSONObject from, String[] keys) throws Exception {
        JSONObject row = new JSONObject();
        for (String key : keys) {
            if (from.has(key)) {
                row.put(key, from.get(key));
            }
        }
        return row;
    }

    /** The app's doingTask: {id, type, jttype, AppMarketType, JTNum}. */
    private JSONObject doingTask(StubServer.Session session) throws Exception {
        JSONObject doing = doing(session);
        if (doing == null) {
            return null;
        }
        return new JSONObject().put("id", doing.optString("IDTask")).put("type", typeOf(doing))
                .put("jttype", doing.optInt("JTType")).put("AppMarketType", doing.optInt("AppMarketType"))
                .put("JTNum", doing.optInt("JTNum"));
    }

    private JSONObject accessPowerTip(StubServer.Session session) throws Exception {
        JSONObject tip = new JSONObject(catalogue.getJSONObject("accessPowerTip").toString());
        return tip.put("HasReward", state(session).usageRewarded ? 1 : 0);
    }

    /** Sign tasks open for the user, today's first, each with its date (local midnight, seconds). */
    private List<JSONObject> signRows(StubServer.Session session) throws Exception {
        long today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject task : kind("sign")) {
            if (open(session, task.optString("IDTask"))) {
                JSONObject row = copy(task, SIGN_ROW);
                row.put("date", today + task.optInt("day") * 86400L);
                row.put("State", task == doing(session) ? 1 : 0);
                rows.add(row);
            }
        }
        rows.sort((a, b) -> Long.compare(a.optLong("date"), b.optLong("date")));
        return rows;
    }

    private static int maxPage(int count, int pageSize) {
        return Math.max(1, (count + pageSize - 1) / pageSize);
    }

    // ---- endpoints ----

    /** The app tasks open for the user, all on one page, the doing one on top with State 1. */
    private Object appList(StubServer.Session session, JSONObject params) throws Exception {
        if (user(session) == null) {
            return notLoggedIn();
        }
        List<JSONObject> rows = new ArrayList<>();
        int submitted = 0;
        for (JSONObject task : kind("app")) {
            String id = task.optString("IDTask");
            submitted += isSubmitted(session, id) ? 1 : 0;
            if (open(session, id)) {
                JSONObject row = copy(task, APP_ROW).put("State", task == doing(session) ? 1 : 0);
                rows.add(task == doing(session) ? 0 : rows.size(), row);
            }
        }
        int allJt = 0;
        int canDoJt = 0;
        for (JSONObject app : kind("screenshot")) {
            JSONArray items = app.getJSONArray("JTList");
            for (int i = 0; i < items.length(); i++) {
                allJt++;
                canDoJt += open(session, items.getJSONObject(i).optString("IDJT")) ? 1 : 0;
            }
        }
        JSONObject body = new JSONObject()
                .put("curPage", 1).put("maxPage", 1)
                .put("appList", new JSONArray(rows))
                .put("doingTask", doingTask(session))
                .put("AccessPowerTip", accessPowerTip(session))
                .put("Tui", catalogue.optJSONArray("recommend"))
                .put("GePreview", new JSONObject().put("GeNum", submitted).put("IsShow", submitted > 0))
                .put("JtPreview", new JSONObject().put("AllNum", allJt).put("CanDoNum", canDoJt).put("IsOpen", 1));
        return StubServer.ok(body);
    }

    /**
     * {Type, ShowList}: ListNum = {open try-app tasks, open high and market tasks, large tasks (the
     * recommended rows with a task id), sign tasks open today, sign tasks opening tomorrow}.
     */
    private Object taskNum(StubServer.Session session, JSONObject params) throws Exception {
        if (user(session) == null) {
            return notLoggedIn();
        }
        int[] num = new int[5];
        for (JSONObject task : kind("app")) {
            if (open(session, task.optString("IDTask"))) {
                num[task.optInt("JTType") == 0 ? 0 : 1]++;
            }
        }
        for (JSONObject row : kind("recommend")) {
            num[2] += row.optString("IDTask").isEmpty() ? 0 : 1;
        }
        for (JSONObject task : kind("sign")) {
            if (open(session, task.optString("IDTask")) && task.optInt("day") <= 1) {
                num[task.optInt("day") == 0 ? 3 : 4]++;
            }
        }
        return StubServer.ok(new JSONObject().put("Time", System.currentTimeMillis() / 1000).put("ListNum", new JSONArray(num)));
    }

    /** {page}: the open sign tasks, signPageSize a page, grouped by date. */
    private Object signList(StubServer.Session session, JSONObject params) throws Exception {
        if (user(session) == null) {
            return notLoggedIn();
        }
        List<JSONObject> rows = signRows(session);
        int pageSize = catalogue.optInt("signPageSize", 10);
        int page = Math.max(1, params.optInt("page", 1));
        JSONArray groups = new JSONArray();
        JSONObject group = null;
        for (int i = (page - 1) * pageSize; i < Math.min(rows.size(), page * pageSize); i++) {
            JSONObject row = rows.get(i);
            long date = (Long) row.remove("date");
            if (group == null || group.getLong("date") != date) {
                group = new JSONObject().put("date", date).put("appSubList", new JSONArray());
                groups.put(group);
            }
            group.getJSONArray("appSubList").put(row);
        }
        JSONObject body = new JSONObject()
                .put("curPage", page).put("maxPage", maxPage(rows.size(), pageSize))
                .put("appList", groups)
                .put("doingTask", doingTask(session))
                .put("AccessPowerTip", accessPowerTip(session))
                .put("serverTime", System.currentTimeMillis() / 1000);
        return StubServer.ok(body);
    }

    /**
     * {IDTask}: the codes are the ones the app's rob callbacks handle. App tasks: -3 no such task,
     * -4 done or sold out (-6 when more come later today), -2 another task is doing. Sign tasks: -1
     * no such task, -3 signed already, -2 not open today or another task is doing.
     */
    private Object rob(StubServer.Session session, JSONObject params, String kind) throws Exception {
        if (user(session) == null) {
            return notLoggedIn();
        }
        boolean sign = kind.equals("sign");
        String id = params.optString("IDTask");
        JSONObject task = null;
        for (JSONObject candidate : kind(sign ? "sign" : "app")) {
            if (candidate.optString("IDTask").equals(id)
                    && (sign || (candidate.optInt("JTType") == 0) == kind.equals("try"))) {
                task = candidate;
            }
        }
        JSONObject doing = doing(session);
        if (task == null) {
            return StubServer.error(sign ? -1 : -3, sign ? "应用已下架" : "任务已下架");
        } else if (!open(session, id)) {
            return StubServer.error(sign ? -3 : -4, sign ? "已签到该应用" : "今日已抢完");
        } else if (!sign && task.optInt("Quota") == 0) {
            return task.optInt("LastMore") == 1 ? StubServer.error(-6, "请稍后整点关注") : StubServer.error(-4, "今日已抢完");
        } else if (sign && task.optInt("day") != 0) {
            return StubServer.error(-2, "明日可签到");
        } else if (doing != null && doing != task) {
            return StubServer.error(-2, "您有正在进行的任务，请先完成或放弃");
        }
        state(session).doing = task;
        return StubServer.ok(new JSONObject().put("status", 1).put("appId", id).put("type", typeOf(task)));
    }

    /** {id, type}: frees the doing task; -1 when that task is not the one doing. */
    private Object giveUp(StubServer.Session session, JSONObject params) throws Exception {
        if (user(session) == null) {
            return notLoggedIn();
        }
        JSONObject doing = doing(session);
        if (doing == null || !doing.optString("IDTask").equals(params.optString("id"))
                || typeOf(doing) != params.optInt("type")) {
            return StubServer.error(-1, "任务已失效");
        }
        free(session);
        return StubServer.ok(new JSONObject().put("status", 1).put("msg", "已放弃任务"));
    }

    /** {Type, NewStat}: 1 guide shown, 2 settings opened, 3 access granted (earns HasReward). */
    private Object powerUse(StubServer.Session session, JSONObject params) throws Exception {
        if (user(session) == null) {
            return notLoggedIn();
        }
        UserTasks state = state(session);
        state.powerUse.add(params);
        if (params.optInt("Type") == 3) {
            state.usageRewarded = true;
        }
        return StubServer.ok(new JSONObject().put("count", state.powerUse.size()));
    }
}
