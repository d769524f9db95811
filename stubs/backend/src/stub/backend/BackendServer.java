// Part of the stand-in for the app's backend server (web/api/v2 and the update manifest), which can't be had.
package stub.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * POST {action, token?, ...params} to /web/api/v2/index.php answers {code, msg, data};
 * GET /web/downloads/version-v2.json serves the store's update manifest; GET /media/<name> an uploaded file.
 */
public class BackendServer {
    static final String API_PATH = "/web/api/v2/index.php";
    static final String VERSION_PATH = "/web/downloads/version-v2.json";
    static final String MEDIA_PATH = "/media/";
    /** Actions that need no token; every other one answers 401 without a valid one. */
    static final Set<String> OPEN = Set.of("auth.login", "auth.sms.send", "auth.sms.login", "auth.register");

    private final HttpServer http;
    private final Store store;
    private final Map<String, Action> actions = new HashMap<>();

    private BackendServer(HttpServer http, Store store) {
        this.http = http;
        this.store = store;
        AuthActions.register(actions);
        WorkbenchActions.register(actions);
        OrderActions.register(actions);
        ChatActions.register(actions);
        TrackActions.register(actions);
        LaborActions.register(actions);
        PayslipActions.register(actions);
        StatsActions.register(actions);
        CustomerActions.register(actions);
        SlCustomerActions.register(actions);
        ResourceActions.register(actions);
        LogActions.register(actions);
        SplitterActions.register(actions);
        SplitterMapActions.register(actions);
        FiberActions.register(actions);
        CustomerMapActions.register(actions);
        MapLibraryActions.register(actions);
        SlMapActions.register(actions);
        ManageActions.register(actions);
        AccountActions.register(actions);
        CmsActions.register(actions);
        PeopleActions.register(actions);
        LineActions.register(actions);
    }

    public static BackendServer start(int port) throws Exception {
        Store store = Store.load(Paths.get(System.getProperty("backend.seed", "stubs/backend/seed.json")));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        BackendServer s = new BackendServer(http, store);
        http.createContext(API_PATH, s::api);
        http.createContext(VERSION_PATH, s::version);
        http.createContext(MEDIA_PATH, s::media);
        store.baseUrl = "http://127.0.0.1:" + s.port();
        http.start();
        store.log("listening on " + s.apiUrl());
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String apiUrl() {
        return "http://127.0.0.1:" + port() + API_PATH;
    }

    public String versionUrl() {
        return "http://127.0.0.1:" + port() + VERSION_PATH;
    }

    public Store store() {
        return store;
    }

    public List<String> log() {
        return store.logLines();
    }

    public void stop() {
        http.stop(0);
    }

    private void api(HttpExchange ex) throws IOException {
        JSONObject answer = new JSONObject();
        String action = "";
        JSONObject me = null;
        try {
            if (!"POST".equals(ex.getRequestMethod())) throw new ApiException(405, "仅支持 POST");
            JSONObject body;
            try {
                body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw ApiException.bad("请求格式错误");
            }
            action = body.optString("action");
            Action a = actions.get(action);
            if (a == null) throw new ApiException(404, "未知接口：" + action);
            String token = body.optString("token");
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (token.isEmpty() && auth != null && auth.startsWith("Bearer ")) token = auth.substring(7).trim();
            JSONObject data;
            synchronized (store) {
                me = store.accountByToken(token);
                if (me == null && !OPEN.contains(action)) throw new ApiException(401, "登录已过期，请重新登录");
                data = a.run(new Req(store, body, token, me));
            }
            answer.put("code", 0).put("msg", "").put("data", data == null ? new JSONObject() : data);
            store.log("POST " + action + " -> 0");
            store.call(me, action, 0, "");
        } catch (ApiException e) {
            put(answer, e.code, e.getMessage());
            store.log("POST " + action + " -> " + e.code + " " + e.getMessage());
            store.call(me, action, e.code, e.getMessage());
        } catch (Exception e) {
            put(answer, 500, "服务器内部错误");
            store.log("POST " + action + " -> 500 " + e);
            store.call(me, action, 500, "服务器内部错误");
        }
        send(ex, answer.toString());
    }

    private static void put(JSONObject answer, int code, String msg) {
        try {
            answer.put("code", code).put("msg", msg);
        } catch (Exception ignored) {
        }
    }

    private void version(HttpExchange ex) throws IOException {
        store.log("GET version-v2.json");
        send(ex, store.versionManifest.toString());
    }

    private void media(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(MEDIA_PATH.length());
        byte[] file;
        synchronized (store) {
            file = store.media.get(name);
        }
        store.log("GET /media/" + name + (file == null ? " -> 404" : ""));
        if (file == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", name.endsWith(".png") ? "image/png" : name.endsWith(".mp4")
                ? "video/mp4" : name.endsWith(".m4a") ? "audio/mp4"
                : name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream");
        ex.sendResponseHeaders(200, file.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(file);
        }
    }

    private static void send(HttpExchange ex, String text) throws IOException {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    public static void main(String[] args) throws Exception {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
        System.out.println("API " + s.apiUrl());
        System.out.println("Version manifest " + s.versionUrl());
    }
}
