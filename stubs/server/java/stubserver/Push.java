package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the backend's push area: {@code push/count} records each push action the app
 * reports (1: a notification shown, 2: a notification clicked) with its push data, per session,
 * and answers how many of that action the session has reported. ({@code push/TagList} is
 * StubServer's own.)
 */
class Push {

    static void register(StubServer server) {
        server.on("push/count", (session, params) -> {
            JSONArray actions = (JSONArray) session.values.get("pushActions");
            if (actions == null) {
                actions = new JSONArray();
                session.values.put("pushActions", actions);
            }
            String action = params.optString("action");
            actions.put(new JSONObject().put("action", action).put("pushExtra", params.opt("pushExtra")));
            int count = 0;
            for (int i = 0; i < actions.length(); i++) {
                if (action.equals(actions.getJSONObject(i).getString("action"))) {
                    count++;
                }
            }
            return StubServer.ok(new JSONObject().put("action", action).put("count", count));
        });
    }
}
