// Part of the stand-in for the app's backend server (web/api/v2), which can't be had.
package stub.backend;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Accounts (evvalia 账务). Tables: arap_docs {id, doc_type (receivable|payable|receipt|payment), customer_id, project_id,
 * amount, written_off, occur_date, remark, user_id}, arap_writeoffs {from_id, to_id, amount, user_id},
 * finance_records {id, flow_type (income|expense), category, amount, occur_date, project_id, customer_id, remark,
 * status (pending|approved|rejected), user_id, approver_id, approved_at}. Customers and projects are the evvalia ones
 * (CmsActions.CUSTOMERS / PROJECTS). Admin and manager keep the books; only admin approves (can_approve).
 * Exports answer {filename, mime, content_base64} with a CSV built from the store.
 */
public final class AccountActions {
    static final List<String> DOC_TYPES = List.of("receivable", "payable", "receipt", "payment");
    static final List<String> DOC_LABELS = List.of("应收", "应付", "收款", "付款");

    private AccountActions() {
    }

    public static void register(Map<String, Action> m) {
        m.put("sl.arap.list", AccountActions::arapList);
        m.put("sl.arap.balance", AccountActions::arapBalance);
        m.put("sl.arap.save", AccountActions::arapSave);
        m.put("sl.arap.writeoff", AccountActions::writeoff);
        m.put("sl.arap.export", AccountActions::arapExport);
        m.put("sl.finance.list", AccountActions::financeList);
        m.put("sl.finance.save", AccountActions::financeSave);
        m.put("sl.finance.approve", AccountActions::financeApprove);
        m.put("sl.finance.summary", r -> new JSONObject().put("items", summary(r)));
        m.put("sl.finance.export", AccountActions::financeExport);
    }

    static String role(Req r) {
        return WorkbenchActions.roleIn(r.me, "evvalia");
    }

    static void bookkeeper(Req r) throws ApiException {
        String role = role(r);
        if (!"admin".equals(role) && !"manager".equals(role)) throw new ApiException(403, "无权访问账务");
    }

    static boolean approver(Req r) {
        return "admin".equals(role(r));
    }

    static String money(double v) {
        return String.format("%.2f", v);
    }

    static String docLabel(String type) {
        int i = DOC_TYPES.indexOf(type);
        return i >= 0 ? DOC_LABELS.get(i) : type;
    }

    static String name(Store s, String table, int id) {
        JSONObject o = id > 0 ? s.find(table, id) : null;
        if (o == null) return "";
        return o.optString("name", o.optString("title"));
    }

    static String date(Req r, String key) throws ApiException {
        String d = r.str(key);
        if (!d.matches("\\d{4}-\\d{2}-\\d{2}")) throw ApiException.bad("日期格式应为 YYYY-MM-DD");
        return d;
    }

    static double amount(Req r) throws ApiException {
        double a = r.params.optDouble("amount", Double.NaN);
        if (Double.isNaN(a)) throw ApiException.bad("请填写金额");
        if (a <= 0) throw ApiException.bad("金额须大于 0");
        return a;
    }

    static JSONObject answer(JSONArray items) throws Exception {
        return new JSONObject().put("items", items).put("total", items.length());
    }

    // ---- receivables and payables

    static double open(JSONObject d) {
        return d.optDouble("amount") - d.optDouble("written_off", 0);
    }

    static String writeoffState(JSONObject d) {
        double w = d.optDouble("written_off", 0);
        return w <= 0 ? "未核销" : open(d) <= 0.0001 ? "已核销" : "部分核销";
    }

