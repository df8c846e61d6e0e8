package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the backend's high-reward tasks (JTType 1-4 in the catalogue, stubs/server/data/
 * tasks.json): gaoe/info {IDTask} answers the task's detail from the catalogue; gaoe/upload
 * {appId, taskId, userfile1} and gaoe/uploadlist {appId, taskId, OtherInfo, userfile1..JTNum} take
 * the proof as a multipart body (the files arrive in params.files, see Multipart), keep it in
 * "uploads" of the session and mark the task submitted (under review). A second submission of
 * the same task gets -4, a proof short of the task's pictures or info fields -5.
 */
class High {

    static void register(StubServer server) {
        server.on("gaoe/info", (session, params) -> {
            Tasks tasks = Tasks.of(server);
            if (tasks.user(session) == null) {
                return Tasks.notLoggedIn();
            }
            JSONObject task = highTask(tasks, params.optString("IDTask"));
            if (task == null) {
                return StubServer.error(-1, "任务已下架");
            }
            return StubServer.ok(new JSONObject(task.toString()));
        });
        server.on("gaoe/upload", (session, params) -> submit(server, session, params, false));
        server.on("gaoe/uploadlist", (session, params) -> submit(server, session, params, true));
    }

    private static JSONObject highTask(Tasks tasks, String id) throws Exception {
        JSONObject task = tasks.find(id);
        return task != null && task.optInt("JTType") > 0 ? task : null;
    }

    private static Object submit(StubServer server, StubServer.Session session, JSONObject params, boolean list)
            throws Exception {
        Tasks tasks = Tasks.of(server);
        if (tasks.user(session) == null) {
            return Tasks.notLoggedIn();
        }
        String id = params.optString("appId");
        JSONObject task = highTask(tasks, id);
        if (task == null) {
            return StubServer.error(-1, "任务已下架");
        }
        if (tasks.isSubmitted(session, id)) {
            return StubServer.error(-4, "该任务已提交，请等待审核");
        }
        JSONObject files = params.optJSONObject("files");
        int pictures = list ? Math.max(1, task.optInt("JTNum")) : 1;
        int fields = task.optJSONArray("OtherInfo") == null ? 0 : task.getJSONArray("OtherInfo").length();
        if (files == null || files.length() < pictures
                || (list && (params.optJSONArray("OtherInfo") == null ? 0 : params.getJSONArray("OtherInfo").length()) < fields)) {
            return StubServer.error(-5, "请上传完整的截图和信息");
        }
        JSONArray uploads = (JSONArray) session.values.get("uploads");
        if (uploads == null) {
            uploads = new JSONArray();
            session.values.put("uploads", uploads);
        }
        uploads.put(params);
        tasks.markSubmitted(session, id);
        return StubServer.ok(new JSONObject().put("status", 1).put("Content", task.optString("Toast", "提交成功，等待审核")));
    }
}
