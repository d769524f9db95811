package com.evvalia.oa.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evvalia.oa.PoolAlertSound;
import com.evvalia.oa.net.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * 登录期间轮询订单池；出现没见过的订单时按其类型播放提示音。首轮只记下已有订单。
 */
public final class PoolAlertHelper {
    private static final long INTERVAL_MS = 20000;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Runnable POLL = PoolAlertHelper::poll;
    private static final Set<Integer> seen = new HashSet<>();

    private static Context appCtx;
    private static boolean running;
    /** True once a poll has recorded the orders that were already in the pool. */
    private static boolean primed;
    /** Raised by every start and stop, so a reply to an earlier round is dropped. */
    private static int generation;

    private PoolAlertHelper() {
    }

    /** Polls now and then every 20 s while a token is saved. A second start restarts the timer. */
    public static void start(Context context) {
        appCtx = context.getApplicationContext();
        running = true;
        generation++;
        MAIN.removeCallbacks(POLL);
        MAIN.post(POLL);
    }

    public static void stop() {
        running = false;
        generation++;
        MAIN.removeCallbacks(POLL);
        seen.clear();
        primed = false;
    }

    private static void poll() {
        if (!running) return;
        if (!ApiClient.hasToken()) {
            stop();
            return;
        }
        final int round = generation;
        ApiClient.post("pool.list", new JSONObject(), new ApiClient.Listener() {
            @Override public void onOk(JSONObject data) {
                if (round != generation) return;
                check(data.optJSONArray("items"));
                MAIN.postDelayed(POLL, INTERVAL_MS);
            }
            @Override public void onErr(String msg, int code) {
                if (round != generation) return;
                MAIN.postDelayed(POLL, INTERVAL_MS);
            }
        });
    }

    /** Several new orders in one poll play one sound, that of the first of them in the list. */
    private static void check(JSONArray items) {
        if (items == null) return;
        String kind = null;
        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.optJSONObject(i);
            if (o == null) continue;
            if (seen.add(o.optInt("id", 0)) && primed && kind == null) {
                kind = o.optString("order_kind", "");
            }
        }
        primed = true;
        if (kind != null) PoolAlertSound.play(appCtx, kind);
    }
}
