package com.evvalia.oa.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** 工作台入口点击次数：常用的排在前面。 */
public final class ShortcutHits {
    private static final String PREFS = "evvalia_oa_shortcut_hits";

    private ShortcutHits() {
    }

    /**
     * The same entries ordered by hit count, most first; entries with equal counts keep their
     * order. An entry's key is its "key", else its "title", as the workbench uses it.
     */
    public static JSONArray sort(Context context, JSONArray menus) {
        if (menus == null) return null;
        SharedPreferences prefs = prefs(context);
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < menus.length(); i++) items.add(menus.opt(i));
        // List.sort is stable.
        items.sort((a, b) -> Integer.compare(hits(prefs, b), hits(prefs, a)));
        return new JSONArray(items);
    }

    public static void bump(Context context, String key) {
        if (key == null || key.isEmpty()) return;
        SharedPreferences prefs = prefs(context);
        prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply();
    }

    private static int hits(SharedPreferences prefs, Object item) {
        if (!(item instanceof JSONObject)) return 0;
        JSONObject m = (JSONObject) item;
        return prefs.getInt(m.optString("key", m.optString("title", "")), 0);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
