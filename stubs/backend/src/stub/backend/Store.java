// Part of the stand-in for the app's backend server (web/api/v2), which can't be had.
package stub.backend;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The records, held in memory: named tables of JSONObjects with an id counter each, sessions,
 * SMS codes, the area tree and the update manifest. Starts from the seed data file.
 */
public class Store {
    public final Map<String, List<JSONObject>> tables = new HashMap<>();
    private final Map<String, Integer> lastIds = new HashMap<>();
    /** token -> account id */
    public final Map<String, Integer> sessions = new HashMap<>();
    /** phone -> {code, expires (ms)} */
    public final Map<String, JSONObject> smsCodes = new HashMap<>();
    public JSONArray areas = new JSONArray();
    /** Uploaded files by name, served at GET /media/<name>. */
    public final Map<String, byte[]> media = new HashMap<>();
    /** http://host:port of the running server, for the URLs of uploaded files. */
    public String baseUrl = "";
    /** Served as version-v2.json; a test may replace it. */
    public volatile JSONObject versionManifest = new JSONObject();
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private final SecureRandom random = new SecureRandom();

    public static Store load(Path seedFile) throws Exception {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8));
        Store s = new Store();
        JSONObject t = seed.optJSONObject("tables");
        if (t != null) {
            for (Iterator<String> it = t.keys(); it.hasNext(); ) {
                String name = it.next();
                JSONArray rows = t.getJSONArray(name);
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    s.table(name).add(row);
                    s.lastIds.merge(name, row.optInt("id"), Math::max);
                }
            }
        }
        if (seed.has("areas")) s.areas = seed.getJSONArray("areas");
        if (seed.has("version_manifest")) s.versionManifest = seed.getJSONObject("version_manifest");
        return s;
    }

    public List<JSONObject> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    /** Gives the row the next id of its table (and created_at when missing), adds and returns it. */
    public JSONObject insert(String name, JSONObject row) throws Exception {
        int id = lastIds.merge(name, 1, Integer::sum);
        row.put("id", id);
        if (!row.has("created_at")) row.put("created_at", now());
        table(name).add(row);
        return row;
    }

    public JSONObject find(String name, int id) {
        for (JSONObject row : table(name)) {
            if (row.optInt("id") == id) return row;
        }
        return null;
    }

    public JSONObject findBy(String name, String key, String value) {
        for (JSONObject row : table(name)) {
            if (value.equals(row.optString(key))) return row;
        }
        return null;
    }

    public JSONObject accountByToken(String token) {
        Integer id = token == null ? null : sessions.get(token);
        return id == null ? null : find("users", id);
    }

    public String newSession(int userId) {
        String token = hex(16);
        sessions.put(token, userId);
        return token;
    }

    public String mediaUrl(String file) {
        return baseUrl + "/media/" + file;
    }

    public String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    public String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(random.nextInt(10));
        return sb.toString();
    }

    public static String now() {
        return time(System.currentTimeMillis());
    }

    public static String time(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
    }

    public void log(String line) {
        log.add(line);
        System.out.println("[backend] " + line);
    }

    /** Records an action call in table action_logs {user_id, username, action, code, msg}: what logs.list shows. */
    public synchronized void call(JSONObject me, String action, int code, String msg) {
        try {
            insert("action_logs", new JSONObject().put("user_id", me == null ? 0 : me.optInt("id"))
                    .put("username", me == null ? "" : me.optString("username")).put("action", action)
                    .put("code", code).put("msg", msg == null ? "" : msg));
        } catch (Exception ignored) {
        }
    }

    public List<String> logLines() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    public static String roleLabel(String role) {
        switch (role) {
            case "admin": return "管理员";
            case "manager": return "经理";
            case "dispatcher": return "调度";
            case "tech_lead": return "技术主管";
            case "technician": return "装维";
            case "store": return "店长";
            case "clerk": return "文员";
            case "salesperson": return "业务员";
            default: return "";
        }
    }

    /** The user object that the app reads (auth.login, auth.sms.login, auth.profile.save). */
    public static JSONObject publicUser(JSONObject a) throws Exception {
        JSONObject u = new JSONObject();
        u.put("id", a.optInt("id"));
        u.put("username", a.optString("username"));
        u.put("nickname", a.optString("nickname"));
        u.put("name", a.optString("nickname").isEmpty() ? a.optString("username") : a.optString("nickname"));
        u.put("role", a.optString("role"));
        u.put("role_label", roleLabel(a.optString("role")));
        u.put("home_system", a.optString("home_system"));
        u.put("phone", a.optString("phone"));
        u.put("store_name", a.optString("store_name"));
        return u;
    }
}
