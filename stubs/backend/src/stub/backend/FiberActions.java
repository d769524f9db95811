// Part of the stand-in for the app's backend server (web/api/v2), which can't be had.
package stub.backend;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fibre records of the splitter boxes (see SplitterMapActions for the boxes and who may see or record them).
 * Tables: fiber_cables {from_box_id, name, tube_count, cores_per_tube, core_count, color?, path? [{lat,lng}],
 * cores [{core_no, tube_no, splice_status open|fused|reserved, secondary_box_id, notes}]} — a cable leaves a box
 * and its cores feed the box's second-level boxes (parent_box_id); fiber_sites {site_type "box", site_id,
 * inlet_count, left_count, right_count, left/right [{no, color}], links [{from_kind, from_ref, from_port,
 * to_kind, to_ref, to_port}]} — the splice diagram of a box; fiber_splitters {site_ref, ratio, label, sort_order}.
 * Colours are indexes into the 12 standard fibre colours.
 */
public final class FiberActions {
    static final String[] COLORS = {"蓝", "橙", "绿", "棕", "灰", "白", "红", "黑", "黄", "紫", "粉", "青"};
    static final String[] HEX = {"#1677FF", "#FA8C16", "#52C41A", "#8B5A2B", "#8C8C8C", "#FFFFFF",
            "#F5222D", "#000000", "#FADB14", "#722ED1", "#EB2F96", "#13C2C2"};
    static final List<String> SPLICE = List.of("open", "fused", "reserved");
    static final List<Integer> RATIOS = List.of(2, 4, 8, 16, 32);
    static final List<String> KINDS = List.of("left", "right", "splitter");
    static final int MAX_CORES = 288;

    private FiberActions() {
    }

    public static void register(Map<String, Action> m) {
        m.put("fiber.box_level_save", FiberActions::boxLevelSave);
        m.put("fiber.site_get", FiberActions::siteGet);
        m.put("fiber.site_save", FiberActions::siteSave);
        m.put("fiber.site_sequential", FiberActions::siteSequential);
        m.put("fiber.cables_list", FiberActions::cablesList);
        m.put("fiber.cable_save", FiberActions::cableSave);
        m.put("fiber.cores_get", FiberActions::coresGet);
        m.put("fiber.cores_save", FiberActions::coresSave);
    }

    // ---- box level

    /** Level 1 has no parent; level 2 hangs under a level-1 box or none. A box with second-level boxes stays level 1. */
    static JSONObject boxLevelSave(Req r) throws Exception {
        SplitterMapActions.mustEdit(r, "无权编辑分光箱");
        JSONObject b = SplitterMapActions.box(r, "box_id");
        int level = r.params.optInt("box_level");
        if (level != 1 && level != 2) throw ApiException.bad("箱级别无效");
        int parent = level == 1 ? 0 : r.params.optInt("parent_box_id");
        if (level == 2) {
            if (!children(r.store, b.optInt("id")).isEmpty()) throw ApiException.bad("该箱下联有二级箱，不能改为二级");
            if (parent != 0) {
                JSONObject p = r.store.find("splitters", parent);
                if (p == null || parent == b.optInt("id") || SplitterMapActions.level(p) != 1) {
                    throw ApiException.bad("上级箱须为一级箱");
                }
            }
        }
        b.put("box_level", level).put("parent_box_id", parent);
        return new JSONObject().put("box_level", level).put("parent_box_id", parent);
    }

