// Part of the stand-in for the app's backend server (web/api/v2), which can't be had.
package stub.backend;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Labour and expense reports (evvalia 人工及费用申报). Table labor {id, kind (labor|expense), user_id (whom it is for;
 * the declarer when it is for a temp), temp_worker_id (0 unless a temp), creator_id, project_id, project_name,
 * work_date (labour) | expense_date (expense), duration (full|half|ot_half, none for an expense), content, title, amount,
 * remark, filename, file, status (pending|approved|rejected), reason, approver_id, approved_at}. Temps: sl_temps {id,
 * name, phone, job_type, daily_salary, status active|inactive}. Any evvalia account reports, for itself, other
 * accounts or temps; admin and manager see and approve every record (can_approve), the others see what they made or
 * what is for them. A labour record is edited by its creator or an approver until it is approved (can_edit). Nothing
 * dated in a locked payroll month (PayslipActions) is reported, changed or approved.
 */
public final class LaborActions {
    static final List<String> DURATIONS = List.of("full", "half", "ot_half");
    static final List<String> DURATION_LABELS = List.of("全天", "半天", "加班半天");

    private LaborActions() {
    }

    public static void register(Map<String, Action> m) {
        m.put("sl.projects.pick_users", LaborActions::pickUsers);
        m.put("sl.temps.list", LaborActions::temps);
        m.put("sl.labor.list", r -> list(r, ""));
        m.put("sl.labor.get", LaborActions::get);
        m.put("sl.labor.save", LaborActions::laborSave);
        m.put("sl.labor.approve", r -> approve(r, "labor"));
        m.put("sl.expenses.list", r -> list(r, "expense"));
        m.put("sl.expenses.save", LaborActions::expenseSave);
        m.put("sl.expenses.approve", r -> approve(r, "expense"));
    }

    static boolean approver(Req r) {
        String role = WorkbenchActions.roleIn(r.me, "evvalia");
        return "admin".equals(role) || "manager".equals(role);
    }

    static boolean isExpense(JSONObject l) {
        return "expense".equals(l.optString("kind"));
    }

    static String dateOf(JSONObject l) {
        return l.optString(isExpense(l) ? "expense_date" : "work_date");
    }

    static String durationLabel(String d) {
        int i = DURATIONS.indexOf(d);
        return i >= 0 ? DURATION_LABELS.get(i) : "";
    }

    /** Days a duration counts for on a payslip. */
    static double days(String d) {
        return "full".equals(d) ? 1 : DURATIONS.contains(d) ? 0.5 : 0;
    }

    static String money(double v) {
        return String.format("%.2f", v);
    }

    static String statusLabel(String s) {
        switch (s) {
            case "approved": return "已通过";
            case "rejected": return "已驳回";
            default: return "待审";
        }
    }

    static String day(Req r, String key) throws ApiException {
        String v = r.str(key);
        try {
            return LocalDate.parse(v).toString();
        } catch (Exception e) {
            throw ApiException.bad("日期格式应为 YYYY-MM-DD");
        }
    }

    static boolean locked(Store s, String date) {
        for (JSONObject l : s.table("payslip_locks")) {
            if (date.startsWith(l.optString("period") + "-")) return true;
        }
        return false;
    }

    static void notLocked(Store s, String date) throws ApiException {
        if (locked(s, date)) throw ApiException.bad("该月已锁定，不能再改用工和费用");
    }

    static JSONObject activeAccount(Store s, int id) {
        JSONObject u = s.find("users", id);
        return u != null && "evvalia".equals(u.optString("home_system")) && "active".equals(u.optString("status")) ? u : null;
    }

    static JSONObject activeTemp(Store s, int id) {
        JSONObject t = s.find("sl_temps", id);
        return t != null && "active".equals(t.optString("status")) ? t : null;
    }

    static String personName(Store s, JSONObject l) {
        if (l.optInt("temp_worker_id") > 0) {
            JSONObject t = s.find("sl_temps", l.optInt("temp_worker_id"));
            return t == null ? "临时工" : t.optString("name");
        }
        JSONObject u = s.find("users", l.optInt("user_id"));
        return u == null ? "" : u.optString("nickname");
    }

