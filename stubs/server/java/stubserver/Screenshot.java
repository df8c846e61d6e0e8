package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the backend's screenshot tasks, from the task catalogue's "screenshot" apps (see
 * Tasks). jietu/list {page}: the apps with their JTList items, an item the user has done with
 * Status 1, PAGE_SIZE apps a page; jietu/info {appId, IDJT}: the app's fields with the item's;
 * jietu/upload {appId, taskId} with the picture "userfile1" (multipart, see Multipart): keeps the picture (pictures(idjt))
 * and marks the item done for the user; its Content is the message the app shows.
 */
public class Screenshot {

    private static final Map<StubServer, Screenshot> INSTANCES = new WeakHashMap<>();

    /** Small, so the catalogue's two apps take two pages. */
    static final int PAGE_SIZE = 1;
    /** The app's fields that jietu/list and jietu/info carry. */
    private static final String[] APP_FIELDS = {"IDTask", "AppName", "Logo", "CredentialID", "UrlDownload"};

    private final Tasks tasks;
    /** The pictures uploaded for each item, in order. */
    private final Map<String, List<byte[]>> pictures = new HashMap<>();

    private Screenshot(Tasks tasks) {
        this.tasks = tasks;
    }

    /** The screenshot state of this server. */
    public static Screenshot of(StubServer server) {
        synchronized (INSTANCES) {
            return INSTANCES.get(server);
        }
    }

    static void register(StubServer server) {
        Screenshot screenshot = new Screenshot(Tasks.of(server));
        synchronized (INSTANCES) {
            INSTANCES.put(server, screenshot);
        }
        server.on("jietu/list", screenshot::list);
        server.on("jietu/info", screenshot::info);
        server.on("jietu/upload", screenshot::upload);
    }

    /** The pictures uploaded for this item (IDJT). */
    public synchronized List<byte[]> pictures(String idjt) {
        return new ArrayList<>(pictures.getOrDefault(idjt, new ArrayList<>()));
    }

    private Object list(StubServer.Session session, JSONObject params) throws Exception {
        if (tasks.user(session) == null) {
            return Tasks.notLoggedIn();
        }
        List<JSONObject> apps = tasks.kind("screenshot");
        int page = Math.max(1, params.optInt("page", 1));
        JSONArray appList = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(apps.size(), page * PAGE_SIZE); i++) {
            JSONObject app = apps.get(i);
            JSONObject row = Tasks.copy(app, APP_FIELDS);
            JSONArray items = new JSONArray();
            JSONArray jtList = app.getJSONArray("JTList");
            for (int j = 0; j < jtList.length(); j++) {
                JSONObject item = jtList.getJSONObject(j);
                items.put(Tasks.copy(item, new String[]{"IDJT", "Title", "Gold", "JTType"})
                        .put("Status", tasks.isDone(session, item.optString("IDJT")) ? 1 : 0));
            }
            appList.put(row.put("JTList", items));
        }
        int maxPage = Math.max(1, (apps.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        return StubServer.ok(new JSONObject().put("curPage", page).put("maxPage", maxPage).put("appList", appList));
    }

    private Object info(StubServer.Session session, JSONObject params) throws Exception {
        if (tasks.user(session) == null) {
            return Tasks.notLoggedIn();
        }
        String idjt = params.optString("IDJT");
        JSONObject app = tasks.screenshotOf(idjt);
        if (app == null || !app.optString("IDTask").equals(params.optString("appId"))) {
            return StubServer.error(-1, "任务不存在");
        }
        JSONObject info = new JSONObject(tasks.find(idjt).toString());
        for (String key : APP_FIELDS) {
            info.put(key, app.opt(key));
        }
        return StubServer.ok(info);
    }

    private Object upload(StubServer.Session session, JSONObject params) throws Exception {
        if (tasks.user(session) == null) {
            return Tasks.notLoggedIn();
        }
        String idjt = params.optString("taskId");
        JSONObject app = tasks.screenshotOf(idjt);
        JSONObject file = params.has("files") ? params.getJSONObject("files").optJSONObject("userfile1") : null;
        if (app == null || !app.optString("IDTask").equals(params.optString("appId"))) {
            return StubServer.error(-1, "任务不存在");
        }
        if (file == null || file.optInt("size") == 0) {
            return StubServer.error(-1, "没有收到截图");
        }
        byte[] picture = Files.readAllBytes(new File(file.getString("path")).toPath());
        synchronized (this) {
            pictures.computeIfAbsent(idjt, id -> new ArrayList<>()).add(picture);
        }
        tasks.markDone(session, idjt);
        JSONObject item = tasks.find(idjt);
        return StubServer.ok(new JSONObject().put("Content",
                "「" + item.optString("Title") + "」截图已提交，审核通过后奖励" + item.optString("Gold") + "元"));
    }
}
