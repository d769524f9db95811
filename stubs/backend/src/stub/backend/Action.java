// Part of the stand-in for the app's backend server (web/api/v2), which can't be had.
package stub.backend;

/** One API action; returns the "data" object of the answer. */
public interface Action {
    org.json.JSONObject run(Req r) throws Exception;
}