    static boolean visible(Req r, JSONObject l) {
        return approver(r) || l.optInt("creator_id") == r.meId() || l.optInt("user_id") == r.meId();
    }

    static boolean canEdit(Req r, JSONObject l) {
        return !isExpense(l) && !"approved".equals(l.optString("status")) && !locked(r.store, dateOf(l))
                && (approver(r) || l.optInt("creator_id") == r.meId());
    }

    static boolean canApprove(Req r, JSONObject l) {
        return approver(r) && "pending".equals(l.optString("status")) && !locked(r.store, dateOf(l));
    }

    static JSONObject row(Req r, JSONObject l) throws Exception {
        Store s = r.store;
        String who = personName(s, l);
        String st = l.optString("status");
        String sub;
        JSONObject out = new JSONObject().put("id", l.optInt("id")).put("kind", l.optString("kind"))
                .put("project_name", l.optString("project_name")).put("status", st)
                .put("status_label", statusLabel(st)).put("person_name", who);
        if (isExpense(l)) {
            String amount = money(l.optDouble("amount", 0));
            sub = l.optString("project_name") + " · " + l.optString("expense_date") + " · ¥" + amount + " · " + who;
            out.put("title", l.optString("title")).put("amount", amount).put("remark", l.optString("remark"))
                    .put("expense_date", l.optString("expense_date"));
        } else {
            String dl = durationLabel(l.optString("duration"));
            sub = l.optString("project_name") + " · " + l.optString("work_date");
            out.put("title", who + " · " + dl).put("content", l.optString("content"))
                    .put("work_date", l.optString("work_date")).put("duration", l.optString("duration"))
                    .put("duration_label", dl);
        }
        if ("rejected".equals(st) && !l.optString("reason").isEmpty()) sub += " · 驳回：" + l.optString("reason");
        if (!l.optString("file").isEmpty()) out.put("file_url", s.mediaUrl(l.optString("file")));
        return out.put("sub", sub).put("can_approve", canApprove(r, l) ? 1 : 0).put("can_edit", canEdit(r, l) ? 1 : 0);
    }

    /** {status?}: the records the account may see, newest first; kind "" lists labour and expenses together. */
    static JSONObject list(Req r, String kind) throws Exception {
        String status = r.str("status");
        JSONArray items = new JSONArray();
        List<JSONObject> all = r.store.table("labor");
        for (int i = all.size() - 1; i >= 0; i--) {
            JSONObject l = all.get(i);
            if (!kind.isEmpty() && !kind.equals(l.optString("kind"))) continue;
            if (!status.isEmpty() && !status.equals(l.optString("status"))) continue;
            if (visible(r, l)) items.put(row(r, l));
        }
        return new JSONObject().put("items", items).put("total", items.length()).put("can_create", 1);
    }

    static JSONObject record(Req r) throws ApiException {
        JSONObject l = r.store.find("labor", r.params.optInt("id"));
        if (l == null) throw new ApiException(404, "单据不存在");
        return l;
    }

    static JSONObject get(Req r) throws Exception {
        JSONObject l = record(r);
        if (!visible(r, l)) throw new ApiException(403, "无权查看该申报");
        return new JSONObject().put("item", new JSONObject(l.toString()).put("can_edit", canEdit(r, l) ? 1 : 0)
                .put("person_name", personName(r.store, l)));
    }

    static JSONObject project(Req r) throws ApiException {
        int id = r.params.optInt("project_id");
        if (id <= 0) throw ApiException.bad("请选择项目");
        JSONObject p = r.store.find("sl_projects", id);
        if (p == null) throw new ApiException(404, "项目不存在");
        return p;
    }

    static int[] ids(Req r, String many, String one) {
        JSONArray a = r.params.optJSONArray(many);
        if (a == null || a.length() == 0) {
            int id = r.params.optInt(one);
            return id > 0 ? new int[]{id} : new int[0];
        }
        int[] out = new int[a.length()];
        for (int i = 0; i < a.length(); i++) out[i] = a.optInt(i);
        return out;
    }