    static JSONObject docRow(Store s, JSONObject d) throws Exception {
        String type = d.optString("doc_type");
        String customer = name(s, CmsActions.CUSTOMERS, d.optInt("customer_id"));
        String project = name(s, CmsActions.PROJECTS, d.optInt("project_id"));
        String detail = "类型：" + docLabel(type) + "\n客户：" + customer + "\n项目：" + project
                + "\n金额：¥" + money(d.optDouble("amount")) + "\n已核销：¥" + money(d.optDouble("written_off", 0))
                + "\n未核销：¥" + money(open(d)) + "\n日期：" + d.optString("occur_date")
                + (d.optString("remark").isEmpty() ? "" : "\n备注：" + d.optString("remark"));
        return new JSONObject().put("id", d.optInt("id")).put("doc_type", type).put("doc_type_label", docLabel(type))
                .put("title", docLabel(type) + " · " + customer)
                .put("sub", "¥" + money(d.optDouble("amount")) + " · " + d.optString("occur_date") + " · " + project)
                .put("amount", d.optDouble("amount")).put("open_amount", open(d))
                .put("status_label", writeoffState(d)).put("detail_text", detail);
    }

    static List<JSONObject> newestFirst(List<JSONObject> rows) {
        List<JSONObject> out = new ArrayList<>(rows);
        out.sort((a, b) -> Integer.compare(b.optInt("id"), a.optInt("id")));
        return out;
    }

    static JSONObject arapList(Req r) throws Exception {
        bookkeeper(r);
        JSONArray items = new JSONArray();
        for (JSONObject d : newestFirst(r.store.table("arap_docs"))) items.put(docRow(r.store, d));
        return answer(items);
    }

    /** One row per customer or project that has documents: receivable minus receipts, payable minus payments. */
    static List<JSONObject> balances(Store s, String mode) throws Exception {
        String key = "customer".equals(mode) ? "customer_id" : "project_id";
        String table = "customer".equals(mode) ? CmsActions.CUSTOMERS : CmsActions.PROJECTS;
        Map<Integer, double[]> sums = new LinkedHashMap<>();
        for (JSONObject d : s.table("arap_docs")) {
            double[] v = sums.computeIfAbsent(d.optInt(key), k -> new double[4]);
            v[DOC_TYPES.indexOf(d.optString("doc_type"))] += d.optDouble("amount");
        }
        List<JSONObject> rows = new ArrayList<>();
        for (Map.Entry<Integer, double[]> e : sums.entrySet()) {
            double[] v = e.getValue();
            double recv = v[0] - v[2];
            double pay = v[1] - v[3];
            String title = name(s, table, e.getKey());
            rows.add(new JSONObject().put("id", e.getKey()).put("title", title)
                    .put("sub", "应收余额 ¥" + money(recv) + " · 应付余额 ¥" + money(pay))
                    .put("receivable_balance", recv).put("payable_balance", pay)
                    .put("detail_text", title + "\n应收 ¥" + money(v[0]) + "，已收 ¥" + money(v[2]) + "，应收余额 ¥" + money(recv)
                            + "\n应付 ¥" + money(v[1]) + "，已付 ¥" + money(v[3]) + "，应付余额 ¥" + money(pay)));
        }
        return rows;
    }

    static String balanceMode(String mode) throws ApiException {
        if (!"customer".equals(mode) && !"project".equals(mode)) throw ApiException.bad("余额类型无效");
        return mode;
    }

    static JSONObject arapBalance(Req r) throws Exception {
        bookkeeper(r);
        return answer(new JSONArray(balances(r.store, balanceMode(r.str("mode")))));
    }

    static JSONObject arapSave(Req r) throws Exception {
        bookkeeper(r);
        String type = r.str("doc_type");
        if (!DOC_TYPES.contains(type)) throw ApiException.bad("请选择单据类型");
        int customer = r.params.optInt("customer_id");
        if (customer <= 0 || r.store.find(CmsActions.CUSTOMERS, customer) == null) throw ApiException.bad("请选择客户");
        int project = r.params.optInt("project_id");
        if (project <= 0 || r.store.find(CmsActions.PROJECTS, project) == null) throw ApiException.bad("请选择项目");
        double amount = amount(r);
        JSONObject d = r.store.insert("arap_docs", new JSONObject().put("doc_type", type).put("customer_id", customer)
                .put("project_id", project).put("amount", amount).put("written_off", 0)
                .put("occur_date", date(r, "occur_date")).put("remark", r.str("remark")).put("user_id", r.meId()));
        return new JSONObject().put("id", d.optInt("id"));
    }

