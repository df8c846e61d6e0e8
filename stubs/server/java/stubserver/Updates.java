package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the backend's app-update APIs. The data's "update" entry
 * (versionName, apkUrl, updateType, delayTime, updateContent, apkSize) is offered as the login's
 * updateInfo to an app that sent another versionName; ver/updatecount records each step the app
 * reports ({type, status}) for the session's user.
 */
class Updates {

    static void register(StubServer server) {
        server.on("ver/updatecount", (session, params) -> {
            if (Tasks.of(server).user(session) == null) {
                return Tasks.notLoggedIn();
            }
            JSONArray steps = (JSONArray) session.values.get("updateSteps");
            if (steps == null) {
                steps = new JSONArray();
                session.values.put("updateSteps", steps);
            }
            steps.put(new JSONObject().put("type", params.optString("type")).put("status", params.optString("status")));
            return StubServer.ok(new JSONObject().put("count", steps.length()));
        });
    }

    /** The login's updateInfo: the data's update when its version is not the app's, else as given. */
    static void offerUpdate(JSONObject data, JSONObject params, JSONObject body) throws Exception {
        JSONObject update = data.optJSONObject("update");
        if (update != null && !update.optString("versionName").equals(params.optString("versionName"))) {
            body.put("updateInfo", update);
        }
    }
}