    /** The attachment, or null when none was sent. */
    static byte[] attachment(Req r) throws ApiException {
        String b64 = r.str("file_base64");
        if (b64.isEmpty()) return null;
        try {
            return Base64.getMimeDecoder().decode(b64);
        } catch (IllegalArgumentException e) {
            throw ApiException.bad("附件数据无效");
        }
    }

    static void attach(Req r, JSONObject l, byte[] bytes) throws Exception {
        if (bytes == null) return;
        String filename = r.str("filename").isEmpty() ? "voucher.jpg" : r.str("filename");
        String ext = filename.contains(".") ? filename.substring(filename.lastIndexOf('.') + 1).toLowerCase() : "";
        if (!ext.matches("[a-z0-9]{1,8}")) ext = "bin";
        String file = "labor-" + l.optInt("id") + "." + ext;
        l.put("filename", filename).put("file", file);
        r.store.media.put(file, bytes);
    }

    static double amount(String v) throws ApiException {
        double d;
        try {
            d = Double.parseDouble(v);
        } catch (NumberFormatException e) {
            throw ApiException.bad("金额须为数字");
        }
        if (!(d > 0)) throw ApiException.bad("金额须大于 0");
        return d;
    }

    static JSONObject expense(Req r, JSONObject project, int userId, int tempId, String date, String title, double amount)
            throws Exception {
        notLocked(r.store, date);
        byte[] file = attachment(r);
        JSONObject l = r.store.insert("labor", new JSONObject().put("kind", "expense").put("user_id", userId)
                .put("temp_worker_id", tempId).put("creator_id", r.meId()).put("project_id", project.optInt("id"))
                .put("project_name", project.optString("name")).put("expense_date", date).put("duration", "none")
                .put("title", title).put("amount", amount).put("remark", r.str("remark")).put("status", "pending"));
        attach(r, l, file);
        return new JSONObject().put("id", l.optInt("id"));
    }

    /** A labour record for self, accounts (worker_ids) or temps (for_temp, temp_worker_ids), or with skip_labor an expense of one's own. */
    static JSONObject laborSave(Req r) throws Exception {
        Store s = r.store;
        int editId = r.params.optInt("id");
        JSONObject old = null;
        if (editId > 0) {
            old = record(r);
            if (isExpense(old)) throw ApiException.bad("费用单不能在此修改");
            if (!approver(r) && old.optInt("creator_id") != r.meId()) throw new ApiException(403, "无权修改该申报");
            if ("approved".equals(old.optString("status"))) throw ApiException.bad("已通过的申报不能修改");
            notLocked(s, old.optString("work_date"));
        }
        JSONObject project = project(r);
        if (editId <= 0 && r.params.optInt("skip_labor") == 1) {
            if (r.str("title").isEmpty() || r.str("amount").isEmpty()) throw ApiException.bad("请填写费用内容和金额");
            String date = day(r, "expense_date");
            return expense(r, project, r.meId(), 0, date, r.str("title"), amount(r.str("amount")));
        }
        String date = day(r, "work_date");
        notLocked(s, date);
        String duration = r.str("duration");
        if (!DURATIONS.contains(duration)) throw ApiException.bad("请选择时长");
        // {user_id, temp_worker_id} of each person the labour is for
        List<int[]> people = new ArrayList<>();
        if (r.params.optInt("for_temp") == 1) {
            for (int id : ids(r, "temp_worker_ids", "temp_worker_id")) {
                if (activeTemp(s, id) == null) throw ApiException.bad("临时工不存在或已停用");
                people.add(new int[]{r.meId(), id});
            }
            if (people.isEmpty()) throw ApiException.bad("请选择临时工");
        } else {
            for (int id : ids(r, "worker_ids", "worker_id")) {
                if (activeAccount(s, id) == null) throw ApiException.bad("正式工不存在或已停用");
                people.add(new int[]{id, 0});
            }
            if (people.isEmpty()) people.add(new int[]{r.meId(), 0});
        }
        if (old != null && people.size() > 1) throw ApiException.bad("修改时只能选一人");
        byte[] file = attachment(r);
        JSONArray saved = new JSONArray();
        for (int[] p : people) {
            JSONObject l = old != null ? old : new JSONObject().put("kind", "labor").put("creator_id", r.meId());
            l.put("user_id", p[0]).put("temp_worker_id", p[1]).put("project_id", project.optInt("id"))
                    .put("project_name", project.optString("name")).put("work_date", date).put("duration", duration)
                    .put("content", r.str("content")).put("status", "pending").put("reason", "");
            if (old == null) s.insert("labor", l);
            attach(r, l, file);
            saved.put(l.optInt("id"));
        }
        return new JSONObject().put("id", saved.optInt(0)).put("ids", saved);
    }

