// Part of the stand-in for the app's backend server (web/api/v2), which can't be had.
package stub.backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Splitter boxes. Table splitters {id, box_no, name, address, area "L1/L2/L3", loc_lat, loc_lng, ports, used}.
 * This issue: splitters.search.
 */
public final class SplitterActions {
    static final int NEARBY_M = 5000;

    private SplitterActions() {
    }

    public static void register(Map<String, Action> m) {
        m.put("splitters.search", SplitterActions::search);
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * {q, area, lat?, lng?}: boxes whose number, name or address has q, in or above the area; with a point,
     * nearest first, and an empty q keeps only the boxes within 5 km. Answers items {id, title, sub}.
     */
    static JSONObject search(Req r) throws Exception {
        String q = r.str("q");
        String area = r.str("area");
        double lat = r.params.optDouble("lat", Double.NaN);
        double lng = r.params.optDouble("lng", Double.NaN);
        boolean here = !Double.isNaN(lat) && !Double.isNaN(lng) && (Math.abs(lat) > 0.0001 || Math.abs(lng) > 0.0001);
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject b : r.store.table("splitters")) {
            String ba = b.optString("area");
            if (!area.isEmpty() && !ba.startsWith(area) && !area.startsWith(ba)) continue;
            if (!q.isEmpty() && !(b.optString("box_no").contains(q) || b.optString("name").contains(q)
                    || b.optString("address").contains(q))) continue;
            double d = here ? distance(lat, lng, b.optDouble("loc_lat"), b.optDouble("loc_lng")) : -1;
            if (q.isEmpty() && here && d > NEARBY_M) continue;
            hits.add(new JSONObject().put("id", b.optInt("id")).put("title", b.optString("box_no"))
                    .put("sub", b.optString("name") + " · 空闲 " + (b.optInt("ports") - b.optInt("used")) + "/"
                            + b.optInt("ports") + (d >= 0 ? " · " + Math.round(d) + "米" : ""))
                    .put("address", b.optString("address")).put("distance", here ? d : null));
        }
        if (here) hits.sort((a, b) -> Double.compare(a.optDouble("distance"), b.optDouble("distance")));
        return new JSONObject().put("items", new JSONArray(hits));
    }
}
