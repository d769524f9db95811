// Part of the stand-in for the app's backend server (web/api/v2), which can't be had.
package stub.backend;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The customer map: the customers of table customers that have coordinates, for the roles that work with
 * customers (CustomerActions.ROLES). A customer counts as verified once one of their orders is done.
 */
public final class CustomerMapActions {
    private CustomerMapActions() {
    }

    public static void register(Map<String, Action> m) {
        m.put("customers.map_points", CustomerMapActions::mapPoints);
    }

    static boolean verified(Store s, JSONObject c) {
        for (JSONObject o : s.table("orders")) {
            if ("done".equals(o.optString("status")) && CustomerActions.ordersOf(c, o)) return true;
        }
        return false;
    }

    static JSONObject mapPoints(Req r) throws Exception {
        CustomerActions.allowed(r);
        JSONArray points = new JSONArray();
        for (JSONObject c : r.store.table("customers")) {
            if (!c.has("loc_lat") || !c.has("loc_lng")) continue;
            points.put(new JSONObject().put("id", c.optInt("id")).put("name", c.optString("name"))
                    .put("phone", c.optString("phone")).put("account", c.optString("broadband_account"))
                    .put("broadband_account", c.optString("broadband_account")).put("address", c.optString("address"))
                    .put("area", c.optString("area")).put("lat", c.optDouble("loc_lat")).put("lng", c.optDouble("loc_lng"))
                    .put("verified", verified(r.store, c) ? 1 : 0));
        }
        return new JSONObject().put("points", points);
    }
}