    /** An expense for an account (worker_id) or a temp (for_temp, temp_worker_id). */
    static JSONObject expenseSave(Req r) throws Exception {
        JSONObject project = project(r);
        String title = r.str("title");
        if (title.isEmpty()) throw ApiException.bad("请填写费用内容");
        if (r.str("amount").isEmpty()) throw ApiException.bad("请填写金额");
        double amount = amount(r.str("amount"));
        String date = day(r, "expense_date");
        int userId;
        int tempId = 0;
        if (r.params.optInt("for_temp") == 1) {
            tempId = r.params.optInt("temp_worker_id");
            if (tempId <= 0) throw ApiException.bad("请选择临时工");
            if (activeTemp(r.store, tempId) == null) throw ApiException.bad("临时工不存在或已停用");
            userId = r.meId();
        } else {
            userId = r.params.optInt("worker_id", r.params.optInt("user_id"));
            if (userId <= 0) throw ApiException.bad("请选择人员");
            if (activeAccount(r.store, userId) == null) throw ApiException.bad("正式工不存在或已停用");
        }
        return expense(r, project, userId, tempId, date, title, amount);
    }

    /** {id, approve 1|0 (or decision approve|reject), reason?}. */
    static JSONObject approve(Req r, String kind) throws Exception {
        if (!approver(r)) throw new ApiException(403, "无权审批");
        JSONObject l = record(r);
        if (!kind.equals(l.optString("kind"))) throw ApiException.bad(isExpense(l) ? "该单据是费用，不是用工" : "该单据是用工，不是费用");
        if (!"pending".equals(l.optString("status"))) throw ApiException.bad("该申报已审批");
        notLocked(r.store, dateOf(l));
        boolean ok = r.params.has("approve") ? r.params.optInt("approve") == 1 : "approve".equals(r.str("decision"));
        l.put("status", ok ? "approved" : "rejected").put("reason", ok ? "" : r.str("reason"))
                .put("approver_id", r.meId()).put("approved_at", Store.now());
        return new JSONObject().put("id", l.optInt("id")).put("status", l.optString("status"));
    }

    /** The accounts a report can be for: the active evvalia accounts. */
    static JSONObject pickUsers(Req r) throws Exception {
        JSONArray items = new JSONArray();
        for (JSONObject u : r.store.table("users")) {
            if (activeAccount(r.store, u.optInt("id")) == null) continue;
            items.put(new JSONObject().put("id", u.optInt("id")).put("title", u.optString("nickname"))
                    .put("nickname", u.optString("nickname")).put("role_label", Store.roleLabel(u.optString("role"))));
        }
        return new JSONObject().put("items", items);
    }

    /** {active_only?, status?}: the temps, only the active ones when asked. */
    static JSONObject temps(Req r) throws Exception {
        boolean active = r.params.optInt("active_only") == 1 || "active".equals(r.str("status"));
        JSONArray items = new JSONArray();
        for (JSONObject t : r.store.table("sl_temps")) {
            boolean on = "active".equals(t.optString("status"));
            if (active && !on) continue;
            items.put(new JSONObject(t.toString()).put("title", t.optString("name"))
                    .put("sub", t.optString("job_type") + " · " + t.optString("phone"))
                    .put("status_label", on ? "在用" : "停用"));
        }
        return new JSONObject().put("items", items);
    }
}
