package stubserver;

import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Stand-in for the app's backend: a small HTTP server on 127.0.0.1 that the tests and the start
 * command run. It reads the app's {@code param=} body (DES, Base64), keeps its own state and answers
 * each API in the envelope the app reads: {"flag":1,"body":…}, or {"flag":2,"message":{"codeFlag":N},
 * "content":…} for an error. Files under data/ are served as they are under /files/.
 */
public class StubServer {

    /** The key the app encrypts its request parameters with. */
    static final String PARAM_KEY = "leeencry";

    /** Answers one API call from the decoded parameters; the reply is the envelope to send. */
    public interface Endpoint {
        Object answer(Session session, JSONObject params) throws Exception;
    }

    /** One client, known by its session cookie. */
    public static class Session {
        public final String id;
        public final Map<String, Object> values = new HashMap<>();
        boolean known;

        Session(String id) {
            this.id = id;
        }
    }

    /** One request as it arrived. */
    public static class Call {
        public final String api;
        public final JSONObject params;
        public final String cookie;

        Call(String api, JSONObject params, String cookie) {
            this.api = api;
            this.params = params;
            this.cookie = cookie;
        }
    }

    private final ServerSocket listener;
    private final ExecutorService workers = Executors.newCachedThreadPool();
    private final File dataDir;
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    /** The server's data (stubs/server/data/server.json), which tests may change before a call. */
    public final JSONObject data;
    /** Users by device: the uid a device gets stays across its logins. */
    private final Map<String, JSONObject> users = new HashMap<>();
    public final List<Call> calls = new ArrayList<>();
    /** Plays a network portal that answers the login API with an HTML page. */
    public volatile boolean portal;

    private StubServer(File dataDir) throws Exception {
        this.dataDir = dataDir;
        listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        data = readData("server.json");
        endpoints.put("login", this::login);
        endpoints.put("push/TagList", (session, params) -> {
            // the push tags of the token's user: every user gets the data's tags
            session.values.put("pushToken", params.optString("Token"));
            return ok(new JSONObject().put("TagList", data.optJSONArray("pushTags")));
        });
        endpoints.put("log/error_data", (session, params) -> {
            session.values.put("lastError", params);
            return ok(null);
        });
        Push.register(this);
        Updates.register(this);
        Tasks.register(this);
        High.register(this);
        Screenshot.register(this);
        TrySign.register(this);
        Market.register(this);
    }

    /** A data file of the stand-in ({} when there is none), {base} replaced by the server's URL. */
    JSONObject readData(String name) throws Exception {
        File file = new File(dataDir, name);
        return new JSONObject(file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                .replace("{base}", baseUrl()) : "{}");
    }

    /** Answers the API with this endpoint (the endpoint classes register theirs in the constructor). */
    public void on(String api, Endpoint endpoint) {
        endpoints.put(api, endpoint);
    }

    /** Starts a server on a free port with the data folder beside this source tree. */
    public static StubServer start() throws Exception {
        return start(new File(System.getProperty("stub.data", "stubs/server/data")));
    }

    public static StubServer start(File dataDir) throws Exception {
        StubServer stub = new StubServer(dataDir);
        Thread thread = new Thread(stub::serve, "stub-server");
        thread.setDaemon(true);
        thread.start();
        return stub;
    }

    /**
     * A device is known by the first id it sends of android_id, oaid, imei and token. A blocked
     * device gets -3 with the account to contact; a closed service -2.
     */
    private Object login(Session session, JSONObject params) throws Exception {
        String device = params.optString("android_id", "");
        for (String key : new String[]{"oaid", "imei", "token"}) {
            if (device.isEmpty()) {
                device = params.optString(key, "");
            }
        }
        if (data.optBoolean("closed")) {
            return error(-2, "service closed");
        }
        JSONObject blocked = data.optJSONObject("blockedDevices");
        if (blocked != null && blocked.has(device)) {
            JSONObject reply = error(-3, "blocked");
            return reply.put("body", blocked.getJSONObject(device));
        }
        JSONObject user = users.get(device);
        if (user == null) {
            JSONObject defaults = data.optJSONObject("user");
            user = new JSONObject(defaults == null ? "{}" : defaults.toString());
            user.put("userId", String.valueOf(100000 + users.size() + 1));
            user.put("encryptId", UUID.randomUUID().toString().replace("-", ""));
            users.put(device, user);
        }
        session.values.put("user", user);
        session.values.put("device", device);
        JSONObject body = new JSONObject(data.optJSONObject("login").toString());
        for (String key : new String[]{"userId", "encryptId", "nick", "balance"}) {
            body.put(key, user.opt(key));
        }
        Updates.offerUpdate(data, params, body);
        body.put("status", 1);
        body.put("tokenWeb", UUID.randomUUID().toString().replace("-", ""));
        session.values.put("tokenWeb", body.getString("tokenWeb"));
        return ok(body);
    }

    public void stop() {
        try {
            listener.close();
        } catch (IOException e) {
            // already closed
        }
        workers.shutdownNow();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + listener.getLocalPort() + "/";
    }

