// Part of the stand-in for the app's backend server (web/api/v2), which can't be had.
package stub.backend;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The line map (线路地图), shared by all accounts. Tables: line_folders {id, name, parent_id (0 = root)},
 * line_markers {id, name, notes, lat, lng, folder_id}, line_tracks {id, name, folder_id, points [{lat, lng}]},
 * line_attachments {entity_type (marker|track), entity_id, filename, file, user_id}, the bytes in Store.media served
 * at /media/<file>. Every account may look and export; admin and manager edit, delete and import; dispatcher and
 * tech_lead edit only; the other roles look only (can_edit, can_delete, can_import).
 */
public final class LineActions {
    static final String FOLDERS = "line_folders";
    static final String MARKERS = "line_markers";
    static final String TRACKS = "line_tracks";
    static final String FILES = "line_attachments";
    static final String CSV_HEAD = "类型,名称,备注,纬度,经度,文件夹,折线点";

    private LineActions() {
    }

    public static void register(Map<String, Action> m) {
        m.put("lines.map_data", LineActions::mapData);
        m.put("lines.folder_save", LineActions::folderSave);
        m.put("lines.folder_delete", LineActions::folderDelete);
        m.put("lines.marker_create", LineActions::markerCreate);
        m.put("lines.marker_update", LineActions::markerUpdate);
        m.put("lines.marker_delete", LineActions::markerDelete);
        m.put("lines.track_create", LineActions::trackCreate);
        m.put("lines.track_delete", LineActions::trackDelete);
        m.put("lines.attachment_list", LineActions::attachmentList);
        m.put("lines.attachment_upload", LineActions::attachmentUpload);
        m.put("lines.attachment_delete", LineActions::attachmentDelete);
        m.put("lines.export", LineActions::export);
        m.put("lines.import", LineActions::importFile);
    }

    // ---- rights

    static String role(Req r) {
        return WorkbenchActions.roleIn(r.me, "gongdan");
    }

    static boolean canEdit(Req r) {
        return List.of("admin", "manager", "dispatcher", "tech_lead").contains(role(r));
    }

    static boolean canDelete(Req r) {
        return List.of("admin", "manager").contains(role(r));
    }

    static boolean canImport(Req r) {
        return canDelete(r);
    }

    static void editor(Req r) throws ApiException {
        if (!canEdit(r)) throw new ApiException(403, "无编辑权限");
    }

    static void deleter(Req r) throws ApiException {
        if (!canDelete(r)) throw new ApiException(403, "无删除权限");
    }

    // ---- folders

    /** The folder and every folder below it. */
    static Set<Integer> subtree(Store s, int folderId) {
        Set<Integer> ids = new HashSet<>();
        ids.add(folderId);
        boolean grew = true;
        while (grew) {
            grew = false;
            for (JSONObject f : s.table(FOLDERS)) {
                if (ids.contains(f.optInt("parent_id")) && ids.add(f.optInt("id"))) grew = true;
            }
        }
        return ids;
    }

    /** The folders as a tree walked top-down, each with its depth (0 at the root). */
    static void walk(Store s, int parent, int depth, JSONArray out) throws Exception {
        for (JSONObject f : s.table(FOLDERS)) {
            if (f.optInt("parent_id") != parent) continue;
            out.put(new JSONObject().put("id", f.optInt("id")).put("name", f.optString("name"))
                    .put("parent_id", parent).put("depth", depth));
            walk(s, f.optInt("id"), depth + 1, out);
        }
    }

    /** "A/B" for folder B inside A; "" for the root. */
    static String path(Store s, int folderId) {
        JSONObject f = s.find(FOLDERS, folderId);
        if (f == null) return "";
        String up = path(s, f.optInt("parent_id"));
        return up.isEmpty() ? f.optString("name") : up + "/" + f.optString("name");
    }

