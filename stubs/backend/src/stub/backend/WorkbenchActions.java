// Part of the stand-in for the app's backend server (web/api/v2), which can't be had.
package stub.backend;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** workbench.home and sl.manage.hub, built from the account's role in the asked system and the store. */
public final class WorkbenchActions {
    private WorkbenchActions() {
    }

    public static void register(Map<String, Action> m) {
        m.put("workbench.home", WorkbenchActions::home);
        m.put("sl.manage.hub", WorkbenchActions::manageHub);
    }

    /** The account's role in a system: its own in its home system; elsewhere the same role if that system has it, else salesperson. */
    static String roleIn(JSONObject a, String system) {
        String role = a.optString("role");
        if (system.equals(a.optString("home_system"))) return role;
        return ("evvalia".equals(system) ? AuthActions.EVVALIA_ROLES : AuthActions.GONGDAN_ROLES).contains(role)
                ? role : "salesperson";
    }

    static String title(String key) {
        switch (key) {
            case "orders": return "所有订单";
            case "pool": return "订单池";
            case "order_create": return "报单";
            case "customers": case "sl_customers": return "客户";
            case "customers_map": return "客户地图";
            case "users": return "工单人员";
            case "users_pending": return "人员审核";
            case "contacts": return "通讯录";
            case "manage": return "工单管理";
            case "stats": return "统计";
            case "tracks": return "行程轨迹";
            case "map_library": return "地图库";
            case "lines_map": return "线路地图";
            case "port_lines_map": return "分光箱地图";
            case "resources": return "资源";
            case "sl_projects": return "项目";
            case "sl_labor": return "人工及费用申报";
            case "sl_labor_create": return "新建申报";
            case "sl_expense_create": return "新建报销";
            case "sl_accounts": return "账务";
            case "sl_payslips": return "工资条";
            case "sl_hr": return "人事档案";
            case "sl_cms": return "内容";
            case "sl_manage": return "速联管理";
            case "manage_logs": return "系统日志";
            default: return key;
        }
    }

    static JSONArray entries(List<String> keys) throws Exception {
        JSONArray out = new JSONArray();
        for (String k : keys) out.put(new JSONObject().put("key", k).put("title", title(k)));
        return out;
    }

    static JSONArray menus(String role, String system) throws Exception {
        if ("evvalia".equals(system)) {
            switch (role) {
                case "admin": return entries(List.of("sl_customers", "sl_projects", "sl_labor", "sl_labor_create",
                        "sl_expense_create", "sl_accounts", "sl_payslips", "sl_hr", "sl_cms", "contacts", "sl_manage", "stats"));
                case "manager": return entries(List.of("sl_customers", "sl_projects", "sl_labor", "sl_labor_create",
                        "sl_expense_create", "sl_accounts", "sl_payslips", "sl_hr", "contacts"));
                default: return entries(List.of("sl_customers", "sl_projects", "sl_labor", "sl_labor_create",
                        "sl_payslips", "contacts"));
            }
        }
        switch (role) {
            case "admin": return entries(List.of("orders", "pool", "order_create", "customers", "users", "contacts",
                    "manage", "stats", "tracks", "map_library", "lines_map", "port_lines_map", "resources"));
            case "manager": return entries(List.of("orders", "pool", "order_create", "customers", "contacts", "stats",
                    "tracks", "map_library"));
            case "dispatcher": return entries(List.of("orders", "pool", "customers", "contacts", "tracks", "map_library"));
            case "tech_lead": return entries(List.of("orders", "pool", "contacts", "tracks", "lines_map",
                    "port_lines_map", "map_library"));
            case "technician": {
                JSONArray a = entries(List.of("pool", "orders", "contacts", "tracks", "port_lines_map", "map_library"));
                a.getJSONObject(1).put("title", "我的订单");
                return a;
            }
            default: return entries(List.of("order_create", "orders", "customers", "customers_map", "contacts"));
        }
    }

