package com.evvalia.oa.util;

import android.os.Handler;
import android.os.Looper;

import com.evvalia.oa.net.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.function.Consumer;

/**
 * 登录期间按固定间隔请求一个列表接口，把 items 交给调用方；ChatPushHelper 与 PoolAlertHelper 共用。
 */
final class Poller {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable poll = this::poll;
    private final String action;
    private final long intervalMs;
    private final Consumer<JSONArray> onItems;
    /** Runs when no token is saved any more: the owner stops and forgets what it saw. */
    private final Runnable onLoggedOut;
    private boolean running;
    /** Raised by every start and stop, so a reply to an earlier round is dropped. */
    private int generation;

    Poller(String action, long intervalMs, Consumer<JSONArray> onItems, Runnable onLoggedOut) {
        this.action = action;
        this.intervalMs = intervalMs;
        this.onItems = onItems;
        this.onLoggedOut = onLoggedOut;
    }

    /** Polls now and then every interval. A second start restarts the timer. */
    void start() {
        running = true;
        generation++;
        main.removeCallbacks(poll);
        main.post(poll);
    }

    void stop() {
        running = false;
        generation++;
        main.removeCallbacks(poll);
    }

    private void poll() {
        if (!running) return;
        if (!ApiClient.hasToken()) {
            onLoggedOut.run();
            return;
        }
        final int round = generation;
        ApiClient.post(action, new JSONObject(), new ApiClient.Listener() {
            @Override public void onOk(JSONObject data) {
                if (round != generation) return;
                onItems.accept(data.optJSONArray("items"));
                main.postDelayed(poll, intervalMs);
            }
            @Override public void onErr(String msg, int code) {
                if (round != generation) return;
                main.postDelayed(poll, intervalMs);
            }
        });
    }
}
