// Part of the stand-in for the app's backend server (web/api/v2), which can't be had.
package stub.backend;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Location tracks. Table tracks {id, user_id, lat, lng, accuracy, time, day}: the fixes an account reports. Field
 * staff (technicians and tech leads) report; admin, manager, dispatcher and tech lead look at every field account's
 * day, a technician at his own.
 */
public final class TrackActions {
    private TrackActions() {
    }

    public static void register(Map<String, Action> m) {
        m.put("tracks.report", TrackActions::report);
        m.put("tracks.users", TrackActions::users);
        m.put("tracks.day", TrackActions::day);
    }

    static JSONObject report(Req r) throws Exception {
        double lat = r.params.optDouble("lat", Double.NaN);
        double lng = r.params.optDouble("lng", Double.NaN);
        if (Double.isNaN(lat) || Double.isNaN(lng) || Math.abs(lat) > 90 || Math.abs(lng) > 180) {
            throw ApiException.bad("定位坐标无效");
        }
        Object t = r.params.opt("time");
        String time = t instanceof Number ? Store.time(((Number) t).longValue())
                : r.str("time").isEmpty() ? Store.now() : r.str("time");
        JSONObject fix = r.store.insert("tracks", new JSONObject()
                .put("user_id", r.meId()).put("lat", lat).put("lng", lng)
                .put("accuracy", r.params.optDouble("accuracy", 0)).put("time", time)
                .put("day", time.length() >= 10 ? time.substring(0, 10) : time));
        return new JSONObject().put("id", fix.optInt("id"));
    }

    static boolean viewer(String role) {
        return OrderActions.SUPERVISORS.contains(role);
    }

    /** The accounts whose tracks the caller may look at. */
    static List<JSONObject> visible(Req r) throws ApiException {
        String role = OrderActions.role(r);
        List<JSONObject> out = new ArrayList<>();
        if ("technician".equals(role)) {
            out.add(r.me);
            return out;
        }
        if (!viewer(role)) throw new ApiException(403, "无权查看轨迹");
        for (JSONObject u : r.store.table("users")) {
            if ("gongdan".equals(u.optString("home_system")) && "active".equals(u.optString("status"))
                    && OrderActions.WORKERS.contains(u.optString("role"))) out.add(u);
        }
        return out;
    }

    static JSONObject users(Req r) throws Exception {
        JSONArray items = new JSONArray();
        for (JSONObject u : visible(r)) {
            String last = "";
            for (JSONObject t : r.store.table("tracks")) {
                if (t.optInt("user_id") == u.optInt("id") && t.optString("time").compareTo(last) > 0) last = t.optString("time");
            }
            items.put(new JSONObject().put("id", u.optInt("id")).put("title", u.optString("nickname"))
                    .put("sub", Store.roleLabel(u.optString("role")) + " · " + u.optString("phone")
                            + (last.isEmpty() ? " · 暂无上报" : " · 最近上报 " + last)));
        }
        return new JSONObject().put("items", items);
    }

    /** {user_id, day}: that account's fixes of the day, in time order. */
    static JSONObject day(Req r) throws Exception {
        int userId = r.params.optInt("user_id");
        String day = r.str("day");
        try {
            day = LocalDate.parse(day).toString();
        } catch (Exception e) {
            throw ApiException.bad("日期格式应为 YYYY-MM-DD");
        }
        boolean allowed = false;
        for (JSONObject u : visible(r)) allowed |= u.optInt("id") == userId;
        if (!allowed) {
            if (r.store.find("users", userId) == null) throw new ApiException(404, "人员不存在");
            throw new ApiException(403, "无权查看该人员轨迹");
        }
        List<JSONObject> fixes = new ArrayList<>();
        for (JSONObject t : r.store.table("tracks")) {
            if (t.optInt("user_id") == userId && day.equals(t.optString("day"))) fixes.add(t);
        }
        fixes.sort((a, b) -> a.optString("time").compareTo(b.optString("time")));
        JSONArray items = new JSONArray();
        for (JSONObject t : fixes) {
            String time = t.optString("time");
            items.put(new JSONObject().put("lat", t.optDouble("lat")).put("lng", t.optDouble("lng"))
                    .put("title", time.length() > 11 ? time.substring(11) : time)
                    .put("sub", time + " · 精度 " + Math.round(t.optDouble("accuracy", 0)) + " 米"));
        }
        return new JSONObject().put("items", items);
    }
}
