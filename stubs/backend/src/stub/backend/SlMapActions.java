// Part of the stand-in for the app's backend server (web/api/v2), which can't be had.
package stub.backend;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The project map (项目地图) of an evvalia project (table sl_projects). Tables: sl_map_folders {project_id, name,
 * parent_id (0 = top), kind (markers|tracks: the project's default folder for new markers / tracks)},
 * sl_map_markers {project_id, name, notes, lat, lng, folder_id, type_id, voice_file}, sl_map_photos {marker_id,
 * filename, file}, sl_map_tracks {project_id, name, folder_id, points [{lat, lng}]}, sl_map_shares {project_id, title,
 * token, password, expires_at, revoked}, sl_map_prefs {user_id, project_id (the map last opened), source_id (the
 * default base map)}; uploads are in Store.media, served at /media/<file>. Deleting a folder, marker or track sets its
 * deleted_at (the trash) until restored. The base-map sources (map_sources) and marker types (map_types) are the map
 * library's (MapLibraryActions keeps the types). Every account looks; the evvalia admin and manager edit (can_edit).
 */
public final class SlMapActions {
    static final String FOLDERS = "sl_map_folders";
    static final String MARKERS = "sl_map_markers";
    static final String PHOTOS = "sl_map_photos";
    static final String TRACKS = "sl_map_tracks";
    static final String SHARES = "sl_map_shares";
    static final String PREFS = "sl_map_prefs";
    /** Customers and splitter boxes within this distance of the project are overlaid. */
    static final double OVERLAY_METRES = 5000;

    private SlMapActions() {
    }

    public static void register(Map<String, Action> m) {
        m.put("sl.map.bootstrap", SlMapActions::bootstrap);
        m.put("sl.map.folder_save", SlMapActions::folderSave);
        m.put("sl.map.folder_delete", SlMapActions::folderDelete);
        m.put("sl.map.marker_save", SlMapActions::markerSave);
        m.put("sl.map.marker_delete", r -> trash(r, MARKERS, "标点不存在"));
        m.put("sl.map.batch_move", SlMapActions::batchMove);
        m.put("sl.map.photo_save", SlMapActions::photoSave);
        m.put("sl.map.voice_save", SlMapActions::voiceSave);
        m.put("sl.map.track_save", SlMapActions::trackSave);
        m.put("sl.map.track_delete", r -> trash(r, TRACKS, "轨迹不存在"));
        m.put("sl.map.sources", SlMapActions::sources);
        m.put("sl.map.source_default", SlMapActions::sourceDefault);
        m.put("sl.map.types", SlMapActions::types);
        m.put("sl.map.overlay", SlMapActions::overlay);
        m.put("sl.map.export", SlMapActions::export);
        m.put("sl.map.import", SlMapActions::importFile);
        m.put("sl.map.share_create", SlMapActions::shareCreate);
        m.put("sl.map.share_list", SlMapActions::shareList);
        m.put("sl.map.share_revoke", SlMapActions::shareRevoke);
        m.put("sl.map.trash", SlMapActions::trashList);
        m.put("sl.map.restore", SlMapActions::restore);
    }

    // ---- rights, project, rows

    static boolean canEdit(Req r) {
        String role = WorkbenchActions.roleIn(r.me, "evvalia");
        return "admin".equals(role) || "manager".equals(role);
    }

    static void editor(Req r) throws ApiException {
        if (!canEdit(r)) throw new ApiException(403, "无编辑权限");
    }

    static JSONObject project(Req r) throws ApiException {
        JSONObject p = r.store.find("sl_projects", r.params.optInt("project_id"));
        if (p == null) throw new ApiException(404, "项目不存在");
        return p;
    }

    static boolean live(JSONObject row) {
        return row.optString("deleted_at").isEmpty();
    }

    /** The live row of the project with the param's id, or null. */
    static JSONObject rowOf(Req r, String table, int id) {
        JSONObject row = r.store.find(table, id);
        return row != null && live(row) && row.optInt("project_id") == r.params.optInt("project_id") ? row : null;
    }

    /** The folder param: 0 (top) or a live folder of the project. */
    static int folderParam(Req r, String key) throws ApiException {
        int id = r.params.optInt(key);
        if (id > 0 && rowOf(r, FOLDERS, id) == null) throw ApiException.bad("文件夹不存在");
        return Math.max(id, 0);
    }

    /** The account's row of sl_map_prefs, made when missing. */
    static JSONObject prefs(Req r) throws Exception {
        JSONObject p = r.store.findBy(PREFS, "user_id", String.valueOf(r.meId()));
        return p != null ? p : r.store.insert(PREFS, new JSONObject().put("user_id", r.meId()));
    }

    static double coord(Req r, String key, double limit) throws ApiException {
        double v = r.params.optDouble(key, Double.NaN);
        if (Double.isNaN(v) || Math.abs(v) > limit) throw ApiException.bad("坐标无效");
        return v;
    }

    static byte[] decode(Req r, String key, String emptyMsg) throws ApiException {
        String b64 = r.str(key);
        if (b64.isEmpty()) throw ApiException.bad(emptyMsg);
        try {
            return Base64.getMimeDecoder().decode(b64);
        } catch (IllegalArgumentException e) {
            throw ApiException.bad("文件数据无效");
        }
    }

    // ---- bootstrap

    /** The live folders of the project under parent, walked top-down with their depth. */
    static void walk(Store s, int project, int parent, int depth, List<JSONObject> out) throws Exception {
        for (JSONObject f : s.table(FOLDERS)) {
            if (f.optInt("project_id") != project || f.optInt("parent_id") != parent || !live(f)) continue;
            out.add(new JSONObject(f.toString()).put("depth", depth));
            walk(s, project, f.optInt("id"), depth + 1, out);
        }
    }

    static int defaultFolder(Store s, int project, String kind) {
        for (JSONObject f : s.table(FOLDERS)) {
            if (f.optInt("project_id") == project && live(f) && kind.equals(f.optString("kind"))) return f.optInt("id");
        }
        return 0;
    }

    static JSONObject marker(Store s, JSONObject m) throws Exception {
        JSONObject type = s.find("map_types", m.optInt("type_id"));
        JSONArray photos = new JSONArray();
        for (JSONObject p : s.table(PHOTOS)) {
            if (p.optInt("marker_id") != m.optInt("id")) continue;
            photos.put(new JSONObject().put("id", p.optInt("id")).put("url", s.mediaUrl(p.optString("file")))
                    .put("period_label", CmsActions.day(p)));
        }
        return new JSONObject().put("id", m.optInt("id")).put("name", m.optString("name"))
                .put("notes", m.optString("notes")).put("lat", m.optDouble("lat")).put("lng", m.optDouble("lng"))
                .put("folder_id", m.optInt("folder_id")).put("type_id", type == null ? 0 : type.optInt("id"))
                .put("type_name", type == null ? "" : type.optString("name"))
                .put("color", type == null ? "" : type.optString("color"))
                .put("voice_url", m.optString("voice_file").isEmpty() ? "" : s.mediaUrl(m.optString("voice_file")))
                .put("photos", photos);
    }

    /** {project_id}: folders, markers and tracks of the project; remembers the project for sl.map.overlay. */
    static JSONObject bootstrap(Req r) throws Exception {
        Store s = r.store;
        int project = project(r).optInt("id");
        prefs(r).put("project_id", project);
        List<JSONObject> folders = new ArrayList<>();
        walk(s, project, 0, 0, folders);
        JSONArray markers = new JSONArray();
        for (JSONObject m : s.table(MARKERS)) {
            if (m.optInt("project_id") == project && live(m)) markers.put(marker(s, m));
        }
        JSONArray tracks = new JSONArray();
        for (JSONObject t : s.table(TRACKS)) {
            if (t.optInt("project_id") != project || !live(t)) continue;
            tracks.put(new JSONObject().put("id", t.optInt("id")).put("title", t.optString("name"))
                    .put("name", t.optString("name")).put("folder_id", t.optInt("folder_id"))
                    .put("points", new JSONArray(t.getJSONArray("points").toString())));
        }
        return new JSONObject().put("can_edit", canEdit(r) ? 1 : 0)
                .put("default_folder_id", defaultFolder(s, project, "markers"))
                .put("default_track_folder_id", defaultFolder(s, project, "tracks"))
                .put("folders", new JSONArray(folders)).put("markers", markers).put("tracks", tracks);
    }

    // ---- folders

    /** {project_id, name, parent_id?}: answers {id}. */
    static JSONObject folderSave(Req r) throws Exception {
        editor(r);
        int project = project(r).optInt("id");
        String name = r.str("name");
        if (name.isEmpty()) throw ApiException.bad("请填写名称");
        int parent = folderParam(r, "parent_id");
        for (JSONObject f : r.store.table(FOLDERS)) {
            if (f.optInt("project_id") == project && f.optInt("parent_id") == parent && live(f)
                    && name.equals(f.optString("name"))) throw ApiException.bad("同级已有同名文件夹");
        }
        JSONObject f = r.store.insert(FOLDERS, new JSONObject().put("project_id", project).put("name", name)
                .put("parent_id", parent).put("kind", "").put("user_id", r.meId()));
        return new JSONObject().put("id", f.optInt("id"));
    }

    /** {project_id, id}: an empty folder that is not a default one goes to the trash. */
    static JSONObject folderDelete(Req r) throws Exception {
        editor(r);
        project(r);
        JSONObject f = rowOf(r, FOLDERS, r.params.optInt("id"));
        if (f == null) throw ApiException.bad("文件夹不存在");
        if (!f.optString("kind").isEmpty()) throw ApiException.bad("默认文件夹不能删除");
        for (String table : new String[]{FOLDERS, MARKERS, TRACKS}) {
            for (JSONObject row : r.store.table(table)) {
                int in = FOLDERS.equals(table) ? row.optInt("parent_id") : row.optInt("folder_id");
                if (in == f.optInt("id") && live(row)) throw ApiException.bad("文件夹非空，请先移走其中的内容");
            }
        }
        f.put("deleted_at", Store.now());
        return new JSONObject().put("id", f.optInt("id"));
    }

    // ---- markers

    /**
     * New {project_id, name, lat, lng, folder_id?, type_id?} or edited {project_id, id, name, notes, lat, lng} marker;
     * an edit keeps the folder and type it is not sent. Answers {id}.
     */
    static JSONObject markerSave(Req r) throws Exception {
        editor(r);
        int project = project(r).optInt("id");
        String name = r.str("name");
        if (name.isEmpty()) throw ApiException.bad("请填写名称");
        double lat = coord(r, "lat", 90);
        double lng = coord(r, "lng", 180);
        JSONObject m;
        if (r.params.optInt("id") > 0) {
            m = rowOf(r, MARKERS, r.params.optInt("id"));
            if (m == null) throw ApiException.bad("标点不存在");
        } else {
            m = new JSONObject().put("project_id", project).put("folder_id", 0).put("type_id", 0)
                    .put("voice_file", "").put("user_id", r.meId());
        }
        if (r.params.has("folder_id")) m.put("folder_id", folderParam(r, "folder_id"));
        if (r.params.optInt("type_id") > 0) {
            if (r.store.find("map_types", r.params.optInt("type_id")) == null) throw ApiException.bad("类型不存在");
            m.put("type_id", r.params.optInt("type_id"));
        }
        m.put("name", name).put("notes", r.str("notes")).put("lat", lat).put("lng", lng);
        if (!m.has("id")) r.store.insert(MARKERS, m);
        return new JSONObject().put("id", m.optInt("id"));
    }

    /** {project_id, folder_id, marker_ids}: answers {moved}. */
    static JSONObject batchMove(Req r) throws Exception {
        editor(r);
        project(r);
        int folder = folderParam(r, "folder_id");
        JSONArray ids = r.params.optJSONArray("marker_ids");
        if (ids == null || ids.length() == 0) throw ApiException.bad("请选择标点");
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) {
            JSONObject m = rowOf(r, MARKERS, ids.optInt(i));
            if (m == null) throw ApiException.bad("标点不存在");
            rows.add(m);
        }
        for (JSONObject m : rows) m.put("folder_id", folder);
        return new JSONObject().put("moved", rows.size());
    }

    static JSONObject markerParam(Req r) throws ApiException {
        project(r);
        JSONObject m = rowOf(r, MARKERS, r.params.optInt("marker_id"));
        if (m == null) throw ApiException.bad("标点不存在");
        return m;
    }

    /** {project_id, marker_id, image_base64, filename}: answers {id, url}. */
    static JSONObject photoSave(Req r) throws Exception {
        editor(r);
        JSONObject m = markerParam(r);
        byte[] bytes = decode(r, "image_base64", "请选择照片");
        return CmsActions.store(r, PHOTOS, "slmap-photo", new JSONObject().put("marker_id", m.optInt("id")), bytes);
    }

    /** {project_id, marker_id, file_base64, filename}: the marker's voice note (a new one replaces it); answers {url}. */
    static JSONObject voiceSave(Req r) throws Exception {
        editor(r);
        JSONObject m = markerParam(r);
        byte[] bytes = decode(r, "file_base64", "录音为空");
        String name = r.str("filename").toLowerCase(Locale.ROOT);
        String ext = name.matches(".*\\.[a-z0-9]{1,8}") ? name.substring(name.lastIndexOf('.')) : ".m4a";
        r.store.media.remove(m.optString("voice_file"));
        String file = "slmap-voice-" + m.optInt("id") + "-" + r.store.hex(4) + ext;
        r.store.media.put(file, bytes);
        m.put("voice_file", file);
        return new JSONObject().put("url", r.store.mediaUrl(file));
    }

    // ---- tracks

    /** {project_id, name, folder_id?, points [{lat, lng}] (at least 2)}: answers {id}. */
    static JSONObject trackSave(Req r) throws Exception {
        editor(r);
        int project = project(r).optInt("id");
        String name = r.str("name");
        if (name.isEmpty()) throw ApiException.bad("请填写名称");
        JSONArray in = r.params.optJSONArray("points");
        JSONArray pts = new JSONArray();
        for (int i = 0; in != null && i < in.length(); i++) {
            JSONObject p = in.optJSONObject(i);
            double lat = p == null ? Double.NaN : p.optDouble("lat", Double.NaN);
            double lng = p == null ? Double.NaN : p.optDouble("lng", Double.NaN);
            if (!LineActions.valid(lat, lng)) throw ApiException.bad("坐标无效");
            pts.put(new JSONObject().put("lat", lat).put("lng", lng));
        }
        if (pts.length() < 2) throw ApiException.bad("至少 2 个点");
        JSONObject t = r.store.insert(TRACKS, new JSONObject().put("project_id", project).put("name", name)
                .put("folder_id", folderParam(r, "folder_id")).put("points", pts).put("user_id", r.meId()));
        return new JSONObject().put("id", t.optInt("id"));
    }

    /** {project_id, id}: the marker or track goes to the trash. */
    static JSONObject trash(Req r, String table, String missing) throws Exception {
        editor(r);
        project(r);
        JSONObject row = rowOf(r, table, r.params.optInt("id"));
        if (row == null) throw ApiException.bad(missing);
        row.put("deleted_at", Store.now());
        return new JSONObject().put("id", row.optInt("id"));
    }

    // ---- layers

    /** Items of map_sources; is_default marks the account's default. */
    static JSONObject sources(Req r) throws Exception {
        int mine = prefs(r).optInt("source_id");
        JSONArray items = new JSONArray();
        for (JSONObject src : r.store.table("map_sources")) {
            items.put(new JSONObject(src.toString()).put("is_default", src.optInt("id") == mine ? 1 : 0));
        }
        return new JSONObject().put("items", items);
    }

    /** {source_id}: the account's default base map. */
    static JSONObject sourceDefault(Req r) throws Exception {
        JSONObject src = r.store.find("map_sources", r.params.optInt("source_id"));
        if (src == null) throw new ApiException(404, "底图源不存在");
        prefs(r).put("source_id", src.optInt("id"));
        return new JSONObject().put("source_id", src.optInt("id"));
    }

    static JSONObject types(Req r) throws Exception {
        JSONArray items = new JSONArray();
        for (JSONObject t : r.store.table("map_types")) {
            items.put(new JSONObject().put("id", t.optInt("id")).put("name", t.optString("name"))
                    .put("color", t.optString("color")));
        }
        return new JSONObject().put("items", items);
    }

    /** Great-circle distance in metres. */
    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double a = Math.pow(Math.sin((p2 - p1) / 2), 2)
                + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        return 2 * 6371000d * Math.asin(Math.sqrt(a));
    }

    static JSONArray near(Store s, String table, JSONObject p) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject row : s.table(table)) {
            if (!row.has("loc_lat") || !row.has("loc_lng")) continue;
            double d = metres(p.optDouble("loc_lat"), p.optDouble("loc_lng"), row.optDouble("loc_lat"), row.optDouble("loc_lng"));
            if (d > OVERLAY_METRES) continue;
            out.put(new JSONObject().put("id", row.optInt("id")).put("name", row.optString("name"))
                    .put("lat", row.optDouble("loc_lat")).put("lng", row.optDouble("loc_lng")).put("distance_m", Math.round(d)));
        }
        return out;
    }

    /** {}: customers and splitter boxes within OVERLAY_METRES of the project whose map the account opened last. */
    static JSONObject overlay(Req r) throws Exception {
        JSONObject p = r.store.find("sl_projects", prefs(r).optInt("project_id"));
        if (p == null) throw ApiException.bad("请先打开项目地图");
        if (!p.has("loc_lat") || !p.has("loc_lng")) throw ApiException.bad("项目未设置位置");
        return new JSONObject().put("customers", near(r.store, "customers", p)).put("splitters", near(r.store, "splitters", p));
    }

    // ---- files

    static void coords(StringBuilder out, double lat, double lng) {
        out.append(LineActions.num(lng)).append(',').append(LineActions.num(lat)).append(",0");
    }

    /** The placemarks of folder parent (0 = top) and, as nested Folders, the folders below it. */
    static void kml(Store s, int project, int parent, StringBuilder out) throws Exception {
        for (JSONObject m : s.table(MARKERS)) {
            if (m.optInt("project_id") != project || m.optInt("folder_id") != parent || !live(m)) continue;
            out.append("<Placemark><name>").append(LineActions.xml(m.optString("name"))).append("</name><description>")
                    .append(LineActions.xml(m.optString("notes"))).append("</description><Point><coordinates>");
            coords(out, m.optDouble("lat"), m.optDouble("lng"));
            out.append("</coordinates></Point></Placemark>\n");
        }
        for (JSONObject t : s.table(TRACKS)) {
            if (t.optInt("project_id") != project || t.optInt("folder_id") != parent || !live(t)) continue;
            out.append("<Placemark><name>").append(LineActions.xml(t.optString("name")))
                    .append("</name><LineString><coordinates>");
            JSONArray p = t.optJSONArray("points");
            for (int i = 0; i < p.length(); i++) {
                if (i > 0) out.append(' ');
                coords(out, p.optJSONObject(i).optDouble("lat"), p.optJSONObject(i).optDouble("lng"));
            }
            out.append("</coordinates></LineString></Placemark>\n");
        }
        for (JSONObject f : s.table(FOLDERS)) {
            if (f.optInt("project_id") != project || f.optInt("parent_id") != parent || !live(f)) continue;
            out.append("<Folder><name>").append(LineActions.xml(f.optString("name"))).append("</name>\n");
            kml(s, project, f.optInt("id"), out);
            out.append("</Folder>\n");
        }
    }

    /** {project_id, format kml|kmz}: answers {filename, mime, content (kml) | content_base64 (kmz)}. */
    static JSONObject export(Req r) throws Exception {
        JSONObject p = project(r);
        int project = p.optInt("id");
        String format = r.str("format").toLowerCase(Locale.ROOT);
        if (!"kml".equals(format) && !"kmz".equals(format)) throw ApiException.bad("不支持的导出格式");
        boolean any = false;
        for (String table : new String[]{MARKERS, TRACKS}) {
            for (JSONObject row : r.store.table(table)) any |= row.optInt("project_id") == project && live(row);
        }
        if (!any) throw ApiException.bad("没有可导出的标点或轨迹");
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>")
                .append(LineActions.xml(p.optString("name"))).append("</name>\n");
        kml(r.store, project, 0, out);
        out.append("</Document></kml>\n");
        String base = "project_map_" + project;
        if ("kml".equals(format)) {
            return new JSONObject().put("filename", base + ".kml").put("mime", "application/vnd.google-earth.kml+xml")
                    .put("content", out.toString());
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(zip)) {
            z.putNextEntry(new ZipEntry("doc.kml"));
            z.write(out.toString().getBytes(StandardCharsets.UTF_8));
            z.closeEntry();
        }
        return new JSONObject().put("filename", base + ".kmz").put("mime", "application/vnd.google-earth.kmz")
                .put("content_base64", Base64.getEncoder().encodeToString(zip.toByteArray()));
    }

    /** The folder of path "A/B" below parent, made where missing. */
    static int folderFor(Req r, int project, int parent, String path) throws Exception {
        for (String part : path.split("/")) {
            String name = part.trim();
            if (name.isEmpty()) continue;
            JSONObject hit = null;
            for (JSONObject f : r.store.table(FOLDERS)) {
                if (f.optInt("project_id") == project && f.optInt("parent_id") == parent && live(f)
                        && name.equals(f.optString("name"))) hit = f;
            }
            if (hit == null) {
                hit = r.store.insert(FOLDERS, new JSONObject().put("project_id", project).put("name", name)
                        .put("parent_id", parent).put("kind", "").put("user_id", r.meId()));
            }
            parent = hit.optInt("id");
        }
        return parent;
    }

    /**
     * {project_id, folder_id?, file_base64, filename (.kml|.gpx|.csv)}: its markers and tracks go into the folder (KML
     * Folders below it as folders). Answers {count, markers, tracks}.
     */
    static JSONObject importFile(Req r) throws Exception {
        editor(r);
        int project = project(r).optInt("id");
        int folder = folderParam(r, "folder_id");
        String file = r.str("filename").toLowerCase(Locale.ROOT);
        String ext = file.contains(".") ? file.substring(file.lastIndexOf('.') + 1) : "";
        if (!List.of("kml", "gpx", "csv").contains(ext)) throw ApiException.bad("不支持的文件格式（支持 kml/gpx/csv）");
        String text = new String(decode(r, "file_base64", "请选择文件"), StandardCharsets.UTF_8);
        if (text.startsWith("\uFEFF")) text = text.substring(1);
        List<JSONObject> items = new ArrayList<>();
        try {
            if ("csv".equals(ext)) {
                LineActions.readCsv(text, items);
            } else {
                org.w3c.dom.Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
                if ("kml".equals(ext)) LineActions.readKml(doc, items);
                else LineActions.readGpx(doc, items);
            }
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw ApiException.bad("文件解析失败");
        }
        if (items.isEmpty()) throw ApiException.bad("文件中没有可导入的标点或轨迹");
        int markers = 0;
        for (JSONObject it : items) {
            int in = folderFor(r, project, folder, it.optString("folder"));
            String name = it.optString("name");
            if (it.has("points")) {
                r.store.insert(TRACKS, new JSONObject().put("project_id", project).put("name", name.isEmpty() ? "轨迹" : name)
                        .put("folder_id", in).put("points", it.getJSONArray("points")).put("user_id", r.meId()));
            } else {
                r.store.insert(MARKERS, new JSONObject().put("project_id", project).put("name", name.isEmpty() ? "标点" : name)
                        .put("notes", it.optString("notes")).put("lat", it.getDouble("lat")).put("lng", it.getDouble("lng"))
                        .put("folder_id", in).put("type_id", 0).put("voice_file", "").put("user_id", r.meId()));
                markers++;
            }
        }
        return new JSONObject().put("count", items.size()).put("markers", markers).put("tracks", items.size() - markers);
    }

    // ---- share links

    static JSONObject share(Store s, JSONObject sh) throws Exception {
        return new JSONObject().put("id", sh.optInt("id")).put("title", sh.optString("title"))
                .put("url", s.baseUrl + "/web/share/map.php?token=" + sh.optString("token"))
                .put("expires_at", sh.optString("expires_at")).put("revoked", sh.optInt("revoked"))
                .put("has_password", sh.optString("password").isEmpty() ? 0 : 1)
                .put("expired", sh.optString("expires_at").compareTo(Store.now()) < 0 ? 1 : 0);
    }

    /** {project_id, title, days (1-365), password?}: answers {id, url, expires_at}. */
    static JSONObject shareCreate(Req r) throws Exception {
        editor(r);
        int project = project(r).optInt("id");
        String title = r.str("title");
        if (title.isEmpty()) throw ApiException.bad("请填写分享标题");
        int days = r.params.optInt("days");
        if (days < 1 || days > 365) throw ApiException.bad("有效天数应为 1-365");
        JSONObject sh = r.store.insert(SHARES, new JSONObject().put("project_id", project).put("title", title)
                .put("token", r.store.hex(12)).put("password", r.params.optString("password", ""))
                .put("expires_at", Store.time(System.currentTimeMillis() + days * 86_400_000L)).put("revoked", 0)
                .put("user_id", r.meId()));
        return share(r.store, sh);
    }

    /** {project_id}: the project's share links, newest first. */
    static JSONObject shareList(Req r) throws Exception {
        int project = project(r).optInt("id");
        JSONArray items = new JSONArray();
        List<JSONObject> all = r.store.table(SHARES);
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).optInt("project_id") == project) items.put(share(r.store, all.get(i)));
        }
        return new JSONObject().put("items", items);
    }

    static JSONObject shareRevoke(Req r) throws Exception {
        editor(r);
        project(r);
        JSONObject sh = r.store.find(SHARES, r.params.optInt("id"));
        if (sh == null || sh.optInt("project_id") != r.params.optInt("project_id")) throw ApiException.bad("分享不存在");
        if (sh.optInt("revoked") == 1) throw ApiException.bad("该分享已作废");
        sh.put("revoked", 1);
        return new JSONObject().put("id", sh.optInt("id"));
    }

    // ---- trash

    static final String[][] KINDS = {{"marker", MARKERS, "标点"}, {"track", TRACKS, "轨迹"}, {"folder", FOLDERS, "文件夹"}};

    /** {project_id}: the deleted folders, markers and tracks, last deleted first. */
    static JSONObject trashList(Req r) throws Exception {
        int project = project(r).optInt("id");
        List<JSONObject> rows = new ArrayList<>();
        for (String[] k : KINDS) {
            for (JSONObject row : r.store.table(k[1])) {
                if (row.optInt("project_id") != project || live(row)) continue;
                rows.add(new JSONObject().put("id", row.optInt("id")).put("item_type", k[0])
                        .put("title", k[2] + " · " + row.optString("name")).put("deleted_at", row.optString("deleted_at")));
            }
        }
        rows.sort((a, b) -> b.optString("deleted_at").compareTo(a.optString("deleted_at")));
        return new JSONObject().put("items", new JSONArray(rows));
    }

    /** {project_id, id, item_type}: back from the trash; into the top folder when its folder is gone. */
    static JSONObject restore(Req r) throws Exception {
        editor(r);
        project(r);
        String[] kind = null;
        for (String[] k : KINDS) {
            if (k[0].equals(r.str("item_type"))) kind = k;
        }
        if (kind == null) throw ApiException.bad("类型无效");
        JSONObject row = r.store.find(kind[1], r.params.optInt("id"));
        if (row == null || live(row) || row.optInt("project_id") != r.params.optInt("project_id")) {
            throw ApiException.bad("回收站中没有该项");
        }
        String up = FOLDERS.equals(kind[1]) ? "parent_id" : "folder_id";
        if (row.optInt(up) > 0 && rowOf(r, FOLDERS, row.optInt(up)) == null) row.put(up, 0);
        row.remove("deleted_at");
        return new JSONObject().put("id", row.optInt("id"));
    }
}
