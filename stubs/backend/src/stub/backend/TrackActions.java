// Part of the stand-in for the app's backend server (web/api/v2), which can't be had.
package stub.backend;

import java.util.Map;

import org.json.JSONObject;

/** Location tracks. Table tracks {id, user_id, lat, lng, accuracy, time, day}. This issue: tracks.report. */
public final class TrackActions {
    private TrackActions() {
    }

    public static void register(Map<String, Action> m) {
        m.put("tracks.report", TrackActions::report);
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
}
