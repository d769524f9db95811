/*
 * Keeps the fingerprint-login username and password, and the last typed username, in their own
 * private preferences file. enable stores the pair and sets the flag; disable removes both and
 * clears it. The getters return "" when nothing is stored, so callers check isEnabled first. Every
 * call opens the file through the application context.
 */
package com.evvalia.oa;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 指纹登录凭证与上次登录账号。使用独立的偏好文件：退出登录和 401 清空 "evvalia_oa_v2"，
 * 指纹登录要在那之后仍可用。
 */
public final class CredentialStore {
    private static final String PREFS = "evvalia_oa_credentials";

    private CredentialStore() {
    }

    /**
     * Only opens the file, so its first load happens here; nothing is written.
     */
    public static void init(Context context) {
        prefs(context);
    }

    public static String lastUsername(Context context) {
        return prefs(context).getString("last_username", "");
    }

    public static void rememberUsername(Context context, String username) {
        // A null username is stored as "".
        prefs(context).edit().putString("last_username", username == null ? "" : username).apply();
    }

    public static boolean isEnabled(Context context) {
        // A null context gives false instead of throwing, unlike every other method here.
        if (context == null) return false;
        return prefs(context).getBoolean("enabled", false);
    }

    public static void enable(Context context, String username, String password) {
        // apply writes in the background, so a crash right after this may lose the change.
        prefs(context).edit()
                .putString("username", username)
                .putString("password", password)
                .putBoolean("enabled", true)
                .apply();
    }

    public static void disable(Context context) {
        // The keys are removed rather than blanked, so getUsername and getPassword then fall back
        // to "".
        prefs(context).edit()
                .remove("username")
                .remove("password")
                .putBoolean("enabled", false)
                .apply();
    }

    public static String getUsername(Context context) {
        return prefs(context).getString("username", "");
    }

    public static String getPassword(Context context) {
        return prefs(context).getString("password", "");
    }

    /** Opened on every call, so it works whether or not init ran in this process. */
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