    /** A receipt settles a receivable, a payment a payable, of the same customer, up to what both have open. */
    static JSONObject writeoff(Req r) throws Exception {
        bookkeeper(r);
        JSONObject from = r.store.find("arap_docs", r.params.optInt("from_id"));
        if (from == null) throw ApiException.bad("来源单据不存在");
        JSONObject to = r.store.find("arap_docs", r.params.optInt("to_id"));
        if (to == null) throw ApiException.bad("目标单据不存在");
        String ft = from.optString("doc_type");
        String tt = to.optString("doc_type");
        if (!("receipt".equals(ft) && "receivable".equals(tt)) && !("payment".equals(ft) && "payable".equals(tt))) {
            throw ApiException.bad("收款单只能核销应收，付款单只能核销应付");
        }
        if (from.optInt("customer_id") != to.optInt("customer_id")) throw ApiException.bad("来源与目标须为同一客户");
        double a = r.params.optDouble("amount", Double.NaN);
        if (Double.isNaN(a) || a <= 0) throw ApiException.bad("核销金额须大于 0");
        double max = Math.min(open(from), open(to));
        if (a > max + 0.0001) throw ApiException.bad("核销金额超过未核销余额（¥" + money(max) + "）");
        from.put("written_off", from.optDouble("written_off", 0) + a);
        to.put("written_off", to.optDouble("written_off", 0) + a);
        JSONObject w = r.store.insert("arap_writeoffs", new JSONObject().put("from_id", from.optInt("id"))
                .put("to_id", to.optInt("id")).put("amount", a).put("user_id", r.meId()));
        return new JSONObject().put("id", w.optInt("id"));
    }

    // ---- income and expense

    static String flowLabel(String flow) {
        return "income".equals(flow) ? "收入" : "支出";
    }

    static String statusLabel(String st) {
        switch (st) {
            case "approved": return "已通过";
            case "rejected": return "已驳回";
            default: return "待审";
        }
    }

    static boolean inRange(JSONObject f, String from, String to) {
        String d = f.optString("occur_date");
        return (from.isEmpty() || d.compareTo(from) >= 0) && (to.isEmpty() || d.compareTo(to) <= 0);
    }

    static JSONObject financeRow(Req r, JSONObject f) throws Exception {
        Store s = r.store;
        String flow = f.optString("flow_type");
        String st = f.optString("status");
        String project = name(s, CmsActions.PROJECTS, f.optInt("project_id"));
        String customer = name(s, CmsActions.CUSTOMERS, f.optInt("customer_id"));
        JSONObject who = s.find("users", f.optInt("user_id"));
        String detail = "类型：" + flowLabel(flow) + "\n类别：" + f.optString("category") + "\n金额：¥" + money(f.optDouble("amount"))
                + "\n日期：" + f.optString("occur_date") + (project.isEmpty() ? "" : "\n项目：" + project)
                + (customer.isEmpty() ? "" : "\n客户：" + customer)
                + (f.optString("remark").isEmpty() ? "" : "\n备注：" + f.optString("remark"))
                + "\n登记：" + (who == null ? "" : who.optString("nickname")) + "\n状态：" + statusLabel(st);
        return new JSONObject().put("id", f.optInt("id")).put("flow_type", flow).put("flow_type_label", flowLabel(flow))
                .put("title", f.optString("category"))
                .put("sub", flowLabel(flow) + " ¥" + money(f.optDouble("amount")) + " · " + f.optString("occur_date")
                        + (project.isEmpty() ? "" : " · " + project))
                .put("amount", f.optDouble("amount")).put("status", st).put("status_label", statusLabel(st))
                .put("can_approve", approver(r) && "pending".equals(st) ? 1 : 0).put("detail_text", detail);
    }

