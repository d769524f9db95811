// Part of the stand-in for the app's backend server (web/api/v2), which can't be had.
package stub.backend;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Customers (gongdan). Table customers {id, name, phone (one or more numbers), address, area "L1/L2/L3",
 * broadband_account, loc_lat, loc_lng}. This issue: customers.list, as the new-order form matches a customer.
 */
public final class CustomerActions {
    private CustomerActions() {
    }

    public static void register(Map<String, Action> m) {
        m.put("customers.list", CustomerActions::list);
    }

    /** True when one of the numbers in a free-text phone field has exactly these digits. */
    static boolean hasPhone(JSONObject c, String digits) {
        for (String p : c.optString("phone").split("[\\s,，;；/|、]+")) {
            if (!digits.isEmpty() && digits.equals(p.replaceAll("\\D+", ""))) return true;
        }
        return false;
    }

    /** Filters by phone (digits), account (exact) and keyword q, each when sent. */
    static JSONObject list(Req r) throws Exception {
        String phone = r.str("phone").replaceAll("\\D+", "");
        String account = r.str("account");
        String q = r.str("q");
        JSONArray items = new JSONArray();
        for (JSONObject c : r.store.table("customers")) {
            if (!phone.isEmpty() && !hasPhone(c, phone)) continue;
            if (!account.isEmpty() && !account.equals(c.optString("broadband_account"))) continue;
            if (!q.isEmpty() && !(c.optString("name").contains(q) || c.optString("phone").contains(q)
                    || c.optString("address").contains(q) || c.optString("broadband_account").contains(q))) continue;
            items.put(new JSONObject(c.toString()).put("title", c.optString("name"))
                    .put("phone_primary", c.optString("phone").split("[\\s,，;；/|、]+")[0]));
        }
        return new JSONObject().put("items", items).put("total", items.length());
    }
}