    /** The folder param (0 = root) after checking that it exists. */
    static int folderParam(Req r, String key) throws ApiException {
        int id = r.params.optInt(key);
        if (id > 0 && r.store.find(FOLDERS, id) == null) throw ApiException.bad("文件夹不存在");
        return Math.max(id, 0);
    }

    static JSONObject mapData(Req r) throws Exception {
        Store s = r.store;
        int folder = folderParam(r, "folder_id");
        Set<Integer> in = folder > 0 ? subtree(s, folder) : null;
        JSONArray folders = new JSONArray();
        walk(s, 0, 0, folders);
        JSONArray markers = new JSONArray();
        for (JSONObject m : s.table(MARKERS)) {
            if (in == null || in.contains(m.optInt("folder_id"))) markers.put(marker(m));
        }
        JSONArray tracks = new JSONArray();
        for (JSONObject t : s.table(TRACKS)) {
            if (in == null || in.contains(t.optInt("folder_id"))) tracks.put(track(t));
        }
        return new JSONObject().put("folders", folders).put("markers", markers).put("tracks", tracks)
                .put("can_edit", canEdit(r) ? 1 : 0).put("can_delete", canDelete(r) ? 1 : 0)
                .put("can_import", canImport(r) ? 1 : 0);
    }

    static JSONObject marker(JSONObject m) throws Exception {
        return new JSONObject().put("id", m.optInt("id")).put("title", m.optString("name"))
                .put("name", m.optString("name")).put("notes", m.optString("notes")).put("lat", m.optDouble("lat"))
                .put("lng", m.optDouble("lng")).put("folder_id", m.optInt("folder_id"));
    }

    static JSONObject track(JSONObject t) throws Exception {
        return new JSONObject().put("id", t.optInt("id")).put("title", t.optString("name"))
                .put("name", t.optString("name")).put("folder_id", t.optInt("folder_id"))
                .put("points", new JSONArray(t.optJSONArray("points").toString()));
    }

    /** {name, parent_id?}: a new folder, answers {id}. */
    static JSONObject folderSave(Req r) throws Exception {
        editor(r);
        String name = r.str("name");
        if (name.isEmpty()) throw ApiException.bad("请填写名称");
        int parent = folderParam(r, "parent_id");
        JSONObject f = r.store.insert(FOLDERS, new JSONObject().put("name", name).put("parent_id", parent)
                .put("user_id", r.meId()));
        return new JSONObject().put("id", f.optInt("id"));
    }

    /** {id}: the folder, its folders below, and their markers, lines and attachments. */
    static JSONObject folderDelete(Req r) throws Exception {
        deleter(r);
        int id = r.params.optInt("id");
        if (id <= 0 || r.store.find(FOLDERS, id) == null) throw ApiException.bad("文件夹不存在");
        Set<Integer> ids = subtree(r.store, id);
        int n = 0;
        for (JSONObject m : new ArrayList<>(r.store.table(MARKERS))) {
            if (ids.contains(m.optInt("folder_id"))) n += drop(r.store, MARKERS, "marker", m);
        }
        for (JSONObject t : new ArrayList<>(r.store.table(TRACKS))) {
            if (ids.contains(t.optInt("folder_id"))) n += drop(r.store, TRACKS, "track", t);
        }
        r.store.table(FOLDERS).removeIf(f -> ids.contains(f.optInt("id")));
        return new JSONObject().put("folders", ids.size()).put("items", n);
    }

    /** Removes a marker or line with its attachments; 1. */
    static int drop(Store s, String table, String type, JSONObject row) {
        s.table(table).remove(row);
        s.table(FILES).removeIf(a -> {
            boolean hit = type.equals(a.optString("entity_type")) && a.optInt("entity_id") == row.optInt("id");
            if (hit) s.media.remove(a.optString("file"));
            return hit;
        });
        return 1;
    }

    // ---- markers and lines

    static double coord(Req r, String key, double limit) throws ApiException {
        double v = r.params.optDouble(key, Double.NaN);
        if (Double.isNaN(v) || Math.abs(v) > limit) throw ApiException.bad("坐标无效");
        return v;
    }

