// Part of the stand-in for the app's backend server (web/api/v2), which can't be had.
package stub.backend;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Orders (gongdan). This issue: pool.list, the unclaimed orders. */
public final class OrderActions {
    private OrderActions() {
    }

    public static void register(Map<String, Action> m) {
        m.put("pool.list", OrderActions::poolList);
    }

    /** The app uses both spellings: claimed/assigned and processing/working. */
    static boolean isClaimed(String status) {
        return "claimed".equals(status) || "assigned".equals(status);
    }

    static boolean isWorking(String status) {
        return "processing".equals(status) || "working".equals(status);
    }

    static boolean inPool(JSONObject o) {
        return "pending".equals(o.optString("status")) && o.optInt("tech_id") <= 0;
    }

    static String kindLabel(String kind) {
        switch (kind) {
            case "fault": return "维护单";
            case "trunk": return "干线维修单";
            default: return "装机单";
        }
    }

    static boolean matches(JSONObject o, String q) {
        if (q.isEmpty()) return true;
        for (String k : new String[]{"order_no", "title", "customer_name", "customer_phone", "address"}) {
            if (o.optString(k).contains(q)) return true;
        }
        return false;
    }

    static JSONObject poolList(Req r) throws Exception {
        String q = r.str("q");
        JSONArray items = new JSONArray();
        for (int i = r.store.table("orders").size() - 1; i >= 0; i--) {
            JSONObject o = r.store.table("orders").get(i);
            if (!inPool(o) || !matches(o, q)) continue;
            items.put(new JSONObject(o.toString())
                    .put("order_kind_label", kindLabel(o.optString("order_kind")))
                    .put("status_label", "待派单"));
        }
        return new JSONObject().put("items", items).put("total", items.length());
    }
}
