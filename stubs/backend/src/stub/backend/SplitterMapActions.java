// Part of the stand-in for the app's backend server (web/api/v2), which can't be had.
package stub.backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The splitter boxes on the map (the resource map and the splitter box map) and their ports. Boxes are rows of
 * table splitters (see SplitterActions) with, here, remark, box_level (1 or 2, 2 when missing) and parent_box_id;
 * their ports and used counts follow the rows of table splitter_ports {box_id, port_no, status
 * (free|used|fault|reserved), label, customer_id, notes} once ports are recorded. The supervisors and
 * technicians of ResourceActions.ROLES see boxes; admin, tech_lead and technician record them.
 */
public final class SplitterMapActions {
    static final List<String> EDIT_ROLES = List.of("admin", "tech_lead", "technician");
    static final List<String> STATUSES = List.of("free", "used", "fault", "reserved");
    static final List<String> STATUS_LABELS = List.of("空闲", "占用", "故障", "预留");

    private SplitterMapActions() {
    }

    public static void register(Map<String, Action> m) {
        m.put("port_lines.map_data", SplitterMapActions::mapData);
        m.put("splitters.map_points", SplitterMapActions::mapPoints);
        m.put("splitters.save", SplitterMapActions::save);
        m.put("splitters.ports_list", SplitterMapActions::portsList);
        m.put("splitters.ports_init", SplitterMapActions::portsInit);
        m.put("splitters.ports_save", SplitterMapActions::portsSave);
    }

    static void canView(Req r) throws ApiException {
        if (!ResourceActions.ROLES.contains(OrderActions.role(r))) throw new ApiException(403, "无权查看资源");
    }

    static boolean canEdit(Req r) {
        return EDIT_ROLES.contains(OrderActions.role(r));
    }

    static void mustEdit(Req r, String msg) throws ApiException {
        if (!canEdit(r)) throw new ApiException(403, msg);
    }

    static JSONObject box(Req r, String key) throws ApiException {
        JSONObject b = r.store.find("splitters", r.params.optInt(key));
        if (b == null) throw new ApiException(404, "分光箱不存在");
        return b;
    }

    static int level(JSONObject box) {
        return box.optInt("box_level", 2) == 1 ? 1 : 2;
    }