    /** The second-level boxes under a box. */
    static List<JSONObject> children(Store s, int boxId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject b : s.table("splitters")) {
            if (boxId > 0 && b.optInt("parent_box_id") == boxId && SplitterMapActions.level(b) == 2) out.add(b);
        }
        return out;
    }

    // ---- splice diagram of a box

    static JSONObject siteBox(Req r) throws ApiException {
        if (!"box".equals(r.str("site_type"))) throw ApiException.bad("站点类型无效");
        return SplitterMapActions.box(r, "site_id");
    }

    static JSONObject site(Store s, int boxId) {
        for (JSONObject x : s.table("fiber_sites")) {
            if ("box".equals(x.optString("site_type")) && x.optInt("site_id") == boxId) return x;
        }
        return null;
    }

    static List<JSONObject> splitters(Store s, JSONObject site) {
        List<JSONObject> out = new ArrayList<>();
        if (site == null) return out;
        for (JSONObject x : s.table("fiber_splitters")) {
            if (x.optInt("site_ref") == site.optInt("id")) out.add(x);
        }
        out.sort((a, b) -> Integer.compare(a.optInt("sort_order"), b.optInt("sort_order")));
        return out;
    }

    /** Ports 1..count with the colour saved for each, else the cyclic default. */
    static JSONArray sides(JSONArray saved, int count) throws Exception {
        JSONArray out = new JSONArray();
        for (int no = 1; no <= count; no++) {
            int color = (no - 1) % COLORS.length;
            for (int k = 0; saved != null && k < saved.length(); k++) {
                if (saved.getJSONObject(k).optInt("no") == no) color = saved.getJSONObject(k).optInt("color");
            }
            out.put(new JSONObject().put("no", no).put("color", color));
        }
        return out;
    }

    /** The diagram as fiber.site_get answers it; a box without one gets 12 in, 12 out, 2 inlets and nothing joined. */
    static JSONObject siteView(Store s, JSONObject box) throws Exception {
        JSONObject site = site(s, box.optInt("id"));
        int left = site == null ? 12 : site.optInt("left_count");
        int right = site == null ? 12 : site.optInt("right_count");
        JSONArray palette = new JSONArray();
        for (int i = 0; i < COLORS.length; i++) palette.put(new JSONObject().put("name", COLORS[i]).put("hex", HEX[i]));
        JSONArray spl = new JSONArray();
        for (JSONObject x : splitters(s, site)) {
            spl.put(new JSONObject().put("id", x.optInt("id")).put("ratio", x.optInt("ratio"))
                    .put("label", x.optString("label")).put("sort_order", x.optInt("sort_order")));
        }
        JSONArray links = new JSONArray();
        JSONArray saved = site == null ? null : site.optJSONArray("links");
        for (int k = 0; saved != null && k < saved.length(); k++) {
            JSONObject l = saved.getJSONObject(k);
            links.put(new JSONObject()
                    .put("from", new JSONObject().put("kind", l.optString("from_kind")).put("ref", l.optInt("from_ref")).put("port", l.optInt("from_port")))
                    .put("to", new JSONObject().put("kind", l.optString("to_kind")).put("ref", l.optInt("to_ref")).put("port", l.optInt("to_port"))));
        }
        return new JSONObject().put("site_type", "box").put("site_id", box.optInt("id"))
                .put("color_palette", palette).put("inlet_count", site == null ? 2 : site.optInt("inlet_count"))
                .put("left_count", left).put("right_count", right).put("core_count", Math.max(left, right))
                .put("left", sides(site == null ? null : site.optJSONArray("left"), left))
                .put("right", sides(site == null ? null : site.optJSONArray("right"), right))
                .put("splitters", spl).put("links", links);
    }

    static JSONObject siteGet(Req r) throws Exception {
        SplitterMapActions.canView(r);
        return siteView(r.store, siteBox(r));
    }

    static int count(Req r, String key) throws ApiException {
        int n = r.params.optInt(key);
        if (n < 1 || n > MAX_CORES) throw ApiException.bad("芯数须为 1–" + MAX_CORES);
        return n;
    }

    /** The box's diagram row with the posted counts, made when missing. */
    static JSONObject siteFor(Req r, JSONObject box, int left, int right) throws Exception {
        int inlets = r.params.optInt("inlet_count", 2);
        if (inlets < 1) throw ApiException.bad("进线数无效");
        JSONObject site = site(r.store, box.optInt("id"));
        if (site == null) {
            site = r.store.insert("fiber_sites", new JSONObject().put("site_type", "box").put("site_id", box.optInt("id")));
        }
        return site.put("inlet_count", inlets).put("left_count", left).put("right_count", right)
                .put("core_count", Math.max(left, right));
    }

    static JSONArray colours(Req r, String key, int count) throws Exception {
        JSONArray in = r.params.optJSONArray(key);
        JSONArray out = new JSONArray();
        for (int k = 0; in != null && k < in.length(); k++) {
            JSONObject p = in.getJSONObject(k);
            int no = p.optInt("no");
            int color = p.optInt("color", -1);
            if (no < 1 || no > count) throw ApiException.bad("端口号超出芯数");
            if (color < 0 || color >= COLORS.length) throw ApiException.bad("颜色无效");
            out.put(new JSONObject().put("no", no).put("color", color));
        }
        return out;
    }

    static String endName(String kind, int ref, int port) {
        return "left".equals(kind) ? "左进 " + ref : "right".equals(kind) ? "右出 " + ref : "分光器 " + ref + " 口 " + port;
    }

    /**
     * Saves counts, colours, splitters (id 0 new; those left out are removed) and links. A link joins a left
     * or right core, or a splitter port (0 in, 1..ratio out), within the counts; each end is joined once.
     */
    static JSONObject siteSave(Req r) throws Exception {
        SplitterMapActions.mustEdit(r, "无权编辑光缆");
        JSONObject box = siteBox(r);
        int left = count(r, "left_count");
        int right = count(r, "right_count");
        JSONArray leftColours = colours(r, "left", left);
        JSONArray rightColours = colours(r, "right", right);
        JSONObject existing = site(r.store, box.optInt("id"));
        List<JSONObject> old = splitters(r.store, existing);
        // id -> ratio of the splitters kept, for checking links
        Map<Integer, Integer> ratios = new java.util.HashMap<>();
        JSONArray in = r.params.optJSONArray("splitters");
        // {stored row or null for a new one, its posted values}
        List<JSONObject[]> posted = new ArrayList<>();
        for (int k = 0; in != null && k < in.length(); k++) {
            JSONObject s = in.getJSONObject(k);
            int ratio = s.optInt("ratio");
            if (!RATIOS.contains(ratio)) throw ApiException.bad("分光比无效");
            JSONObject row = null;
            if (s.optInt("id") > 0) {
                for (JSONObject o : old) {
                    if (o.optInt("id") == s.optInt("id")) row = o;
                }
                if (row == null) throw ApiException.bad("分光器不存在");
                ratios.put(row.optInt("id"), ratio);
            }
            String label = s.optString("label").trim();
            posted.add(new JSONObject[]{row, new JSONObject().put("ratio", ratio)
                    .put("label", label.isEmpty() ? "1:" + ratio : label).put("sort_order", s.optInt("sort_order", k))});
        }
        JSONArray links = new JSONArray();
        Set<String> ends = new HashSet<>();
        JSONArray lin = r.params.optJSONArray("links");
        for (int k = 0; lin != null && k < lin.length(); k++) {
            JSONObject l = lin.getJSONObject(k);
            for (String side : new String[]{"from", "to"}) {
                String kind = l.optString(side + "_kind");
                int ref = l.optInt(side + "_ref");
                int port = l.optInt(side + "_port");
                if (!KINDS.contains(kind)) throw ApiException.bad("连接端无效");
                if ("splitter".equals(kind)) {
                    if (!ratios.containsKey(ref)) throw ApiException.bad("连接的分光器不存在");
                    if (port < 0 || port > ratios.get(ref)) throw ApiException.bad("分光器端口超出分光比");
                } else if (ref < 1 || ref > ("left".equals(kind) ? left : right)) {
                    throw ApiException.bad("连接超出芯数：" + endName(kind, ref, port));
                }
                String end = kind + ":" + ref + ("splitter".equals(kind) ? ":" + port : "");
                if (!ends.add(end)) throw ApiException.bad("纤芯重复连接：" + endName(kind, ref, port));
            }
            links.put(new JSONObject().put("from_kind", l.optString("from_kind")).put("from_ref", l.optInt("from_ref"))
                    .put("from_port", l.optInt("from_port")).put("to_kind", l.optString("to_kind"))
                    .put("to_ref", l.optInt("to_ref")).put("to_port", l.optInt("to_port")));
        }
        JSONObject site = siteFor(r, box, left, right);
        for (JSONObject o : old) {
            if (!ratios.containsKey(o.optInt("id"))) r.store.table("fiber_splitters").remove(o);
        }
        for (JSONObject[] p : posted) {
            JSONObject row = p[0] != null ? p[0] : r.store.insert("fiber_splitters", new JSONObject().put("site_ref", site.optInt("id")));
            for (String key : new String[]{"ratio", "label", "sort_order"}) row.put(key, p[1].get(key));
        }
        site.put("left", leftColours).put("right", rightColours).put("links", links);
        return siteView(r.store, box);
    }

    /** Joins left k to right k for every k both sides have, without splitters; colours stay. */
    static JSONObject siteSequential(Req r) throws Exception {
        SplitterMapActions.mustEdit(r, "无权编辑光缆");
        JSONObject box = siteBox(r);
        int left = count(r, "left_count");
        int right = count(r, "right_count");
        JSONObject site = siteFor(r, box, left, right);
        for (JSONObject o : splitters(r.store, site)) r.store.table("fiber_splitters").remove(o);
        JSONArray links = new JSONArray();
        for (int k = 1; k <= Math.min(left, right); k++) {
            links.put(new JSONObject().put("from_kind", "left").put("from_ref", k).put("from_port", 0)
                    .put("to_kind", "right").put("to_ref", k).put("to_port", 0));
        }
        site.put("links", links);
        return siteView(r.store, box);
    }

    // ---- cables and cores

    static JSONObject cable(Req r) throws ApiException {
        JSONObject c = r.store.find("fiber_cables", r.params.optInt("cable_id"));
        if (c == null) throw new ApiException(404, "光缆不存在");
        return c;
    }

    static JSONObject cableRow(JSONObject c) throws Exception {
        JSONArray cores = c.optJSONArray("cores");
        int fused = 0, fed = 0;
        for (int k = 0; cores != null && k < cores.length(); k++) {
            if ("fused".equals(cores.getJSONObject(k).optString("splice_status"))) fused++;
            if (cores.getJSONObject(k).optInt("secondary_box_id") > 0) fed++;
        }
        int tubes = c.optInt("tube_count");
        return new JSONObject().put("id", c.optInt("id")).put("name", c.optString("name"))
                .put("from_box_id", c.optInt("from_box_id")).put("core_count", c.optInt("core_count"))
                .put("tube_count", tubes).put("cores_per_tube", c.optInt("cores_per_tube"))
                .put("tube_label", tubes > 0 ? tubes + "管" + c.optInt("core_count") + "芯" : "")
                .put("fused_count", fused).put("fed_count", fed);
    }

    /** {cables leaving the box, uplinks: cores of other boxes that feed it, secondary_boxes under it}. */
    static JSONObject cablesList(Req r) throws Exception {
        SplitterMapActions.canView(r);
        JSONObject box = SplitterMapActions.box(r, "box_id");
        int id = box.optInt("id");
        JSONArray cables = new JSONArray();
        JSONArray uplinks = new JSONArray();
        for (JSONObject c : r.store.table("fiber_cables")) {
            if (c.optInt("from_box_id") == id) cables.put(cableRow(c));
            JSONArray cores = c.optJSONArray("cores");
            for (int k = 0; cores != null && k < cores.length(); k++) {
                if (cores.getJSONObject(k).optInt("secondary_box_id") != id) continue;
                JSONObject from = r.store.find("splitters", c.optInt("from_box_id"));
                uplinks.put(new JSONObject().put("primary_box_no", from == null ? "" : from.optString("box_no"))
                        .put("cable_name", c.optString("name")).put("core_no", cores.getJSONObject(k).optInt("core_no")));
            }
        }
        JSONArray secondary = new JSONArray();
        for (JSONObject b : children(r.store, id)) {
            secondary.put(new JSONObject().put("id", b.optInt("id")).put("box_no", b.optString("box_no")));
        }
        return new JSONObject().put("cables", cables).put("uplinks", uplinks).put("secondary_boxes", secondary);
    }

    /** A new cable from a box, its cores numbered through the tubes, all unspliced. */
    static JSONObject cableSave(Req r) throws Exception {
        SplitterMapActions.mustEdit(r, "无权编辑光缆");
        JSONObject box = SplitterMapActions.box(r, "from_box_id");
        String name = r.str("name");
        if (name.isEmpty()) throw ApiException.bad("请填写线路名");
        int tubes = r.params.optInt("tube_count");
        int per = r.params.optInt("cores_per_tube");
        int cores = r.params.optInt("core_count");
        if (tubes < 0 || per < 0) throw ApiException.bad("管数或每管芯数无效");
        if (cores < 1 || cores > MAX_CORES) throw ApiException.bad("总芯数须为 1–" + MAX_CORES);
        if (tubes > 0 && per > 0 && cores > tubes * per) throw ApiException.bad("总芯数超过管数×每管芯数");
        JSONArray list = new JSONArray();
        for (int no = 1; no <= cores; no++) {
            list.put(new JSONObject().put("core_no", no).put("tube_no", tubes > 0 && per > 0 ? (no - 1) / per + 1 : 0)
                    .put("splice_status", "open").put("secondary_box_id", 0).put("notes", ""));
        }
        JSONObject c = r.store.insert("fiber_cables", new JSONObject().put("from_box_id", box.optInt("id"))
                .put("name", name).put("tube_count", tubes).put("cores_per_tube", per).put("core_count", cores)
                .put("cores", list));
        return new JSONObject().put("cable", cableRow(c));
    }

    static String fg(String hex) {
        int v = Integer.parseInt(hex.substring(1), 16);
        double lum = 0.299 * (v >> 16) + 0.587 * ((v >> 8) & 0xff) + 0.114 * (v & 0xff);
        return lum > 150 ? "#000000" : "#ffffff";
    }

    static JSONObject coresView(JSONObject c) throws Exception {
        int per = c.optInt("cores_per_tube");
        JSONArray routes = new JSONArray();
        JSONArray cores = c.optJSONArray("cores");
        for (int k = 0; cores != null && k < cores.length(); k++) {
            JSONObject x = cores.getJSONObject(k);
            int no = x.optInt("core_no");
            int tube = x.optInt("tube_no");
            int colour = (tube > 0 ? (no - 1) % per : no - 1) % COLORS.length;
            routes.put(new JSONObject().put("core_no", no).put("color", COLORS[colour]).put("color_hex", HEX[colour])
                    .put("color_fg", fg(HEX[colour])).put("tube_no", tube)
                    .put("tube_color", tube > 0 ? COLORS[(tube - 1) % COLORS.length] : "")
                    .put("splice_status", x.optString("splice_status")).put("secondary_box_id", x.optInt("secondary_box_id"))
                    .put("notes", x.optString("notes")));
        }
        return cableRow(c).put("routes", routes);
    }

    static JSONObject coresGet(Req r) throws Exception {
        SplitterMapActions.canView(r);
        return new JSONObject().put("cable", coresView(cable(r)));
    }

    /** Splice status and the fed second-level box (one under the cable's box, or 0) of the listed cores. */
    static JSONObject coresSave(Req r) throws Exception {
        SplitterMapActions.mustEdit(r, "无权编辑光缆");
        JSONObject c = cable(r);
        JSONArray cores = c.optJSONArray("cores");
        List<JSONObject> under = children(r.store, c.optInt("from_box_id"));
        JSONArray in = r.params.optJSONArray("cores");
        List<JSONObject[]> changes = new ArrayList<>();
        for (int k = 0; in != null && k < in.length(); k++) {
            JSONObject x = in.getJSONObject(k);
            JSONObject core = null;
            for (int i = 0; cores != null && i < cores.length(); i++) {
                if (cores.getJSONObject(i).optInt("core_no") == x.optInt("core_no")) core = cores.getJSONObject(i);
            }
            if (core == null) throw ApiException.bad("芯号无效");
            if (!SPLICE.contains(x.optString("splice_status"))) throw ApiException.bad("熔接状态无效");
            int sec = x.optInt("secondary_box_id");
            boolean ok = sec == 0;
            for (JSONObject b : under) ok |= b.optInt("id") == sec;
            if (!ok) throw ApiException.bad("下联箱须为本箱的二级箱");
            changes.add(new JSONObject[]{core, x});
        }
        for (JSONObject[] ch : changes) {
            ch[0].put("splice_status", ch[1].optString("splice_status"))
                    .put("secondary_box_id", ch[1].optInt("secondary_box_id")).put("notes", ch[1].optString("notes").trim());
        }
        return new JSONObject().put("cable", coresView(c));
    }

    // ---- lines on the resource map

    static JSONObject point(double lat, double lng) throws Exception {
        return new JSONObject().put("lat", lat).put("lng", lng);
    }

    static boolean located(JSONObject box) {
        return box != null && box.has("loc_lat") && box.has("loc_lng");
    }

    /**
     * The cables as lines: a cable with a surveyed path follows it; otherwise a straight line runs from its
     * box to each second-level box its cores feed.
     */
    static JSONArray tracks(Store s) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject c : s.table("fiber_cables")) {
            String color = c.optString("color", "#3388ff");
            JSONArray path = c.optJSONArray("path");
            if (path != null && path.length() >= 2) {
                out.put(new JSONObject().put("cable_id", c.optInt("id")).put("name", c.optString("name"))
                        .put("color", color).put("points", new JSONArray(path.toString())));
                continue;
            }
            JSONObject from = s.find("splitters", c.optInt("from_box_id"));
            if (!located(from)) continue;
            Set<Integer> fed = new HashSet<>();
            JSONArray cores = c.optJSONArray("cores");
            for (int k = 0; cores != null && k < cores.length(); k++) {
                int sec = cores.getJSONObject(k).optInt("secondary_box_id");
                JSONObject to = sec > 0 && fed.add(sec) ? s.find("splitters", sec) : null;
                if (!located(to)) continue;
                out.put(new JSONObject().put("cable_id", c.optInt("id")).put("name", c.optString("name")).put("color", color)
                        .put("points", new JSONArray().put(point(from.optDouble("loc_lat"), from.optDouble("loc_lng")))
                                .put(point(to.optDouble("loc_lat"), to.optDouble("loc_lng")))));
            }
        }
        return out;
    }
}