    static JSONArray meMenus(String role, String system) throws Exception {
        if ("evvalia".equals(system)) {
            if ("admin".equals(role)) return entries(List.of("sl_manage", "sl_hr", "sl_payslips"));
            if ("manager".equals(role)) return entries(List.of("sl_hr", "sl_payslips"));
            return entries(List.of("sl_payslips"));
        }
        switch (role) {
            case "admin": return entries(List.of("manage", "users_pending", "contacts"));
            case "technician": case "tech_lead": return entries(List.of("tracks", "contacts"));
            default: return entries(List.of("contacts"));
        }
    }

    /** The two middle tab slots, with short titles. */
    static JSONArray bottomTabs(String role, String system) throws Exception {
        List<String> keys;
        if ("evvalia".equals(system)) {
            keys = "salesperson".equals(role) ? List.of("sl_customers", "sl_labor") : List.of("sl_customers", "sl_hr");
        } else if ("technician".equals(role) || "tech_lead".equals(role) || "dispatcher".equals(role)) {
            keys = List.of("pool", "orders");
        } else {
            keys = List.of("orders", "customers");
        }
        JSONArray tabs = new JSONArray();
        for (String k : keys) {
            String t = "orders".equals(k) ? "订单" : "sl_hr".equals(k) ? "人事" : "sl_labor".equals(k) ? "申报" : title(k);
            tabs.put(new JSONObject().put("key", k).put("title", t));
        }
        return tabs;
    }

    static JSONObject metric(String key, int value, String label) throws Exception {
        return new JSONObject().put("key", key).put("value", value).put("label", label);
    }

    static JSONObject todo(String group, String title, String sub, String time, String module, String kind) throws Exception {
        return new JSONObject().put("group", group).put("title", title).put("sub", sub).put("time", time)
                .put("module", module).put("kind", kind);
    }

    static int pendingUsers(Store s, String system) {
        int n = 0;
        for (JSONObject u : s.table("users")) {
            if ("pending".equals(u.optString("status")) && system.equals(u.optString("home_system"))) n++;
        }
        return n;
    }

    static JSONObject home(Req r) throws Exception {
        Store s = r.store;
        String system = "evvalia".equals(r.str("system")) ? "evvalia" : "gongdan";
        String role = roleIn(r.me, system);
        int me = r.meId();
        JSONArray metrics = new JSONArray();
        JSONArray todos = new JSONArray();
        if ("admin".equals(role)) {
            for (JSONObject u : s.table("users")) {
                if ("pending".equals(u.optString("status")) && system.equals(u.optString("home_system"))) {
                    todos.put(todo("人员审核", u.optString("nickname") + " 申请注册",
                            Store.roleLabel(u.optString("role")) + " · " + u.optString("phone"),
                            u.optString("created_at"), "users_pending", "人员"));
                }
            }
        }
        if ("evvalia".equals(system)) {
            boolean approver = "admin".equals(role) || "manager".equals(role);
            int pending = 0;
            int mine = 0;
            for (JSONObject l : s.table("labor")) {
                boolean expense = "expense".equals(l.optString("kind"));
                String kind = expense ? "费用" : "人工";
                if (l.optInt("user_id") == me) mine++;
                if ("pending".equals(l.optString("status"))) {
                    pending++;
                    if (approver) {
                        JSONObject who = s.find("users", l.optInt("user_id"));
                        todos.put(todo("待审批", kind + "申报 · " + (who == null ? "" : who.optString("nickname")),
                                l.optString("project_name"), l.optString("created_at"),
                                expense ? "sl_expenses" : "sl_labor", kind));
                    }
                } else if ("rejected".equals(l.optString("status")) && l.optInt("user_id") == me) {
                    todos.put(todo("被驳回", kind + "申报", l.optString("project_name"), l.optString("created_at"),
                            "sl_labor", kind));
                }
            }
            if (approver) metrics.put(metric("approve", pending, "待审批"));
            metrics.put(metric("my_labor", mine, "我的申报"));
            if ("admin".equals(role)) metrics.put(metric("user_pending", pendingUsers(s, system), "人员审核"));
            else metrics.put(metric("todo", todos.length(), "待办"));
        } else {
            int pool = 0, doing = 0, done = 0, mineClaimed = 0, mineDoing = 0, mine = 0, mineDoingAll = 0, mineDone = 0;
            boolean tech = "technician".equals(role);
            boolean creator = "store".equals(role) || "clerk".equals(role) || "salesperson".equals(role);
            for (JSONObject o : s.table("orders")) {
                String st = o.optString("status");
                boolean mineTech = o.optInt("tech_id") == me;
                boolean mineMade = o.optInt("creator_id") == me;
                if (OrderActions.inPool(o)) {
                    pool++;
                    if (!creator) todos.put(orderTodo(o, tech ? "待领取" : "待派单", "pool"));
                }
                if (OrderActions.isWorking(st)) doing++;
                if ("done".equals(st)) done++;
                if (mineTech && OrderActions.isClaimed(st)) mineClaimed++;
                if (mineTech && OrderActions.isWorking(st)) mineDoing++;
                if (mineMade) {
                    mine++;
                    if (OrderActions.isWorking(st)) mineDoingAll++;
                    if ("done".equals(st)) mineDone++;
                }
                if (tech && mineTech && (OrderActions.isClaimed(st) || OrderActions.isWorking(st))) {
                    todos.put(orderTodo(o, "我的工单", "orders"));
                }
                if (creator && mineMade && !"done".equals(st) && !"cancelled".equals(st)) {
                    todos.put(orderTodo(o, "我的报单", "orders"));
                }
            }
            if (tech) {
                metrics.put(metric("pool", pool, "待领取"));
                metrics.put(metric("mine_claimed", mineClaimed, "已领取"));
                metrics.put(metric("mine_doing", mineDoing, "施工中"));
            } else if (creator) {
                metrics.put(metric("mine", mine, "我的报单"));
                metrics.put(metric("doing", mineDoingAll, "施工中"));
                metrics.put(metric("accept", mineDone, "已完工"));
            } else {
                metrics.put(metric("pool", pool, "待派单"));
                metrics.put(metric("doing", doing, "施工中"));
                if ("admin".equals(role)) metrics.put(metric("user_pending", pendingUsers(s, system), "人员审核"));
                else metrics.put(metric("accept", done, "已完工"));
            }
        }
        return new JSONObject()
                .put("title", "evvalia".equals(system) ? "速联工作台" : "工单工作台")
                .put("metrics", metrics)
                .put("todos", todos)
                .put("menus", menus(role, system))
                .put("bottom_tabs", bottomTabs(role, system))
                .put("me_menus", meMenus(role, system));
    }