    static List<JSONObject> ports(Store s, int boxId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject p : s.table("splitter_ports")) {
            if (p.optInt("box_id") == boxId) out.add(p);
        }
        out.sort((a, b) -> Integer.compare(a.optInt("port_no"), b.optInt("port_no")));
        return out;
    }

    /** The box's ports and used counts follow its recorded ports. */
    static void syncCounts(Store s, JSONObject box) throws Exception {
        List<JSONObject> ports = ports(s, box.optInt("id"));
        int used = 0;
        for (JSONObject p : ports) {
            if (!"free".equals(p.optString("status"))) used++;
        }
        box.put("ports", ports.size()).put("used", used);
    }

    /** {can_edit_ports, points: boxes with their free/total ports and level, tracks: the fibre cables' lines}. */
    static JSONObject mapData(Req r) throws Exception {
        canView(r);
        JSONArray points = new JSONArray();
        for (JSONObject b : r.store.table("splitters")) {
            points.put(new JSONObject().put("id", b.optInt("id")).put("box_no", b.optString("box_no"))
                    .put("name", b.optString("name")).put("area", b.optString("area")).put("address", b.optString("address"))
                    .put("lat", b.optDouble("loc_lat", 0)).put("lng", b.optDouble("loc_lng", 0))
                    .put("ports", new JSONObject().put("free", b.optInt("ports") - b.optInt("used")).put("total", b.optInt("ports")))
                    .put("box_level", level(b)).put("parent_box_id", b.optInt("parent_box_id")));
        }
        return new JSONObject().put("can_edit_ports", canEdit(r) ? 1 : 0).put("points", points)
                .put("tracks", FiberActions.tracks(r.store));
    }

    static JSONObject mapPoints(Req r) throws Exception {
        canView(r);
        JSONArray points = new JSONArray();
        for (JSONObject b : r.store.table("splitters")) {
            points.put(new JSONObject().put("id", b.optInt("id")).put("box_no", b.optString("box_no"))
                    .put("title", b.optString("name")).put("area", b.optString("area")).put("address", b.optString("address"))
                    .put("remark", b.optString("remark")).put("lat", b.optDouble("loc_lat", 0)).put("lng", b.optDouble("loc_lng", 0)));
        }
        return new JSONObject().put("points", points);
    }

    /** New (no id) or edited box at loc_lat/loc_lng; the box number is required and unique, an area must be in the tree. */
    static JSONObject save(Req r) throws Exception {
        mustEdit(r, "无权编辑分光箱");
        String boxNo = r.str("box_no");
        if (boxNo.isEmpty()) throw ApiException.bad("请填写箱号");
        JSONObject b = r.params.optInt("id") > 0 ? box(r, "id") : new JSONObject().put("ports", 0).put("used", 0);
        JSONObject same = r.store.findBy("splitters", "box_no", boxNo);
        if (same != null && same != b) throw ApiException.bad("箱号已存在");
        String area = r.str("area");
        if (!area.isEmpty()) CustomerActions.checkArea(r.store.areas, area);
        double lat = r.params.optDouble("loc_lat", r.params.optDouble("lat"));
        double lng = r.params.optDouble("loc_lng", r.params.optDouble("lng"));
        if (Double.isNaN(lat) || Double.isNaN(lng) || Math.abs(lat) > 90 || Math.abs(lng) > 180
                || (Math.abs(lat) < 0.0001 && Math.abs(lng) < 0.0001)) {
            throw ApiException.bad("坐标无效");
        }
        b.put("box_no", boxNo).put("area", area).put("address", r.str("address")).put("remark", r.str("remark"))
                .put("loc_lat", lat).put("loc_lng", lng);
        if (!b.has("id")) r.store.insert("splitters", b);
        return new JSONObject().put("id", b.optInt("id"));
    }

    static JSONObject portRow(Store s, JSONObject p) throws Exception {
        int st = Math.max(0, STATUSES.indexOf(p.optString("status")));
        JSONObject c = p.optInt("customer_id") > 0 ? s.find("customers", p.optInt("customer_id")) : null;
        return new JSONObject().put("id", p.optInt("id")).put("port_no", p.optInt("port_no"))
                .put("status", STATUSES.get(st)).put("status_label", STATUS_LABELS.get(st))
                .put("label", p.optString("label")).put("customer_id", c == null ? 0 : c.optInt("id"))
                .put("customer_name", c == null ? "" : c.optString("name")).put("notes", p.optString("notes"));
    }

    static JSONObject portsList(Req r) throws Exception {
        canView(r);
        JSONObject b = box(r, "box_id");
        JSONArray ports = new JSONArray();
        for (JSONObject p : ports(r.store, b.optInt("id"))) ports.put(portRow(r.store, p));
        return new JSONObject().put("ports", ports);
    }

    /** {box_id, count}: records the free ports 1..count the box does not have yet. */
    static JSONObject portsInit(Req r) throws Exception {
        mustEdit(r, "无权编辑端口");
        JSONObject b = box(r, "box_id");
        int count = r.params.optInt("count");
        if (count < 1 || count > 64) throw ApiException.bad("端口数须为 1–64");
        List<Integer> have = new ArrayList<>();
        for (JSONObject p : ports(r.store, b.optInt("id"))) have.add(p.optInt("port_no"));
        int created = 0;
        for (int no = 1; no <= count; no++) {
            if (have.contains(no)) continue;
            r.store.insert("splitter_ports", new JSONObject().put("box_id", b.optInt("id")).put("port_no", no)
                    .put("status", "free").put("label", "").put("customer_id", 0).put("notes", ""));
            created++;
        }
        if (created == 0) throw ApiException.bad("端口已初始化");
        syncCounts(r.store, b);
        return new JSONObject().put("created", created);
    }

    /** A used port has a customer, a free one none; the customer must exist. */
    static JSONObject portsSave(Req r) throws Exception {
        mustEdit(r, "无权编辑端口");
        JSONObject b = box(r, "box_id");
        JSONObject p = r.store.find("splitter_ports", r.params.optInt("id"));
        if (p == null || p.optInt("box_id") != b.optInt("id")) throw new ApiException(404, "端口不存在");
        String status = r.str("status");
        if (!STATUSES.contains(status)) throw ApiException.bad("端口状态无效");
        int cid = r.params.optInt("customer_id");
        if (cid > 0 && r.store.find("customers", cid) == null) throw ApiException.bad("客户不存在");
        if ("used".equals(status) && cid <= 0) throw ApiException.bad("占用端口须绑定客户");
        if ("free".equals(status) && cid > 0) throw ApiException.bad("空闲端口不能绑定客户");
        p.put("status", status).put("label", r.str("label")).put("customer_id", Math.max(0, cid)).put("notes", r.str("notes"));
        syncCounts(r.store, b);
        return new JSONObject().put("port", portRow(r.store, p));
    }
}