    /** The API base URL the app is pointed at. */
    public String apiUrl() {
        return baseUrl() + "api/";
    }

    public synchronized List<Call> calls(String api) {
        List<Call> found = new ArrayList<>();
        for (Call call : calls) {
            if (call.api.equals(api)) {
                found.add(call);
            }
        }
        return found;
    }

    static JSONObject ok(Object body) throws Exception {
        return new JSONObject().put("flag", 1).put("body", body == null ? JSONObject.NULL : body);
    }

    static JSONObject error(int codeFlag, String content) throws Exception {
        return new JSONObject().put("flag", 2)
                .put("message", new JSONObject().put("codeFlag", codeFlag))
                .put("content", content);
    }

    static JSONObject decode(String body) throws Exception {
        String param = body.startsWith("param=") ? body.substring("param=".length()) : body;
        if (param.isEmpty()) {
            return new JSONObject();
        }
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES")
                .generateSecret(new DESKeySpec(PARAM_KEY.getBytes(StandardCharsets.UTF_8))));
        byte[] plain = cipher.doFinal(Base64.getDecoder().decode(param.trim()));
        return new JSONObject(new String(plain, StandardCharsets.UTF_8));
    }

    private void serve() {
        while (!listener.isClosed()) {
            try {
                final Socket socket = listener.accept();
                workers.execute(() -> handle(socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One HTTP/1.1 exchange per connection: the request line, headers and a Content-Length body. */
    private void handle(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] requestLine = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
            for (int read = 0; read < body.length; ) {
                int n = in.read(body, read, body.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
                ByteArrayOutputStream chunks = new ByteArrayOutputStream();
                for (int size = Integer.parseInt(readLine(in).trim(), 16); size > 0; size = Integer.parseInt(readLine(in).trim(), 16)) {
                    for (int i = 0; i < size; i++) {
                        chunks.write(in.read());
                    }
                    readLine(in);
                }
                body = chunks.toByteArray();
            }
            String path = URI.create(requestLine[1]).getPath();
            String type = headers.getOrDefault("content-type", "");
            Reply reply = path.startsWith("/api/") ? handleApi(path.substring("/api/".length()), headers.get("cookie"),
                    type.startsWith("multipart/form-data") ? Multipart.read(type, body) : body)
                    : path.startsWith("/files/") ? handleFile(path.substring("/files/".length()))
                    : new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            OutputStream out = s.getOutputStream();
            StringBuilder head = new StringBuilder("HTTP/1.1 " + reply.status + " OK\r\n")
                    .append("Content-Type: ").append(reply.type).append("\r\n")
                    .append("Content-Length: ").append(reply.body.length).append("\r\n")
                    .append("Connection: close\r\n");
            if (reply.cookie != null) {
                head.append("Set-Cookie: ").append(reply.cookie).append("\r\n");
            }
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
            out.write(reply.body);
            out.flush();
        } catch (Exception e) {
            // the client went away
        }
    }

    private static class Reply {
        final int status;
        final String type;
        final byte[] body;
        String cookie;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private Reply handleApi(String api, String cookie, Object body) {
        String reply;
        String type = "application/json; charset=utf-8";
        Session session = session(cookie);
        try {
            JSONObject params = body instanceof Multipart ? ((Multipart) body).params()
                    : decode(URLDecoder.decode(new String((byte[]) body, StandardCharsets.UTF_8), "UTF-8"));
            synchronized (this) {
                calls.add(new Call(api, params, cookie));
            }
            Endpoint endpoint = endpoints.get(api);
            if (api.equals("login") && portal) {
                reply = "<html><body>portal</body></html>";
                type = "text/html; charset=utf-8";
            } else if (endpoint == null) {
                reply = error(-404, "unknown api " + api).toString();
            } else {
                synchronized (this) {
                    reply = endpoint.answer(session, params).toString();
                }
            }
        } catch (Exception e) {
            reply = "{\"flag\":0}";
        }
        Reply answer = new Reply(200, type, reply.getBytes(StandardCharsets.UTF_8));
        if (!session.known) {
            answer.cookie = "session=" + session.id + "; Path=/";
            session.known = true;
        }
        return answer;
    }

    /** A request with no known session cookie starts a new session, named in Set-Cookie. */
    private synchronized Session session(String cookie) {
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("session") && sessions.containsKey(pair[1])) {
                    return sessions.get(pair[1]);
                }
            }
        }
        Session session = new Session(UUID.randomUUID().toString());
        sessions.put(session.id, session);
        return session;
    }

    private Reply handleFile(String name) throws IOException {
        File file = new File(dataDir, name);
        if (!file.isFile() || !file.getCanonicalPath().startsWith(dataDir.getCanonicalPath())) {
            return new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
        String type = name.endsWith(".html") ? "text/html; charset=utf-8"
                : name.endsWith(".png") ? "image/png"
                : name.endsWith(".apk") ? "application/vnd.android.package-archive"
                : "application/octet-stream";
        return new Reply(200, type, Files.readAllBytes(file.toPath()));
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("UTF-8");
    }
}
