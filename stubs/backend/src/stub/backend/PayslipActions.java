// Part of the stand-in for the app's backend server (web/api/v2), which can't be had.
package stub.backend;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Payslips (evvalia 工资条). Tables: payslips {id, period (YYYY-MM), user_id, temp_worker_id, name, days, wage,
 * expense_total, total, labor_ids, expense_ids, status (draft|paid), pay_file, paid_at, paid_by}, payslip_locks
 * {period, user_id}. Generating sums a month's approved labour (days × the person's daily wage: the employee file's,
 * or the temp's) and approved expenses per person; a paid payslip stays as it is. Admin and manager generate, lock
 * and list everyone's (can_all); only admin pays (can_pay), with a voucher image; the others list their own.
 */
public final class PayslipActions {
    private PayslipActions() {
    }

    public static void register(Map<String, Action> m) {
        m.put("sl.payslips.list", PayslipActions::list);
        m.put("sl.payslips.generate", PayslipActions::generate);
        m.put("sl.payslips.lock_period", PayslipActions::lock);
        m.put("sl.payslips.pay", PayslipActions::pay);
    }

    static String role(Req r) {
        return WorkbenchActions.roleIn(r.me, "evvalia");
    }

    static boolean canAll(Req r) {
        return "admin".equals(role(r)) || "manager".equals(role(r));
    }

    static String period(Req r) throws ApiException {
        String p = r.str("period");
        if (p.isEmpty()) throw ApiException.bad("请填写月份");
        if (!p.matches("\\d{4}-(0[1-9]|1[0-2])")) throw ApiException.bad("月份格式应为 YYYY-MM");
        return p;
    }

    static boolean isLocked(Store s, String period) {
        return s.findBy("payslip_locks", "period", period) != null;
    }