    static JSONObject financeList(Req r) throws Exception {
        bookkeeper(r);
        JSONArray items = new JSONArray();
        for (JSONObject f : newestFirst(r.store.table("finance_records"))) items.put(financeRow(r, f));
        return answer(items).put("can_approve", approver(r) ? 1 : 0);
    }

    static JSONObject financeSave(Req r) throws Exception {
        bookkeeper(r);
        String flow = r.str("flow_type");
        if (!"income".equals(flow) && !"expense".equals(flow)) throw ApiException.bad("请选择收入或支出");
        if (r.str("category").isEmpty()) throw ApiException.bad("请填写类别");
        double amount = amount(r);
        String day = date(r, "occur_date");
        JSONObject f = new JSONObject().put("flow_type", flow).put("category", r.str("category")).put("amount", amount)
                .put("occur_date", day).put("remark", r.str("remark")).put("status", "pending").put("user_id", r.meId());
        int project = r.params.optInt("project_id");
        if (project > 0) {
            if (r.store.find(CmsActions.PROJECTS, project) == null) throw ApiException.bad("项目不存在");
            f.put("project_id", project);
        }
        int customer = r.params.optInt("customer_id");
        if (customer > 0) {
            if (r.store.find(CmsActions.CUSTOMERS, customer) == null) throw ApiException.bad("客户不存在");
            f.put("customer_id", customer);
        }
        return new JSONObject().put("id", r.store.insert("finance_records", f).optInt("id"));
    }

    static JSONObject financeApprove(Req r) throws Exception {
        bookkeeper(r);
        if (!approver(r)) throw new ApiException(403, "无权审批收支");
        JSONObject f = r.store.find("finance_records", r.params.optInt("id"));
        if (f == null) throw ApiException.bad("记录不存在");
        if (!"pending".equals(f.optString("status"))) throw ApiException.bad("该记录已审批");
        boolean ok = r.params.optInt("approve") == 1;
        f.put("status", ok ? "approved" : "rejected").put("approver_id", r.meId()).put("approved_at", Store.now());
        return new JSONObject().put("id", f.optInt("id")).put("status", f.optString("status"));
    }

    /** Approved records in the range: totals, balance and one row per flow and category; pending ones counted apart. */
    static JSONArray summary(Req r) throws Exception {
        bookkeeper(r);
        String from = r.str("date_from");
        String to = r.str("date_to");
        double in = 0, out = 0, pend = 0;
        int nIn = 0, nOut = 0, nPend = 0;
        Map<String, double[]> cats = new LinkedHashMap<>();
        for (JSONObject f : r.store.table("finance_records")) {
            if (!inRange(f, from, to)) continue;
            double a = f.optDouble("amount");
            String st = f.optString("status");
            if ("pending".equals(st)) {
                pend += a;
                nPend++;
            }
            if (!"approved".equals(st)) continue;
            boolean income = "income".equals(f.optString("flow_type"));
            if (income) {
                in += a;
                nIn++;
            } else {
                out += a;
                nOut++;
            }
            double[] c = cats.computeIfAbsent(flowLabel(f.optString("flow_type")) + " · " + f.optString("category"), k -> new double[2]);
            c[0] += a;
            c[1]++;
        }
        JSONArray items = new JSONArray();
        if (nIn + nOut + nPend == 0) return items;
        String range = from.isEmpty() && to.isEmpty() ? "全部日期" : (from.isEmpty() ? "…" : from) + " ~ " + (to.isEmpty() ? "…" : to);
        items.put(sumRow("收入合计", in, nIn, range));
        items.put(sumRow("支出合计", out, nOut, range));
        items.put(new JSONObject().put("title", "结余").put("sub", "¥" + money(in - out) + " · " + range).put("amount", in - out));
        for (Map.Entry<String, double[]> e : cats.entrySet()) items.put(sumRow(e.getKey(), e.getValue()[0], (int) e.getValue()[1], range));
        if (nPend > 0) items.put(sumRow("待审（未计入）", pend, nPend, range));
        return items;
    }