    /** {name, notes, lat, lng, folder_id?}: answers {id}. */
    static JSONObject markerCreate(Req r) throws Exception {
        editor(r);
        String name = r.str("name");
        if (name.isEmpty()) throw ApiException.bad("请填写名称");
        double lat = coord(r, "lat", 90);
        double lng = coord(r, "lng", 180);
        int folder = folderParam(r, "folder_id");
        JSONObject m = r.store.insert(MARKERS, new JSONObject().put("name", name).put("notes", r.str("notes"))
                .put("lat", lat).put("lng", lng).put("folder_id", folder).put("user_id", r.meId()));
        return new JSONObject().put("id", m.optInt("id"));
    }

    static JSONObject markerOf(Req r) throws ApiException {
        JSONObject m = r.store.find(MARKERS, r.params.optInt("id"));
        if (m == null) throw ApiException.bad("标点不存在");
        return m;
    }

    /** {id, name, notes}. */
    static JSONObject markerUpdate(Req r) throws Exception {
        editor(r);
        JSONObject m = markerOf(r);
        String name = r.str("name");
        if (name.isEmpty()) throw ApiException.bad("请填写名称");
        m.put("name", name).put("notes", r.str("notes"));
        return marker(m);
    }

    static JSONObject markerDelete(Req r) throws Exception {
        deleter(r);
        drop(r.store, MARKERS, "marker", markerOf(r));
        return new JSONObject();
    }

    /** {name, folder_id?, points [{lat, lng}] (at least 2)}: answers {id}. */
    static JSONObject trackCreate(Req r) throws Exception {
        editor(r);
        String name = r.str("name");
        if (name.isEmpty()) throw ApiException.bad("请填写名称");
        JSONArray in = r.params.optJSONArray("points");
        JSONArray pts = new JSONArray();
        for (int i = 0; in != null && i < in.length(); i++) {
            JSONObject p = in.optJSONObject(i);
            double lat = p == null ? Double.NaN : p.optDouble("lat", Double.NaN);
            double lng = p == null ? Double.NaN : p.optDouble("lng", Double.NaN);
            if (Double.isNaN(lat) || Double.isNaN(lng) || Math.abs(lat) > 90 || Math.abs(lng) > 180) {
                throw ApiException.bad("坐标无效");
            }
            pts.put(new JSONObject().put("lat", lat).put("lng", lng));
        }
        if (pts.length() < 2) throw ApiException.bad("至少需要 2 个点");
        int folder = folderParam(r, "folder_id");
        JSONObject t = r.store.insert(TRACKS, new JSONObject().put("name", name).put("folder_id", folder)
                .put("points", pts).put("user_id", r.meId()));
        return new JSONObject().put("id", t.optInt("id"));
    }

    static JSONObject trackDelete(Req r) throws Exception {
        deleter(r);
        JSONObject t = r.store.find(TRACKS, r.params.optInt("id"));
        if (t == null) throw ApiException.bad("折线不存在");
        drop(r.store, TRACKS, "track", t);
        return new JSONObject();
    }

    // ---- attachments

    /** The entity_type/entity_id params after checking that the marker or line exists. */
    static void entity(Req r) throws ApiException {
        String type = r.str("entity_type");
        int id = r.params.optInt("entity_id");
        if ("marker".equals(type)) {
            if (r.store.find(MARKERS, id) == null) throw ApiException.bad("标点不存在");
        } else if ("track".equals(type)) {
            if (r.store.find(TRACKS, id) == null) throw ApiException.bad("折线不存在");
        } else {
            throw ApiException.bad("附件对象无效");
        }
    }