    static JSONObject orderTodo(JSONObject o, String group, String module) throws Exception {
        String kind = OrderActions.kindLabel(o.optString("order_kind"));
        String title = o.optString("title");
        return todo(group, (title.isEmpty() ? kind : title) + " · " + o.optString("customer_name"),
                o.optString("address"), o.optString("created_at"), module, kind);
    }

    static JSONObject manageHub(Req r) throws Exception {
        Store s = r.store;
        String role = roleIn(r.me, "evvalia");
        if (!"admin".equals(role) && !"manager".equals(role)) throw new ApiException(403, "无权访问速联管理");
        int staff = 0;
        for (JSONObject u : s.table("users")) {
            if ("evvalia".equals(u.optString("home_system")) && "active".equals(u.optString("status"))) staff++;
        }
        JSONArray entries = new JSONArray();
        entries.put(new JSONObject().put("key", "sl_hr").put("title", "人事档案").put("sub", "在册 " + staff + " 人"));
        entries.put(new JSONObject().put("key", "sl_accounts").put("title", "账务").put("sub", "收支与单据"));
        if ("admin".equals(role)) {
            int pending = pendingUsers(s, "evvalia");
            entries.put(new JSONObject().put("key", "manage_sl_users").put("title", "速联按人开通")
                    .put("sub", pending > 0 ? "待审核 " + pending + " 人" : "账号开通与审核"));
            entries.put(new JSONObject().put("key", "manage_sl_permissions").put("title", "速联权限").put("sub", "按岗位设置功能权限"));
            entries.put(new JSONObject().put("key", "manage_areas").put("title", "区域").put("sub", s.areas.length() + " 个省级区域"));
            entries.put(new JSONObject().put("key", "manage_logs").put("title", "系统日志").put("sub", ""));
        }
        return new JSONObject().put("entries", entries);
    }
}
