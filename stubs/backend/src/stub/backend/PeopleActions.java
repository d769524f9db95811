// Part of the stand-in for the app's backend server (web/api/v2), which can't be had.
package stub.backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * People: contacts.list (the address book, and with for_manage the account tree), users.* (account
 * administration by an admin, over the accounts of the admin's home system) on table users, and
 * sl.employees.* (Evvalia HR files) on table employees {id, name, user_id (linked account, 0 when none),
 * daily_salary, month_salary, si_enabled 0/1, si_amount, si_max_days (0 = company default), status
 * active|left|disabled}. Accounts are stored active|pending|rejected|disabled; the app says approved for
 * active. A linked account's daily wage is its employee file's.
 */
public final class PeopleActions {
    /** The company's default for how many days social insurance is paid. */
    static final int SI_DEFAULT_DAYS = 10;

    private PeopleActions() {
    }

    public static void register(Map<String, Action> m) {
        m.put("contacts.list", PeopleActions::contacts);
        m.put("users.list", r -> users(r, ""));
        m.put("users.pending", r -> users(r, "pending"));
        m.put("users.disabled", r -> users(r, "disabled"));
        m.put("users.get", r -> new JSONObject().put("user", userRow(r.store, account(r))));
        m.put("users.save", PeopleActions::userSave);
        m.put("users.approve", PeopleActions::approve);
        m.put("users.set_status", PeopleActions::setStatus);
        m.put("users.set_daily", PeopleActions::userDaily);
        m.put("users.password_reset", PeopleActions::passwordReset);
        m.put("sl.employees.list", PeopleActions::employees);
        m.put("sl.employees.get", r -> new JSONObject().put("item", employeeRow(r, employee(r, false))));
        m.put("sl.employees.save", PeopleActions::employeeSave);
        m.put("sl.employees.set_daily", PeopleActions::employeeDaily);
    }

    static String system(JSONObject a) {
        return a.optString("home_system", "gongdan");
    }

    static String statusLabel(String status) {
        switch (status) {
            case "active": return "正常";
            case "pending": return "待审核";
            case "rejected": return "已拒绝";
            case "disabled": return "已停用";
            default: return "";
        }
    }

    static String deptLabel(String dept) {
        switch (dept) {
            case "field": return "现场";
            case "office": return "内勤";
            case "lead": return "负责人";
            default: return "";
        }
    }

    /** Whole amounts as integers, so the app shows ¥200 rather than ¥200.0. */
    static Object num(double v) {
        return v == Math.rint(v) ? (Object) (long) v : (Object) v;
    }

    static String name(JSONObject u) {
        return u.optString("nickname").isEmpty() ? u.optString("username") : u.optString("nickname");
    }

    static boolean matches(JSONObject u, String q) {
        return q.isEmpty() || u.optString("nickname").contains(q) || u.optString("username").contains(q)
                || u.optString("phone").contains(q) || u.optString("store_name").contains(q);
    }

    static void admin(Req r) throws ApiException {
        if (!"admin".equals(r.me.optString("role"))) throw new ApiException(403, "仅管理员可管理账号");
    }

    /** The account named by param id, for an admin. */
    static JSONObject account(Req r) throws ApiException {
        admin(r);
        JSONObject u = r.store.find("users", r.params.optInt("id"));
        if (u == null) throw new ApiException(404, "账号不存在");
        return u;
    }

    static JSONObject linkedEmployee(Store s, int userId) {
        for (JSONObject e : s.table("employees")) {
            if (userId > 0 && e.optInt("user_id") == userId) return e;
        }
        return null;
    }

    static double dailyOf(Store s, JSONObject u) {
        JSONObject e = linkedEmployee(s, u.optInt("id"));
        return e != null ? e.optDouble("daily_salary", 0) : u.optDouble("daily_salary", 0);
    }

    /** A contact: what the address book and the chat pickers read. */
    static JSONObject person(JSONObject u) throws Exception {
        String role = u.optString("role");
        return new JSONObject().put("id", u.optInt("id")).put("name", name(u)).put("title", name(u))
                .put("nickname", u.optString("nickname")).put("username", u.optString("username"))
                .put("phone", u.optString("phone")).put("role", role).put("role_label", Store.roleLabel(role))
                .put("store_label", u.optString("store_name"));
    }

    /** An account as the user lists and the account detail read it. */
    static JSONObject userRow(Store s, JSONObject u) throws Exception {
        String st = u.optString("status");
        String dept = u.optString("evvalia_dept");
        return person(u).put("status", st).put("status_label", statusLabel(st))
                .put("home_system", system(u)).put("store_name", u.optString("store_name"))
                .put("evvalia_dept", dept).put("evvalia_dept_label", deptLabel(dept))
                .put("daily_salary", num(dailyOf(s, u))).put("created_at", u.optString("created_at"));
    }

    static JSONObject group(String title, JSONObject lead, List<JSONObject> reports) throws Exception {
        JSONArray arr = new JSONArray();
        for (JSONObject u : reports) arr.put(person(u));
        JSONObject g = new JSONObject().put("title", title).put("reports", arr);
        if (lead != null) g.put("lead", person(lead)).put("expandable", !reports.isEmpty());
        return g;
    }

    /** Gongdan: 管理层, 调度, 装维 (主管 / 人员), 门店 (each store's manager leading its staff; 业务员 without a store). */
    static JSONArray gongdanSections(List<JSONObject> people) throws Exception {
        List<JSONObject> heads = new ArrayList<>(), dispatch = new ArrayList<>(), leads = new ArrayList<>(),
                techs = new ArrayList<>(), loose = new ArrayList<>();
        Map<String, List<JSONObject>> stores = new LinkedHashMap<>();
        for (JSONObject u : people) {
            String role = u.optString("role");
            String store = u.optString("store_name");
            if ("admin".equals(role) || "manager".equals(role)) heads.add(u);
            else if ("dispatcher".equals(role)) dispatch.add(u);
            else if ("tech_lead".equals(role)) leads.add(u);
            else if ("technician".equals(role)) techs.add(u);
            else if (!store.isEmpty()) stores.computeIfAbsent(store, k -> new ArrayList<>()).add(u);
            else loose.add(u);
        }
        JSONArray sections = new JSONArray();
        section(sections, "管理层", heads.size(), group("", null, heads));
        section(sections, "调度", dispatch.size(), group("", null, dispatch));
        section(sections, "装维", leads.size() + techs.size(), group("装维主管", null, leads), group("装维人员", null, techs));
        List<JSONObject> storeGroups = new ArrayList<>();
        int inStores = loose.size();
        for (Map.Entry<String, List<JSONObject>> e : stores.entrySet()) {
            JSONObject lead = null;
            List<JSONObject> staff = new ArrayList<>();
            for (JSONObject u : e.getValue()) {
                if (lead == null && "store".equals(u.optString("role"))) lead = u;
                else staff.add(u);
            }
            storeGroups.add(group(e.getKey(), lead, staff));
            inStores += e.getValue().size();
        }
        storeGroups.add(group("业务员", null, loose));
        section(sections, "门店", inStores, storeGroups.toArray(new JSONObject[0]));
        return sections;
    }

    /** Evvalia: 管理层 and 业务. */
    static JSONArray evvaliaSections(List<JSONObject> people) throws Exception {
        List<JSONObject> heads = new ArrayList<>(), staff = new ArrayList<>();
        for (JSONObject u : people) {
            String role = u.optString("role");
            ("admin".equals(role) || "manager".equals(role) ? heads : staff).add(u);
        }
        JSONArray sections = new JSONArray();
        section(sections, "管理层", heads.size(), group("", null, heads));
        section(sections, "业务", staff.size(), group("", null, staff));
        return sections;
    }

    /** Adds the section when it has people; groups with nobody are left out. */
    static void section(JSONArray sections, String title, int count, JSONObject... groups) throws Exception {
        if (count == 0) return;
        JSONArray gs = new JSONArray();
        for (JSONObject g : groups) {
            if (g.has("lead") || g.getJSONArray("reports").length() > 0) gs.put(g);
        }
        sections.put(new JSONObject().put("title", title).put("count", count).put("groups", gs));
    }

    /**
     * The active accounts of the caller's home system matching q, as sections and as a flat items
     * list. The address book leaves the caller out; for_manage (admin only) is the account tree.
     */
    static JSONObject contacts(Req r) throws Exception {
        boolean manage = r.params.optInt("for_manage") == 1;
        if (manage) admin(r);
        String system = system(r.me);
        String q = r.str("q");
        List<JSONObject> people = new ArrayList<>();
        JSONArray items = new JSONArray();
        for (JSONObject u : r.store.table("users")) {
            if (!"active".equals(u.optString("status")) || !system.equals(system(u))) continue;
            if ((!manage && u.optInt("id") == r.meId()) || !matches(u, q)) continue;
            people.add(u);
            items.put(person(u));
        }
        JSONArray sections = "evvalia".equals(system) ? evvaliaSections(people) : gongdanSections(people);
        return new JSONObject().put("sections", sections).put("items", items).put("total", items.length());
    }

    /** users.list (any status, or the status param), users.pending and users.disabled: accounts of the admin's system. */
    static JSONObject users(Req r, String status) throws Exception {
        admin(r);
        if (status.isEmpty()) status = r.str("status");
        String q = r.str("q");
        JSONArray items = new JSONArray();
        for (JSONObject u : r.store.table("users")) {
            if (!system(r.me).equals(system(u)) || !matches(u, q)) continue;
            if (!status.isEmpty() && !status.equals(u.optString("status"))) continue;
            items.put(userRow(r.store, u));
        }
        return new JSONObject().put("items", items).put("total", items.length());
    }

    /** approved (the app's word) or active -> active; disabled stays. */
    static String storedStatus(String status) throws ApiException {
        if ("approved".equals(status) || "active".equals(status)) return "active";
        if ("disabled".equals(status)) return "disabled";
        throw ApiException.bad("状态无效");
    }

    /** A disabled account or a new password ends the account's sessions. */
    static void endSessions(Store s, int userId) {
        s.sessions.values().removeIf(id -> id == userId);
    }

    static JSONObject userSave(Req r) throws Exception {
        JSONObject u = account(r);
        String nickname = r.str("nickname");
        String phone = r.str("phone");
        if (nickname.isEmpty()) throw ApiException.bad("请填写姓名");
        if (!phone.isEmpty() && !AuthActions.isPhone(phone)) throw ApiException.bad("手机号格式不正确");
        JSONObject other = phone.isEmpty() ? null : r.store.findBy("users", "phone", phone);
        if (other != null && other != u) throw ApiException.bad("手机号已被其他账号使用");
        String status = storedStatus(r.str("status").isEmpty() ? u.optString("status") : r.str("status"));
        if ("disabled".equals(status) && u == r.me) throw ApiException.bad("不能停用自己的账号");
        String role = r.str("role");
        if (!role.isEmpty() && !("evvalia".equals(system(u)) ? AuthActions.EVVALIA_ROLES : AuthActions.GONGDAN_ROLES)
                .contains(role)) {
            throw ApiException.bad("岗位无效");
        }
        String dept = r.str("evvalia_dept");
        if (!dept.isEmpty() && deptLabel(dept).isEmpty()) throw ApiException.bad("部门无效");
        u.put("nickname", nickname).put("phone", phone).put("status", status);
        if (!role.isEmpty()) u.put("role", role);
        if (!dept.isEmpty()) u.put("evvalia_dept", dept);
        if (r.params.has("access_evvalia")) u.put("access_evvalia", r.params.optInt("access_evvalia"));
        if ("disabled".equals(status)) endSessions(r.store, u.optInt("id"));
        return new JSONObject().put("id", u.optInt("id"));
    }

    static JSONObject approve(Req r) throws Exception {
        JSONObject u = account(r);
        if (!"pending".equals(u.optString("status"))) throw ApiException.bad("该账号不是待审核状态");
        String decision = r.str("decision");
        if (!"approve".equals(decision) && !"reject".equals(decision)) throw ApiException.bad("审核结果无效");
        u.put("status", "approve".equals(decision) ? "active" : "rejected");
        r.store.log("users.approve " + u.optString("username") + " -> " + u.optString("status"));
        return new JSONObject().put("status", u.optString("status"));
    }

    static JSONObject setStatus(Req r) throws Exception {
        JSONObject u = account(r);
        String status = storedStatus(r.str("status"));
        if ("pending".equals(u.optString("status"))) throw ApiException.bad("待审核账号请先审核");
        if ("rejected".equals(u.optString("status"))) throw ApiException.bad("已拒绝的账号不能停用或启用");
        if ("disabled".equals(status) && u == r.me) throw ApiException.bad("不能停用自己的账号");
        u.put("status", status);
        if ("disabled".equals(status)) endSessions(r.store, u.optInt("id"));
        return new JSONObject().put("status", status);
    }

    /** A non-negative amount param; missing or empty is 0. */
    static double amount(Req r, String key) throws ApiException {
        String v = r.str(key);
        double d;
        try {
            d = v.isEmpty() ? 0 : Double.parseDouble(v);
        } catch (NumberFormatException e) {
            throw ApiException.bad("请填写数字");
        }
        if (d < 0 || Double.isNaN(d)) throw ApiException.bad("金额不能为负");
        return d;
    }

    static JSONObject userDaily(Req r) throws Exception {
        JSONObject u = account(r);
        double daily = amount(r, "daily_salary");
        JSONObject e = linkedEmployee(r.store, u.optInt("id"));
        (e != null ? e : u).put("daily_salary", num(daily));
        return new JSONObject().put("daily_salary", num(daily));
    }

    static JSONObject passwordReset(Req r) throws Exception {
        JSONObject u = account(r);
        String pw = r.params.optString("password");
        if (pw.length() < 6) throw ApiException.bad("新密码至少 6 个字符");
        u.put("password", pw);
        endSessions(r.store, u.optInt("id"));
        return new JSONObject();
    }

    static String evvaliaRole(Req r) {
        return WorkbenchActions.roleIn(r.me, "evvalia");
    }

    /** The file named by param id; HR files are for Evvalia admins and managers (edit: admin only). */
    static JSONObject employee(Req r, boolean edit) throws ApiException {
        String role = evvaliaRole(r);
        if (edit ? !"admin".equals(role) : !"admin".equals(role) && !"manager".equals(role)) {
            throw new ApiException(403, edit ? "无权编辑档案" : "无权查看人事档案");
        }
        JSONObject e = r.store.find("employees", r.params.optInt("id"));
        if (e == null) throw new ApiException(404, "员工不存在");
        return e;
    }

    static String employeeStatusLabel(String status) {
        switch (status) {
            case "active": return "在职";
            case "left": return "离职";
            case "disabled": return "停用";
            default: return "";
        }
    }

    static JSONObject employeeRow(Req r, JSONObject e) throws Exception {
        String role = evvaliaRole(r);
        boolean admin = "admin".equals(role);
        JSONObject u = r.store.find("users", e.optInt("user_id"));
        boolean si = e.optInt("si_enabled") == 1;
        int days = e.optInt("si_max_days");
        String st = e.optString("status", "active");
        return new JSONObject(e.toString()).put("title", e.optString("name"))
                .put("username", u == null ? "" : u.optString("username"))
                .put("si_max_days_effective", days > 0 ? days : SI_DEFAULT_DAYS)
                .put("status", st).put("status_label", employeeStatusLabel(st))
                .put("sub", "日薪 ¥" + num(e.optDouble("daily_salary", 0)) + " · " + (si ? "已缴社保" : "未缴社保"))
                .put("can_edit", admin ? 1 : 0).put("can_edit_si", admin ? 1 : 0)
                .put("can_edit_daily", admin || "manager".equals(role) ? 1 : 0);
    }

    static JSONObject employees(Req r) throws Exception {
        String role = evvaliaRole(r);
        if (!"admin".equals(role) && !"manager".equals(role)) throw new ApiException(403, "无权查看人事档案");
        String q = r.str("q");
        JSONArray items = new JSONArray();
        for (JSONObject e : r.store.table("employees")) {
            if (!q.isEmpty() && !e.optString("name").contains(q)) continue;
            items.put(employeeRow(r, e));
        }
        return new JSONObject().put("items", items).put("total", items.length());
    }

    /** Creates (id 0) or updates a file; a user_id param (0 unlinks) must name an account. */
    static JSONObject employeeSave(Req r) throws Exception {
        boolean create = r.params.optInt("id") <= 0;
        if (create && !"admin".equals(evvaliaRole(r))) throw new ApiException(403, "无权编辑档案");
        JSONObject e = create ? new JSONObject().put("user_id", 0) : employee(r, true);
        String name = r.str("name");
        if (name.isEmpty()) throw ApiException.bad("请填写姓名");
        String status = r.str("status").isEmpty() ? "active" : r.str("status");
        if (employeeStatusLabel(status).isEmpty()) throw ApiException.bad("状态无效");
        double daily = amount(r, "daily_salary"), month = amount(r, "month_salary");
        double siAmount = amount(r, "si_amount"), siDays = amount(r, "si_max_days");
        if (r.params.has("user_id")) {
            int userId = r.params.optInt("user_id");
            if (userId > 0 && r.store.find("users", userId) == null) throw new ApiException(404, "关联账号不存在");
            e.put("user_id", Math.max(userId, 0));
        }
        e.put("name", name).put("daily_salary", num(daily)).put("month_salary", num(month))
                .put("si_enabled", r.params.optInt("si_enabled") == 1 ? 1 : 0).put("si_amount", num(siAmount))
                .put("si_max_days", (int) siDays).put("status", status);
        if (create) r.store.insert("employees", e);
        return new JSONObject().put("id", e.optInt("id"));
    }

    static JSONObject employeeDaily(Req r) throws Exception {
        JSONObject e = employee(r, false);
        double daily = amount(r, "daily_salary");
        e.put("daily_salary", num(daily));
        return new JSONObject().put("daily_salary", num(daily));
    }
}
