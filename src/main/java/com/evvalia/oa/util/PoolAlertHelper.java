package com.evvalia.oa.util;

import android.content.Context;

import com.evvalia.oa.PoolAlertSound;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * 登录期间轮询订单池；出现没见过的订单时按其类型播放提示音。首轮只记下已有订单。
 */
public final class PoolAlertHelper {
    private static final Poller POLLER = new Poller("pool.list", 20000, PoolAlertHelper::check,
            PoolAlertHelper::stop);
    private static final Set<Integer> seen = new HashSet<>();

    private static Context appCtx;
    /** True once a poll has recorded the orders that were already in the pool. */
    private static boolean primed;

    private PoolAlertHelper() {
    }

    /** Polls now and then every 20 s while a token is saved. A second start restarts the timer. */
    public static void start(Context context) {
        appCtx = context.getApplicationContext();
        POLLER.start();
    }

    public static void stop() {
        POLLER.stop();
        seen.clear();
        primed = false;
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
