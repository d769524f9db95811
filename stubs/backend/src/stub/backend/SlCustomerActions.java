// Part of the stand-in for the app's backend server (web/api/v2), which can't be had.
package stub.backend;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Evvalia customers and projects. Tables: sl_customers {id, type (person|unit), name, phone, address, remark,
 * created_by}, sl_projects {id, name, customer_id, address, status (not_started|active|paused|ended), loc_lat,
 * loc_lng}. Every evvalia role lists and adds customers; a customer is edited by its creator, a manager or an
 * admin.
 */
public final class SlCustomerActions {
    static final List<String> TYPES = List.of("person", "unit");

    private SlCustomerActions() {
    }

    public static void register(Map<String, Action> m) {
        m.put("sl.customers.list", SlCustomerActions::list);
        m.put("sl.customers.get", SlCustomerActions::get);
        m.put("sl.customers.save", SlCustomerActions::save);
        m.put("sl.projects.list", SlCustomerActions::projects);
    }

    static String typeLabel(String type) {
        return "unit".equals(type) ? "单位" : "个人";
    }

    static boolean canEdit(Req r, JSONObject c) {
        String role = WorkbenchActions.roleIn(r.me, "evvalia");
        return "admin".equals(role) || "manager".equals(role) || c.optInt("created_by") == r.meId();
    }

    static JSONObject view(Req r, JSONObject c) throws Exception {
        String sub = c.optString("phone");
        if (!c.optString("address").isEmpty()) sub = sub.isEmpty() ? c.optString("address") : sub + " · " + c.optString("address");
        return new JSONObject(c.toString()).put("title", c.optString("name")).put("sub", sub)
                .put("type_label", typeLabel(c.optString("type"))).put("can_edit", canEdit(r, c) ? 1 : 0);
    }

    static JSONObject list(Req r) throws Exception {
        String q = r.str("q");
        JSONArray items = new JSONArray();
        List<JSONObject> all = r.store.table("sl_customers");
        for (int i = all.size() - 1; i >= 0; i--) {
            JSONObject c = all.get(i);
            if (!q.isEmpty() && !(c.optString("name").contains(q) || c.optString("phone").contains(q)
                    || c.optString("address").contains(q))) continue;
            items.put(view(r, c));
        }
        return new JSONObject().put("items", items).put("total", items.length());
    }

    static JSONObject customer(Req r) throws ApiException {
        JSONObject c = r.store.find("sl_customers", r.params.optInt("id"));
        if (c == null) throw new ApiException(404, "客户不存在");
        return c;
    }

    static JSONObject get(Req r) throws Exception {
        return new JSONObject().put("item", view(r, customer(r)));
    }

    static JSONObject save(Req r) throws Exception {
        String name = r.str("name");
        if (name.isEmpty()) throw ApiException.bad("请填写名称");
        String type = r.str("type").isEmpty() ? "person" : r.str("type");
        if (!TYPES.contains(type)) throw ApiException.bad("客户类型无效");
        JSONObject c;
        if (r.params.optInt("id") > 0) {
            c = customer(r);
            if (!canEdit(r, c)) throw new ApiException(403, "无权修改该客户");
        } else {
            c = new JSONObject().put("created_by", r.meId());
        }
        c.put("type", type).put("name", name).put("phone", r.str("phone")).put("address", r.str("address"))
                .put("remark", r.str("remark"));
        if (!c.has("id")) r.store.insert("sl_customers", c);
        return new JSONObject().put("id", c.optInt("id"));
    }

    static String statusLabel(String status) {
        switch (status) {
            case "not_started": return "未开始";
            case "paused": return "暂停";
            case "ended": return "已结束";
            default: return "进行中";
        }
    }

    /** {q?}: projects by name, customer or address, newest first. */
    static JSONObject projects(Req r) throws Exception {
        String q = r.str("q");
        JSONArray items = new JSONArray();
        List<JSONObject> all = r.store.table("sl_projects");
        for (int i = all.size() - 1; i >= 0; i--) {
            JSONObject p = all.get(i);
            JSONObject c = r.store.find("sl_customers", p.optInt("customer_id"));
            String customer = c == null ? "" : c.optString("name");
            if (!q.isEmpty() && !(p.optString("name").contains(q) || customer.contains(q)
                    || p.optString("address").contains(q))) continue;
            items.put(new JSONObject(p.toString()).put("title", p.optString("name")).put("customer_name", customer)
                    .put("sub", customer.isEmpty() ? p.optString("address") : customer + " · " + p.optString("address"))
                    .put("status_label", statusLabel(p.optString("status"))));
        }
        return new JSONObject().put("items", items).put("total", items.length());
    }
}
