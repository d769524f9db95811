/*
 * Sends JSON POST requests to one backend endpoint and delivers each result to a Listener on the
 * main thread. init keeps the application context, opens a private preferences store holding the
 * token and system name, and builds a shared HTTP client; post also creates the store and client
 * itself if they are missing. Each request carries the action, the saved token in both body and
 * Authorization header, and the system name. A reply with code 401 triggers a logout that clears
 * preferences and restarts at the login screen, with a volatile flag so overlapping failures cause
 * only one restart.
 */
package com.evvalia.oa.net;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.evvalia.oa.LoginActivity;
import com.evvalia.oa.PreviewState;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public final class ApiClient {
  /**
   * The endpoint can be overridden by a JVM system property; otherwise the built-in default is
   * used.
   */
  public static final String BASE = System.getProperty("evvalia.api.base",
      "https://oa-backend.example/web/api/v2/index.php");
  private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
  private static volatile boolean loggingOut = false;
  private static Context appCtx;
  private static OkHttpClient client;
  private static SharedPreferences prefs;
  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  private ApiClient() {
  }

  /**
   * Each field is set only once, so repeated calls are harmless; with a null context nothing is
   * set, token() returns "" and the save methods do nothing.
   */
  public static void init(Context context) {
    if (context == null) {
      return;
    }
    if (appCtx == null) {
      appCtx = context.getApplicationContext();
    }
    if (prefs == null) {
      prefs = appCtx.getSharedPreferences("evvalia_oa_v2", Context.MODE_PRIVATE);
    }
    if (client == null) {
      client = new OkHttpClient.Builder()
          .connectTimeout(20, TimeUnit.SECONDS)
          .readTimeout(30, TimeUnit.SECONDS)
          .build();
    }
  }

  public static boolean hasToken() {
    String token = token();
    return token != null && !token.isEmpty();
  }

  public static void saveToken(String token) {
    if (prefs == null) {
      return;
    }
    // A null token is stored as "", which hasToken() reports as no token.
    prefs.edit().putString("token", token == null ? "" : token).apply();
  }

  public static String token() {
    return prefs == null ? "" : prefs.getString("token", "");
  }

  public static void saveSystem(String system) {
    if (prefs == null) {
      return;
    }
    prefs.edit().putString("system", system == null ? "gongdan" : system).apply();
  }

  public static String system() {
    return prefs == null ? "gongdan" : prefs.getString("system", "gongdan");
  }

  /**
   * Removes every key, including the system, so system() falls back to "gongdan" afterwards.
   */
  public static void clear() {
    if (prefs != null) {
      prefs.edit().clear().apply();
    }
  }

  public static void post(String action, JSONObject params, Listener listener) {
    if (prefs == null && appCtx != null) {
      prefs = appCtx.getSharedPreferences("evvalia_oa_v2", Context.MODE_PRIVATE);
    }
    try {
      // Round-tripping through a string builds a new object, so the caller's params are never
      // modified by the puts below.
      JSONObject payload = params == null ? new JSONObject() : new JSONObject(params.toString());
      // A plain (non-dotted) "action" in the params is kept as the "decision" before being overwritten.
      if (payload.has("action")) {
        String existingAction = payload.optString("action", "");
        if (!existingAction.isEmpty() && existingAction.indexOf('.') < 0 && !payload.has("decision")) {
          payload.put("decision", existingAction);
        }
      }
      // For example, params {"action":"approve"} with action "flow.submit" send decision "approve"
      // and action "flow.submit"; a dotted value such as "a.b" is not copied.
      payload.put("action", action);
      String token = token();
      if (token != null && !token.isEmpty()) {
        payload.put("token", token);
      }
      Request.Builder builder = new Request.Builder()
          .url(BASE)
          .header("Content-Type", "application/json; charset=utf-8")
          .header("Accept", "application/json")
          .header("X-App-Client", "evvalia-oa-v2")
          .header("X-App-System", system())
          .post(RequestBody.create(payload.toString(), JSON));
      if (token != null && !token.isEmpty()) {
        builder.header("Authorization", "Bearer " + token);
      }
      if (client == null) {
        client = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();
      }
      client.newCall(builder.build()).enqueue(new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
          MAIN.post(() -> listener.onErr(e.getMessage() == null ? "网络错误，请检查网络" : "网络错误：" + e.getMessage(), -1));
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
          // The whole body is read as text first; an empty body then fails parsing and reaches the
          // catch below.
          String raw = response.body() == null ? "" : response.body().string();
          try {
            JSONObject json = new JSONObject(raw);
            // A missing code counts as -1, so only an explicit 0 is success.
            int code = json.optInt("code", -1);
            if (code == 0) {
              JSONObject data = json.optJSONObject("data");
              // A missing data object becomes an empty one, so onOk never receives null.
              MAIN.post(() -> listener.onOk(data == null ? new JSONObject() : data));
            } else {
              String msg = json.optString("msg", "请求失败");
              MAIN.post(() -> {
                // Logout runs before the listener hears of the error, both on the main thread.
                if (code == 401) {
                  handleUnauthorized();
                }
                listener.onErr(msg, code);
              });
            }
          } catch (Exception e) {
            // A body that is not JSON is reported with its HTTP status and code -1.
            MAIN.post(() -> listener.onErr(raw.isEmpty() ? "响应解析失败" : "服务器异常 HTTP " + response.code(), -1));
          }
        }
      });
    } catch (Exception e) {
      // Errors thrown while building the request are still delivered asynchronously on the main
      // thread.
      MAIN.post(() -> listener.onErr(e.getMessage() == null ? "请求失败" : e.getMessage(), -1));
    }
  }

  private static void handleUnauthorized() {
    if (loggingOut) {
      return;
    }
    String token = token();
    // After clear() the token is empty, so later 401s return here even once the flag resets.
    if (token == null || token.isEmpty()) {
      return;
    }
    loggingOut = true;
    clear();
    PreviewState.useApi = false;
    if (appCtx == null) {
      loggingOut = false;
      return;
    }
    MAIN.post(() -> {
      try {
        Intent intent = new Intent(appCtx, LoginActivity.class);
        // NEW_TASK is needed because the start uses the application context; CLEAR_TASK drops the
        // existing back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        appCtx.startActivity(intent);
      } catch (Throwable ignored) {
      }
      // For four seconds after the restart, further 401s are ignored.
      MAIN.postDelayed(() -> loggingOut = false, 4000);
    });
  }

  public interface Listener {
    void onOk(JSONObject data);

    void onErr(String message, int code);
  }
}