    /** {entity_type, entity_id}: items {id, title, url, created_at}. */
    static JSONObject attachmentList(Req r) throws Exception {
        entity(r);
        JSONArray items = new JSONArray();
        for (JSONObject a : r.store.table(FILES)) {
            if (!r.str("entity_type").equals(a.optString("entity_type"))
                    || a.optInt("entity_id") != r.params.optInt("entity_id")) continue;
            items.put(new JSONObject().put("id", a.optInt("id")).put("title", a.optString("filename"))
                    .put("url", r.store.mediaUrl(a.optString("file"))).put("created_at", a.optString("created_at")));
        }
        return new JSONObject().put("items", items);
    }

    /** {entity_type, entity_id, file_base64, filename}: answers {id, url}. */
    static JSONObject attachmentUpload(Req r) throws Exception {
        editor(r);
        entity(r);
        byte[] bytes = CmsActions.upload(r);
        return CmsActions.store(r, FILES, "line", new JSONObject().put("entity_type", r.str("entity_type"))
                .put("entity_id", r.params.optInt("entity_id")), bytes);
    }

    static JSONObject attachmentDelete(Req r) throws Exception {
        deleter(r);
        JSONObject a = r.store.find(FILES, r.params.optInt("id"));
        if (a == null) throw ApiException.bad("附件不存在");
        r.store.table(FILES).remove(a);
        r.store.media.remove(a.optString("file"));
        return new JSONObject();
    }

    // ---- export

    /** {format csv|gpx, scope all|folders, folder_id?}: answers {filename, mime, content}. */
    static JSONObject export(Req r) throws Exception {
        Store s = r.store;
        String format = r.str("format").toLowerCase(Locale.ROOT);
        if (!"csv".equals(format) && !"gpx".equals(format)) throw ApiException.bad("不支持的导出格式");
        Set<Integer> in = null;
        if ("folders".equals(r.str("scope"))) {
            int folder = folderParam(r, "folder_id");
            if (folder <= 0) throw ApiException.bad("请选择文件夹");
            in = subtree(s, folder);
        }
        List<JSONObject> markers = new ArrayList<>();
        for (JSONObject m : s.table(MARKERS)) {
            if (in == null || in.contains(m.optInt("folder_id"))) markers.add(m);
        }
        List<JSONObject> tracks = new ArrayList<>();
        for (JSONObject t : s.table(TRACKS)) {
            if (in == null || in.contains(t.optInt("folder_id"))) tracks.add(t);
        }
        if (markers.isEmpty() && tracks.isEmpty()) throw ApiException.bad("没有可导出的标点或折线");
        StringBuilder out = new StringBuilder();
        if ("csv".equals(format)) {
            out.append(CSV_HEAD).append('\n');
            for (JSONObject m : markers) {
                out.append(csvRow("标点", m.optString("name"), m.optString("notes"), num(m.optDouble("lat")),
                        num(m.optDouble("lng")), path(s, m.optInt("folder_id")), ""));
            }
            for (JSONObject t : tracks) {
                StringBuilder pts = new StringBuilder();
                JSONArray p = t.optJSONArray("points");
                for (int i = 0; i < p.length(); i++) {
                    if (i > 0) pts.append(';');
                    pts.append(num(p.getJSONObject(i).optDouble("lat"))).append(' ')
                            .append(num(p.getJSONObject(i).optDouble("lng")));
                }
                out.append(csvRow("折线", t.optString("name"), "", "", "", path(s, t.optInt("folder_id")),
                        pts.toString()));
            }
        } else {
            out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                    .append("<gpx version=\"1.1\" creator=\"evvalia\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n");
            for (JSONObject m : markers) {
                out.append("  <wpt lat=\"").append(num(m.optDouble("lat"))).append("\" lon=\"")
                        .append(num(m.optDouble("lng"))).append("\"><name>").append(xml(m.optString("name")))
                        .append("</name><desc>").append(xml(m.optString("notes"))).append("</desc></wpt>\n");
            }
            for (JSONObject t : tracks) {
                out.append("  <trk><name>").append(xml(t.optString("name"))).append("</name><trkseg>");
                JSONArray p = t.optJSONArray("points");
                for (int i = 0; i < p.length(); i++) {
                    out.append("<trkpt lat=\"").append(num(p.getJSONObject(i).optDouble("lat"))).append("\" lon=\"")
                            .append(num(p.getJSONObject(i).optDouble("lng"))).append("\"/>");
                }
                out.append("</trkseg></trk>\n");
            }
            out.append("</gpx>\n");
        }
        return new JSONObject().put("filename", "lines_map." + format)
                .put("mime", "csv".equals(format) ? "text/csv" : "application/gpx+xml").put("content", out.toString())
                .put("markers", markers.size()).put("tracks", tracks.size());
    }

