// Part of the stand-in for the app's backend server (web/api/v2), which can't be had.
package stub.backend;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** logs.list: the action calls the store has seen (table action_logs, written by Store.call), for admins. */
public final class LogActions {
    static final int LIMIT = 200;

    private LogActions() {
    }

    public static void register(Map<String, Action> m) {
        m.put("logs.list", LogActions::list);
    }

    /** {q?}: the newest calls first, at most 200, whose action, account or message has q. */
    static JSONObject list(Req r) throws Exception {
        if (!"admin".equals(r.me.optString("role"))) throw new ApiException(403, "仅管理员可查看系统日志");
        String q = r.str("q");
        JSONArray items = new JSONArray();
        List<JSONObject> all = r.store.table("action_logs");
        for (int i = all.size() - 1; i >= 0 && items.length() < LIMIT; i--) {
            JSONObject l = all.get(i);
            JSONObject u = r.store.find("users", l.optInt("user_id"));
            String who = u == null ? "未登录" : u.optString("nickname") + "（" + u.optString("username") + "）";
            String result = l.optInt("code") == 0 ? "成功" : "失败 " + l.optInt("code") + " " + l.optString("msg");
            if (!q.isEmpty() && !(l.optString("action").contains(q) || who.contains(q) || result.contains(q))) continue;
            items.put(new JSONObject().put("id", l.optInt("id")).put("title", l.optString("action"))
                    .put("sub", who + " · " + l.optString("created_at"))
                    .put("status_label", l.optInt("code") == 0 ? "成功" : "失败")
                    .put("created_at", l.optString("created_at"))
                    .put("detail_text", "接口：" + l.optString("action") + "\n账号：" + who + "\n结果：" + result
                            + "\n时间：" + l.optString("created_at")));
        }
        return new JSONObject().put("items", items).put("total", items.length());
    }
}
