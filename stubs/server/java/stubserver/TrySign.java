package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the backend's try-app and sign-in area: {@code xianshi/info} and {@code shendu/info}
 * {IDTask} answer a task's detail from the catalogue (Tasks); {@code xianshi/done} {appId, type,
 * openTime} credits the task's Gold to the user's balance once and marks it done. A sign task runs
 * over the days of its SignDetail: {@code shendu/info} shows the user's signed days (State 2), today
 * (State 1, its SignFee as Gold) and the days to come (State 0); {@code shendu/done} credits today's
 * fee and signs the day, and the task is done after its last day. A task that is not in the
 * catalogue, is done already, or is not the user's doing task of that kind gets -1 (the detail
 * screens show it as a task gone offline).
 */
class TrySign {

    /** The fields of tagDownTaskDetailInfo (xianshi/info). */
    private static final String[] TRY_DETAIL = {"IDTask", "CredentialID", "Logo", "AppName", "DoneScore", "Gold",
            "UrlDownload", "RequestTime", "extraTaskTip", "stepTips", "Content"};
    /** The fields of tagSignTaskDetailInfo (shendu/info). */
    private static final String[] SIGN_DETAIL = {"IDTask", "CredentialID", "Logo", "AppName", "DoneScore", "Gold",
            "UrlDownload", "finishStep", "RequestTime", "SignDetail"};

    static void register(StubServer server) {
        Tasks tasks = Tasks.of(server);
        server.on("xianshi/info", (session, params) -> info(tasks, session, params.optString("IDTask"), 1, TRY_DETAIL));
        server.on("shendu/info", (session, params) -> info(tasks, session, params.optString("IDTask"), 2, SIGN_DETAIL));
        server.on("xianshi/done", (session, params) -> done(tasks, session, params, 1));
        server.on("shendu/done", (session, params) -> done(tasks, session, params, 2));
    }

    /** The task of that kind (1 try-app, 2 sign) the user can still do, or null. */
    private static JSONObject open(Tasks tasks, StubServer.Session session, String id, int type) throws Exception {
        for (JSONObject task : tasks.kind(type == 2 ? "sign" : "app")) {
            if (task.optString("IDTask").equals(id) && tasks.typeOf(task) == type && !tasks.isDone(session, id)) {
                return task;
            }
        }
        return null;
    }

    private static Object info(Tasks tasks, StubServer.Session session, String id, int type, String[] fields) throws Exception {
        if (tasks.user(session) == null) {
            return Tasks.notLoggedIn();
        }
        JSONObject task = open(tasks, session, id, type);
        if (task == null) {
            return StubServer.error(-1, "任务已失效");
        }
        JSONObject body = Tasks.copy(task, fields);
        JSONArray days = body.optJSONArray("SignDetail");
        if (days != null) {
            days = new JSONArray(days.toString());
            int signed = tasks.signedDays(session, id);
            for (int i = 0; i < days.length(); i++) {
                days.getJSONObject(i).put("State", i < signed ? 2 : i == signed ? 1 : 0);
            }
            body.put("SignDetail", days).put("Gold", days.getJSONObject(signed).optString("SignFee"));
        }
        return StubServer.ok(body);
    }

    private static Object done(Tasks tasks, StubServer.Session session, JSONObject params, int type) throws Exception {
        if (tasks.user(session) == null) {
            return Tasks.notLoggedIn();
        }
        String id = params.optString("appId");
        JSONObject task = open(tasks, session, id, type);
        JSONObject doing = tasks.doing(session);
        if (task == null || doing != task || params.optInt("type") != type) {
            return StubServer.error(-1, "任务已失效");
        }
        String gold = task.optString("Gold");
        JSONArray days = task.optJSONArray("SignDetail");
        if (days != null) {
            gold = days.getJSONObject(tasks.signedDays(session, id)).optString("SignFee", gold);
            tasks.signDay(session, id);
        }
        String balance = tasks.credit(session, gold);
        if (days == null || tasks.signedDays(session, id) == days.length()) {
            tasks.markDone(session, id);
        } else {
            tasks.free(session);
        }
        return StubServer.ok(new JSONObject().put("status", 1).put("Gold", gold).put("balance", balance));
    }
}
