// Part of the stand-in for the app's backend server (web/api/v2), which can't be had.
package stub.backend;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Gongdan management: manage.list (the records the administration covers, with counts) and areas.tree. */
public final class ManageActions {
    private ManageActions() {
    }

    public static void register(Map<String, Action> m) {
        m.put("manage.list", ManageActions::list);
        m.put("areas.tree", r -> new JSONObject().put("tree", new JSONArray(r.store.areas.toString())));
    }

    static JSONObject entry(String key, String title, String sub, String detail) throws Exception {
        return new JSONObject().put("key", key).put("title", title).put("sub", sub).put("detail_text", detail);
    }

    /** Admin and manager only: {items:[{key, title, sub, detail_text}]}. */
    static JSONObject list(Req r) throws Exception {
        Store s = r.store;
        String role = WorkbenchActions.roleIn(r.me, "gongdan");
        if (!"admin".equals(role) && !"manager".equals(role)) throw new ApiException(403, "无权访问工单管理");
        int pool = 0, claimed = 0, working = 0, done = 0, cancelled = 0;
        for (JSONObject o : s.table("orders")) {
            String st = o.optString("status");
            if (OrderActions.inPool(o)) pool++;
            if (OrderActions.isClaimed(st)) claimed++;
            if (OrderActions.isWorking(st)) working++;
            if ("done".equals(st)) done++;
            if ("cancelled".equals(st)) cancelled++;
        }
        int staff = 0, techs = 0;
        for (JSONObject u : s.table("users")) {
            if (!"gongdan".equals(u.optString("home_system")) || !"active".equals(u.optString("status"))) continue;
            staff++;
            if (OrderActions.isTech(u)) techs++;
        }
        int districts = 0;
        for (int i = 0; i < s.areas.length(); i++) {
            JSONArray cities = s.areas.getJSONObject(i).optJSONArray("children");
            for (int k = 0; cities != null && k < cities.length(); k++) {
                JSONArray d = cities.getJSONObject(k).optJSONArray("children");
                districts += d == null ? 0 : d.length();
            }
        }
        int free = 0;
        for (JSONObject b : s.table("splitters")) free += b.optInt("ports") - b.optInt("used");
        int pending = WorkbenchActions.pendingUsers(s, "gongdan");
        JSONArray items = new JSONArray();
        items.put(entry("orders", "工单", "共 " + s.table("orders").size() + " 单",
                "待派单 " + pool + "\n已领取 " + claimed + "\n施工中 " + working + "\n已完工 " + done + "\n已取消 " + cancelled));
        items.put(entry("users", "工单人员", "在册 " + staff + " 人" + (pending > 0 ? " · 待审核 " + pending : ""),
                "在册 " + staff + " 人，其中装维 " + techs + " 人\n待审核 " + pending + " 人"));
        items.put(entry("customers", "客户", "共 " + s.table("customers").size() + " 户",
                "客户 " + s.table("customers").size() + " 户"));
        items.put(entry("splitters", "分光箱", "共 " + s.table("splitters").size() + " 台",
                "分光箱 " + s.table("splitters").size() + " 台，空闲端口 " + free + " 个"));
        items.put(entry("areas", "区域", s.areas.length() + " 个省级区域",
                "省级 " + s.areas.length() + " 个，区县 " + districts + " 个"));
        String q = r.str("q");
        JSONArray hits = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject e = items.getJSONObject(i);
            if (q.isEmpty() || e.optString("title").contains(q) || e.optString("sub").contains(q)) hits.put(e);
        }
        return new JSONObject().put("items", hits).put("total", hits.length());
    }
}
