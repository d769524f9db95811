// Part of the stand-in for the app's backend server (web/api/v2), which can't be had.
package stub.backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The map library: the server's tile cache (table map_tiles {source_id, z, x, y, bytes, used_at}, kept within
 * a quota of TILE_QUOTA_MB), the base-map sources (table map_sources {name, engine, ...}, which sl.map.sources
 * lists) and the marker types (table map_types {name, color}, which sl.map.types lists). Any account may look;
 * admins and managers prune the cache and keep the types.
 */
public final class MapLibraryActions {
    static final int TILE_QUOTA_MB = 1;
    static final String DEFAULT_COLOR = "#e74c3c";

    private MapLibraryActions() {
    }

    public static void register(Map<String, Action> m) {
        m.put("sl.map.library", MapLibraryActions::library);
        m.put("sl.map.prune_tiles", MapLibraryActions::pruneTiles);
        m.put("sl.map.type_save", MapLibraryActions::typeSave);
        m.put("sl.map.type_delete", MapLibraryActions::typeDelete);
    }

    static void mustManage(Req r, String msg) throws ApiException {
        String role = r.me.optString("role");
        if (!"admin".equals(role) && !"manager".equals(role)) throw new ApiException(403, msg);
    }

    static String human(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format(Locale.ROOT, "%.1f KB", bytes / 1024.0);
        return String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024));
    }

    static long tileBytes(Store s) {
        long n = 0;
        for (JSONObject t : s.table("map_tiles")) n += t.optLong("bytes");
        return n;
    }

    /** {files, bytes, bytes_human, max_mb}, or {} while the cache is empty. */
    static JSONObject tile(Store s) throws Exception {
        if (s.table("map_tiles").isEmpty()) return new JSONObject();
        long bytes = tileBytes(s);
        return new JSONObject().put("files", s.table("map_tiles").size()).put("bytes", bytes)
                .put("bytes_human", human(bytes)).put("max_mb", TILE_QUOTA_MB);
    }

    static JSONObject library(Req r) throws Exception {
        JSONArray sources = new JSONArray();
        for (JSONObject src : r.store.table("map_sources")) {
            sources.put(new JSONObject().put("id", src.optInt("id")).put("title", src.optString("name"))
                    .put("sub", "amap_native".equals(src.optString("engine")) ? "内置" : "自定义"));
        }
        JSONArray types = new JSONArray();
        for (JSONObject t : r.store.table("map_types")) {
            types.put(new JSONObject().put("id", t.optInt("id")).put("name", t.optString("name")).put("color", t.optString("color")));
        }
        return new JSONObject().put("tile", tile(r.store)).put("sources", sources).put("types", types);
    }

    /** Drops the least recently used tiles until the cache fits its quota. */
    static JSONObject pruneTiles(Req r) throws Exception {
        mustManage(r, "无权清理瓦片缓存");
        List<JSONObject> tiles = r.store.table("map_tiles");
        List<JSONObject> byUse = new ArrayList<>(tiles);
        byUse.sort((a, b) -> a.optString("used_at").compareTo(b.optString("used_at")));
        long bytes = tileBytes(r.store);
        int removed = 0;
        for (JSONObject t : byUse) {
            if (bytes <= TILE_QUOTA_MB * 1024L * 1024L) break;
            tiles.remove(t);
            bytes -= t.optLong("bytes");
            removed++;
        }
        return new JSONObject().put("removed", removed).put("tile", tile(r.store));
    }

    static JSONObject type(Req r) throws ApiException {
        JSONObject t = r.store.find("map_types", r.params.optInt("id"));
        if (t == null) throw new ApiException(404, "类型不存在");
        return t;
    }

    /** New (no id) or edited type: a name not used by another type, a colour #RRGGBB (blank: the default red). */
    static JSONObject typeSave(Req r) throws Exception {
        mustManage(r, "无权管理标点类型");
        String name = r.str("name");
        if (name.isEmpty()) throw ApiException.bad("请填写名称");
        String color = r.str("color").isEmpty() ? DEFAULT_COLOR : r.str("color");
        if (!color.matches("#[0-9a-fA-F]{6}")) throw ApiException.bad("颜色格式应为 #RRGGBB");
        JSONObject t = r.params.optInt("id") > 0 ? type(r) : new JSONObject();
        JSONObject same = r.store.findBy("map_types", "name", name);
        if (same != null && same != t) throw ApiException.bad("类型名称已存在");
        t.put("name", name).put("color", color);
        if (!t.has("id")) r.store.insert("map_types", t);
        return new JSONObject().put("id", t.optInt("id"));
    }

    static JSONObject typeDelete(Req r) throws Exception {
        mustManage(r, "无权管理标点类型");
        JSONObject t = type(r);
        r.store.table("map_types").remove(t);
        return new JSONObject().put("id", t.optInt("id"));
    }
}