    static JSONArray lines(Store s, JSONArray ids) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject l = s.find("labor", ids.optInt(i));
            if (l == null) continue;
            JSONObject line = new JSONObject().put("project_name", l.optString("project_name"));
            if (LaborActions.isExpense(l)) {
                line.put("expense_date", l.optString("expense_date")).put("title", l.optString("title"))
                        .put("amount", LaborActions.money(l.optDouble("amount", 0)));
            } else {
                line.put("work_date", l.optString("work_date")).put("content", l.optString("content"))
                        .put("duration_label", LaborActions.durationLabel(l.optString("duration")));
            }
            out.put(line);
        }
        return out;
    }

    static JSONObject row(Req r, JSONObject p) throws Exception {
        Store s = r.store;
        boolean paid = "paid".equals(p.optString("status"));
        String days = p.optDouble("days") % 1 == 0 ? String.valueOf((long) p.optDouble("days")) : String.valueOf(p.optDouble("days"));
        JSONObject out = new JSONObject().put("id", p.optInt("id")).put("period", p.optString("period"))
                .put("title", p.optString("name") + " · " + p.optString("period"))
                .put("sub", "出勤 " + days + " 天 · 工资 ¥" + LaborActions.money(p.optDouble("wage"))
                        + " · 费用 ¥" + LaborActions.money(p.optDouble("expense_total"))
                        + " · 合计 ¥" + LaborActions.money(p.optDouble("total")))
                .put("amount", LaborActions.money(p.optDouble("total"))).put("status", p.optString("status"))
                .put("status_label", paid ? "已发放" : "待发放")
                .put("can_pay", !paid && "admin".equals(role(r)) ? 1 : 0)
                .put("labor_lines", lines(s, p.optJSONArray("labor_ids")))
                .put("expense_lines", lines(s, p.optJSONArray("expense_ids")));
        if (paid) out.put("pay_file_url", s.mediaUrl(p.optString("pay_file")));
        return out;
    }

    /** {period, q?}: admin and manager see everyone's payslips of the month, the others their own; q matches the name. */
    static JSONObject list(Req r) throws Exception {
        String period = period(r);
        String q = r.str("q");
        boolean all = canAll(r);
        JSONArray items = new JSONArray();
        for (JSONObject p : r.store.table("payslips")) {
            if (!period.equals(p.optString("period")) || !ResourceActions.matches(p, q, "name")) continue;
            if (all || p.optInt("temp_worker_id") == 0 && p.optInt("user_id") == r.meId()) items.put(row(r, p));
        }
        return new JSONObject().put("items", items).put("total", items.length()).put("can_all", all ? 1 : 0);
    }

    static double dailyWage(Store s, JSONObject l) {
        if (l.optInt("temp_worker_id") > 0) {
            JSONObject t = s.find("sl_temps", l.optInt("temp_worker_id"));
            return t == null ? 0 : t.optDouble("daily_salary", 0);
        }
        JSONObject u = s.find("users", l.optInt("user_id"));
        return u == null ? 0 : PeopleActions.dailyOf(s, u);
    }

    /** {period}: one draft per person with approved labour or expenses that month, replacing the month's drafts. */
    static JSONObject generate(Req r) throws Exception {
        if (!canAll(r)) throw new ApiException(403, "无权生成工资条");
        String period = period(r);
        Store s = r.store;
        Map<String, JSONObject> byPerson = new LinkedHashMap<>();
        for (JSONObject l : s.table("labor")) {
            if (!"approved".equals(l.optString("status")) || !LaborActions.dateOf(l).startsWith(period + "-")) continue;
            String key = l.optInt("temp_worker_id") > 0 ? "t" + l.optInt("temp_worker_id") : "u" + l.optInt("user_id");
            JSONObject p = byPerson.get(key);
            if (p == null) {
                p = new JSONObject().put("period", period).put("user_id", l.optInt("user_id"))
                        .put("temp_worker_id", l.optInt("temp_worker_id")).put("name", LaborActions.personName(s, l))
                        .put("days", 0.0).put("wage", 0.0).put("expense_total", 0.0)
                        .put("labor_ids", new JSONArray()).put("expense_ids", new JSONArray());
                byPerson.put(key, p);
            }
            if (LaborActions.isExpense(l)) {
                p.put("expense_total", p.optDouble("expense_total") + l.optDouble("amount", 0));
                p.getJSONArray("expense_ids").put(l.optInt("id"));
            } else {
                double d = LaborActions.days(l.optString("duration"));
                p.put("days", p.optDouble("days") + d).put("wage", p.optDouble("wage") + d * dailyWage(s, l));
                p.getJSONArray("labor_ids").put(l.optInt("id"));
            }
        }
        List<String> paid = new ArrayList<>();
        for (Iterator<JSONObject> it = s.table("payslips").iterator(); it.hasNext(); ) {
            JSONObject p = it.next();
            if (!period.equals(p.optString("period"))) continue;
            String key = p.optInt("temp_worker_id") > 0 ? "t" + p.optInt("temp_worker_id") : "u" + p.optInt("user_id");
            if ("paid".equals(p.optString("status"))) paid.add(key);
            else it.remove();
        }
        int n = 0;
        for (Map.Entry<String, JSONObject> e : byPerson.entrySet()) {
            JSONObject p = e.getValue();
            if (paid.contains(e.getKey()) || p.optDouble("wage") == 0 && p.optDouble("expense_total") == 0) continue;
            p.put("total", p.optDouble("wage") + p.optDouble("expense_total")).put("status", "draft");
            s.insert("payslips", p);
            n++;
        }
        return new JSONObject().put("period", period).put("count", n);
    }

    static JSONObject lock(Req r) throws Exception {
        if (!canAll(r)) throw new ApiException(403, "无权锁定薪月");
        String period = period(r);
        if (isLocked(r.store, period)) throw ApiException.bad("该月已锁定");
        r.store.insert("payslip_locks", new JSONObject().put("period", period).put("user_id", r.meId()));
        return new JSONObject().put("period", period);
    }

    /** {id, file_base64, filename}: pays a draft payslip against a voucher image. */
    static JSONObject pay(Req r) throws Exception {
        if (!"admin".equals(role(r))) throw new ApiException(403, "无权发放工资");
        JSONObject p = r.store.find("payslips", r.params.optInt("id"));
        if (p == null) throw new ApiException(404, "工资条不存在");
        if ("paid".equals(p.optString("status"))) throw ApiException.bad("该工资条已发放");
        byte[] img;
        try {
            img = Base64.getMimeDecoder().decode(r.str("file_base64"));
        } catch (IllegalArgumentException e) {
            img = new byte[0];
        }
        if (img.length == 0) throw ApiException.bad("请上传发放凭证");
        boolean jpeg = img.length > 3 && (img[0] & 0xff) == 0xff && (img[1] & 0xff) == 0xd8;
        boolean png = img.length > 8 && (img[0] & 0xff) == 0x89 && img[1] == 'P' && img[2] == 'N' && img[3] == 'G';
        if (!jpeg && !png) throw ApiException.bad("发放凭证须为图片");
        String file = "payslip-" + p.optInt("id") + (png ? ".png" : ".jpg");
        r.store.media.put(file, img);
        p.put("status", "paid").put("pay_file", file).put("paid_at", Store.now()).put("paid_by", r.meId());
        return new JSONObject().put("id", p.optInt("id")).put("pay_file_url", r.store.mediaUrl(file));
    }
}
