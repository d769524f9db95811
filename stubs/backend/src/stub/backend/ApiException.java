// Part of the stand-in for the app's backend server (web/api/v2), which can't be had.
package stub.backend;

/** An answer with a non-zero code and a Chinese msg. */
public class ApiException extends Exception {
    public final int code;

    public ApiException(int code, String msg) {
        super(msg);
        this.code = code;
    }

    /** A rejected input or a refused step (code 400). */
    public static ApiException bad(String msg) {
        return new ApiException(400, msg);
    }
}
