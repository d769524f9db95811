// Part of the stand-in for the app's backend server (web/api/v2), which can't be had.
package stub.backend;

import java.time.LocalDate;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** stats.summary: the orders reported in a range, counted by status from the orders table. Admin and manager only. */
public final class StatsActions {
    private StatsActions() {
    }

    public static void register(Map<String, Action> m) {
        m.put("stats.summary", StatsActions::summary);
    }

    /** {range: week (the last 7 days) | month | last_month | all}: total, pending, processing, done and notes. */
    static JSONObject summary(Req r) throws Exception {
        String role = r.me.optString("role");
        if (!"admin".equals(role) && !"manager".equals(role)) throw new ApiException(403, "无权查看统计");
        LocalDate today = LocalDate.now();
        LocalDate from;
        LocalDate to = today;
        String range = r.str("range").isEmpty() ? "week" : r.str("range");
        switch (range) {
            case "week": from = today.minusDays(6); break;
            case "month": from = today.withDayOfMonth(1); break;
            case "last_month":
                from = today.withDayOfMonth(1).minusMonths(1);
                to = today.withDayOfMonth(1).minusDays(1);
                break;
            case "all": from = null; break;
            default: throw ApiException.bad("统计区间无效");
        }
        int total = 0, pending = 0, processing = 0, done = 0, cancelled = 0;
        for (JSONObject o : r.store.table("orders")) {
            String created = o.optString("created_at");
            String day = created.length() >= 10 ? created.substring(0, 10) : created;
            if (from != null && (day.compareTo(from.toString()) < 0 || day.compareTo(to.toString()) > 0)) continue;
            total++;
            String st = OrderActions.canonical(o.optString("status"));
            if ("pending".equals(st)) pending++;
            else if ("assigned".equals(st) || "working".equals(st)) processing++;
            else if ("done".equals(st)) done++;
            else if ("cancelled".equals(st)) cancelled++;
        }
        JSONArray lines = new JSONArray();
        lines.put(from == null ? "统计区间：全部" : "统计区间：" + from + " 至 " + to);
        lines.put("进行中含已领取和施工中；已取消 " + cancelled + " 单");
        if (total > 0) lines.put("完工率 " + Math.round(done * 100.0 / total) + "%");
        return new JSONObject().put("total", total).put("pending", pending)
                .put("processing", processing).put("done", done).put("lines", lines);
    }
}
