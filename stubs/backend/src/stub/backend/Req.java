// Part of the stand-in for the app's backend server (web/api/v2), which can't be had.
package stub.backend;

import org.json.JSONObject;

/** One request: the store, the posted params and the account behind the token (null when none). */
public class Req {
    public final Store store;
    public final JSONObject params;
    public final String token;
    public final JSONObject me;

    Req(Store store, JSONObject params, String token, JSONObject me) {
        this.store = store;
        this.params = params;
        this.token = token;
        this.me = me;
    }

    /** Trimmed string param, "" when missing. */
    public String str(String key) {
        Object v = params.opt(key);
        return v == null || v == JSONObject.NULL ? "" : String.valueOf(v).trim();
    }

    public int meId() {
        return me.optInt("id");
    }
}