    static String num(double v) {
        return String.format(Locale.ROOT, "%.6f", v);
    }

    static String xml(String v) {
        return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String csvRow(String... cells) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < cells.length; i++) {
            if (i > 0) b.append(',');
            String c = cells[i];
            b.append(c.matches("(?s).*[,\"\\r\\n].*") ? "\"" + c.replace("\"", "\"\"") + "\"" : c);
        }
        return b.append('\n').toString();
    }

    // ---- import

    /**
     * {mode append|replace, file_base64, filename}: markers and lines read from a CSV (the export's columns, Chinese
     * or English headers), KML (Placemark Point / LineString, Folder names as folders) or GPX (wpt, trk, rte) file;
     * replace first clears the whole map. Answers {count, markers, tracks}.
     */
    static JSONObject importFile(Req r) throws Exception {
        if (!canImport(r)) throw new ApiException(403, "无导入权限");
        byte[] bytes = CmsActions.upload(r);
        String text = new String(bytes, StandardCharsets.UTF_8);
        if (text.startsWith("\uFEFF")) text = text.substring(1);
        String file = r.str("filename").toLowerCase(Locale.ROOT);
        String ext = file.contains(".") ? file.substring(file.lastIndexOf('.') + 1) : "";
        if (!List.of("csv", "kml", "gpx").contains(ext)) {
            // No telling extension (the picker gave no name): an XML file is told by its root element.
            String head = text.trim();
            ext = head.startsWith("<") ? (head.contains("<kml") ? "kml" : head.contains("<gpx") ? "gpx" : "") : "csv";
            if (ext.isEmpty()) throw ApiException.bad("不支持的文件格式（支持 csv/kml/gpx）");
        }
        List<JSONObject> items = new ArrayList<>();
        try {
            if ("csv".equals(ext)) {
                readCsv(text, items);
            } else {
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
                if ("kml".equals(ext)) readKml(doc, items);
                else readGpx(doc, items);
            }
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw ApiException.bad("文件解析失败");
        }
        if (items.isEmpty()) throw ApiException.bad("文件中没有可导入的标点或折线");
        Store s = r.store;
        if ("replace".equals(r.str("mode"))) {
            for (JSONObject a : s.table(FILES)) s.media.remove(a.optString("file"));
            s.table(FILES).clear();
            s.table(MARKERS).clear();
            s.table(TRACKS).clear();
            s.table(FOLDERS).clear();
        }
        int markers = 0;
        int tracks = 0;
        for (JSONObject it : items) {
            int folder = folderFor(r, it.optString("folder"));
            String name = it.optString("name");
            if (it.has("points")) {
                s.insert(TRACKS, new JSONObject().put("name", name.isEmpty() ? "折线" : name).put("folder_id", folder)
                        .put("points", it.getJSONArray("points")).put("user_id", r.meId()));
                tracks++;
            } else {
                s.insert(MARKERS, new JSONObject().put("name", name.isEmpty() ? "标点" : name)
                        .put("notes", it.optString("notes")).put("lat", it.getDouble("lat"))
                        .put("lng", it.getDouble("lng")).put("folder_id", folder).put("user_id", r.meId()));
                markers++;
            }
        }
        return new JSONObject().put("count", markers + tracks).put("markers", markers).put("tracks", tracks);
    }

    /** The folder of a path "A/B", made where missing; 0 for "". */
    static int folderFor(Req r, String path) throws Exception {
        int parent = 0;
        for (String part : path.split("/")) {
            String name = part.trim();
            if (name.isEmpty()) continue;
            JSONObject hit = null;
            for (JSONObject f : r.store.table(FOLDERS)) {
                if (f.optInt("parent_id") == parent && name.equals(f.optString("name"))) hit = f;
            }
            if (hit == null) {
                hit = r.store.insert(FOLDERS, new JSONObject().put("name", name).put("parent_id", parent)
                        .put("user_id", r.meId()));
            }
            parent = hit.optInt("id");
        }
        return parent;
    }

    static boolean valid(double lat, double lng) {
        return !Double.isNaN(lat) && !Double.isNaN(lng) && Math.abs(lat) <= 90 && Math.abs(lng) <= 180
                && (Math.abs(lat) > 1e-4 || Math.abs(lng) > 1e-4);
    }

    static double parse(String v) {
        try {
            return Double.parseDouble(v.trim());
        } catch (Exception e) {
            return Double.NaN;
        }
    }

    /** A marker {name, notes, lat, lng, folder} or line {name, points, folder}; null when its coordinates are bad. */
    static JSONObject item(String name, String notes, String folder, List<double[]> pts) throws Exception {
        JSONObject it = new JSONObject().put("name", name).put("notes", notes).put("folder", folder);
        List<double[]> ok = new ArrayList<>();
        for (double[] p : pts) {
            if (valid(p[0], p[1])) ok.add(p);
        }
        if (ok.size() >= 2) {
            JSONArray arr = new JSONArray();
            for (double[] p : ok) arr.put(new JSONObject().put("lat", p[0]).put("lng", p[1]));
            return it.put("points", arr);
        }
        if (pts.size() != 1 || ok.size() != 1) return null;
        return it.put("lat", ok.get(0)[0]).put("lng", ok.get(0)[1]);
    }

    static void readCsv(String text, List<JSONObject> out) throws Exception {
        List<List<String>> rows = csv(text);
        if (rows.isEmpty()) return;
        List<String> head = new ArrayList<>();
        for (String h : rows.get(0)) head.add(h.trim().toLowerCase(Locale.ROOT));
        int name = col(head, "名称", "name", "title");
        int notes = col(head, "备注", "notes", "desc", "description");
        int lat = col(head, "纬度", "lat", "latitude");
        int lng = col(head, "经度", "lng", "lon", "longitude");
        int folder = col(head, "文件夹", "folder");
        int points = col(head, "折线点", "points");
        if (points < 0 && (lat < 0 || lng < 0)) throw ApiException.bad("CSV 缺少经纬度列");
        for (List<String> row : rows.subList(1, rows.size())) {
            List<double[]> pts = new ArrayList<>();
            String line = cell(row, points);
            if (!line.isEmpty()) {
                for (String p : line.split(";")) {
                    String[] ll = p.trim().split("\\s+");
                    pts.add(new double[]{parse(ll[0]), ll.length > 1 ? parse(ll[1]) : Double.NaN});
                }
            } else {
                pts.add(new double[]{parse(cell(row, lat)), parse(cell(row, lng))});
            }
            JSONObject it = item(cell(row, name), cell(row, notes), cell(row, folder), pts);
            if (it != null) out.add(it);
        }
    }

    static int col(List<String> head, String... names) {
        for (String n : names) {
            if (head.contains(n)) return head.indexOf(n);
        }
        return -1;
    }

    static String cell(List<String> row, int i) {
        return i < 0 || i >= row.size() ? "" : row.get(i).trim();
    }

    /** CSV rows (RFC 4180 quoting); blank lines are skipped. */
    static List<List<String>> csv(String text) {
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted) {
                if (c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') {
                    cell.append('"');
                    i++;
                } else if (c == '"') {
                    quoted = false;
                } else {
                    cell.append(c);
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',') {
                row.add(cell.toString());
                cell.setLength(0);
            } else if (c == '\n' || c == '\r') {
                if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') i++;
                row.add(cell.toString());
                cell.setLength(0);
                if (!(row.size() == 1 && row.get(0).trim().isEmpty())) rows.add(row);
                row = new ArrayList<>();
            } else {
                cell.append(c);
            }
        }
        row.add(cell.toString());
        if (!(row.size() == 1 && row.get(0).trim().isEmpty())) rows.add(row);
        return rows;
    }

    static String child(Element e, String tag) {
        NodeList l = e.getElementsByTagName(tag);
        return l.getLength() == 0 ? "" : l.item(0).getTextContent().trim();
    }

    static void readKml(Document doc, List<JSONObject> out) throws Exception {
        NodeList marks = doc.getElementsByTagName("Placemark");
        for (int i = 0; i < marks.getLength(); i++) {
            Element pm = (Element) marks.item(i);
            // The names of the enclosing Folders, outermost first, make the folder path.
            StringBuilder folder = new StringBuilder();
            for (Node up = pm.getParentNode(); up instanceof Element; up = up.getParentNode()) {
                if ("Folder".equals(((Element) up).getTagName())) {
                    String fn = "";
                    for (Node c = up.getFirstChild(); c != null; c = c.getNextSibling()) {
                        if (c instanceof Element && "name".equals(((Element) c).getTagName())) fn = c.getTextContent().trim();
                    }
                    folder.insert(0, folder.length() == 0 ? fn : fn + "/");
                }
            }
            String name = "";
            for (Node c = pm.getFirstChild(); c != null; c = c.getNextSibling()) {
                if (c instanceof Element && "name".equals(((Element) c).getTagName())) name = c.getTextContent().trim();
            }
            for (String geom : new String[]{"Point", "LineString"}) {
                NodeList g = pm.getElementsByTagName(geom);
                for (int j = 0; j < g.getLength(); j++) {
                    List<double[]> pts = new ArrayList<>();
                    for (String t : child((Element) g.item(j), "coordinates").split("\\s+")) {
                        String[] v = t.split(",");
                        if (v.length >= 2) pts.add(new double[]{parse(v[1]), parse(v[0])});
                    }
                    if ("LineString".equals(geom) && pts.size() < 2) continue;
                    JSONObject it = item(name, child(pm, "description"), folder.toString(), pts);
                    if (it != null) out.add(it);
                }
            }
        }
    }

    static void readGpx(Document doc, List<JSONObject> out) throws Exception {
        NodeList wpts = doc.getElementsByTagName("wpt");
        for (int i = 0; i < wpts.getLength(); i++) {
            Element w = (Element) wpts.item(i);
            String notes = child(w, "desc").isEmpty() ? child(w, "cmt") : child(w, "desc");
            JSONObject it = item(child(w, "name"), notes, "", List.of(point(w)));
            if (it != null) out.add(it);
        }
        for (String[] kind : new String[][]{{"trk", "trkpt"}, {"rte", "rtept"}}) {
            NodeList lines = doc.getElementsByTagName(kind[0]);
            for (int i = 0; i < lines.getLength(); i++) {
                Element t = (Element) lines.item(i);
                List<double[]> pts = new ArrayList<>();
                NodeList ps = t.getElementsByTagName(kind[1]);
                for (int j = 0; j < ps.getLength(); j++) pts.add(point((Element) ps.item(j)));
                if (pts.size() < 2) continue;
                String name = "";
                for (Node c = t.getFirstChild(); c != null; c = c.getNextSibling()) {
                    if (c instanceof Element && "name".equals(((Element) c).getTagName())) name = c.getTextContent().trim();
                }
                JSONObject it = item(name, "", "", pts);
                if (it != null) out.add(it);
            }
        }
    }

    static double[] point(Element e) {
        return new double[]{parse(e.getAttribute("lat")), parse(e.getAttribute("lon"))};
    }
}