    static JSONObject sumRow(String title, double amount, int n, String range) throws Exception {
        return new JSONObject().put("title", title).put("sub", "¥" + money(amount) + " · " + n + " 笔 · " + range)
                .put("amount", amount).put("count", n);
    }

    // ---- CSV exports

    static String csv(Object... cells) {
        StringBuilder sb = new StringBuilder();
        for (Object c : cells) {
            String v = String.valueOf(c);
            if (sb.length() > 0) sb.append(',');
            sb.append(v.contains(",") || v.contains("\"") || v.contains("\n") ? "\"" + v.replace("\"", "\"\"") + "\"" : v);
        }
        return sb.append('\n').toString();
    }

    static JSONObject file(String filename, StringBuilder text, int rows) throws Exception {
        return new JSONObject().put("filename", filename).put("mime", "text/csv").put("rows", rows)
                .put("content_base64", Base64.getEncoder().encodeToString(text.toString().getBytes(StandardCharsets.UTF_8)));
    }

    static JSONObject arapExport(Req r) throws Exception {
        bookkeeper(r);
        Store s = r.store;
        String mode = r.str("mode");
        StringBuilder sb = new StringBuilder();
        int n = 0;
        if ("docs".equals(mode)) {
            sb.append(csv("ID", "类型", "客户", "项目", "金额", "已核销", "未核销", "日期", "备注"));
            for (JSONObject d : s.table("arap_docs")) {
                sb.append(csv(d.optInt("id"), docLabel(d.optString("doc_type")), name(s, CmsActions.CUSTOMERS, d.optInt("customer_id")),
                        name(s, CmsActions.PROJECTS, d.optInt("project_id")), money(d.optDouble("amount")),
                        money(d.optDouble("written_off", 0)), money(open(d)), d.optString("occur_date"), d.optString("remark")));
                n++;
            }
            return file("arap-docs.csv", sb, n);
        }
        String bm = balanceMode(mode.startsWith("balance_") ? mode.substring(8) : mode);
        sb.append(csv("customer".equals(bm) ? "客户" : "项目", "应收余额", "应付余额"));
        for (JSONObject b : balances(s, bm)) {
            sb.append(csv(b.optString("title"), money(b.optDouble("receivable_balance")), money(b.optDouble("payable_balance"))));
            n++;
        }
        return file("arap-balance-" + bm + ".csv", sb, n);
    }

    static JSONObject financeExport(Req r) throws Exception {
        bookkeeper(r);
        String mode = r.str("mode");
        if (!"docs".equals(mode) && !"summary".equals(mode)) throw ApiException.bad("导出类型无效");
        StringBuilder sb = new StringBuilder();
        int n = 0;
        if ("docs".equals(mode)) {
            sb.append(csv("ID", "收支", "类别", "金额", "日期", "项目", "客户", "状态", "备注"));
            for (JSONObject f : r.store.table("finance_records")) {
                if (!inRange(f, r.str("date_from"), r.str("date_to"))) continue;
                sb.append(csv(f.optInt("id"), flowLabel(f.optString("flow_type")), f.optString("category"), money(f.optDouble("amount")),
                        f.optString("occur_date"), name(r.store, CmsActions.PROJECTS, f.optInt("project_id")),
                        name(r.store, CmsActions.CUSTOMERS, f.optInt("customer_id")), statusLabel(f.optString("status")),
                        f.optString("remark")));
                n++;
            }
            sb.append('\n');
        }
        sb.append(csv("汇总", "金额", "说明"));
        JSONArray sum = summary(r);
        for (int i = 0; i < sum.length(); i++) {
            JSONObject o = sum.getJSONObject(i);
            sb.append(csv(o.optString("title"), money(o.optDouble("amount")), o.optString("sub")));
        }
        return file("docs".equals(mode) ? "finance-docs.csv" : "finance-summary.csv", sb, "docs".equals(mode) ? n : sum.length());
    }
}
