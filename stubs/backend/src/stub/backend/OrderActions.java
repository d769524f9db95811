// Part of the stand-in for the app's backend server (web/api/v2), which can't be had.
package stub.backend;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Orders (gongdan). Tables: orders {id, order_no, title, order_kind, biz_type|fault_type, status (pending|assigned|
 * working|done|cancelled), customer_*, address, area, broadband_account, fault_desc, remark, creator_id, tech_id,
 * loc_lat, loc_lng, finish_note, splitter_box_id, ...}, order_devices {order_id, device_type, device_name, sn},
 * order_processes {order_id, user_id, content}, order_photos {order_id, user_id, scene} (bytes in Store.media).
 * A pending order has no technician and sits in the pool.
 */
public final class OrderActions {
    static final List<String> SUPERVISORS = List.of("admin", "manager", "dispatcher", "tech_lead");
    static final List<String> WORKERS = List.of("technician", "tech_lead");
    static final List<String> CREATORS = List.of("admin", "manager", "store", "clerk", "salesperson");
    static final List<String> FLAGS = List.of("claim", "start", "finish", "add_process", "release", "reassign",
            "cancel", "delete", "edit");
    /** step -> {refused for the role (403), refused in this state (400)} */
    static final Map<String, String[]> REFUSALS = Map.of(
            "claim", new String[]{"仅装维可领取工单", "该工单已被领取或不在订单池"},
            "start", new String[]{"只有本单装维可开始施工", "工单不是已领取状态，不能开始施工"},
            "finish", new String[]{"只有本单装维可完工回单", "请先开始施工再完工回单"},
            "add_process", new String[]{"无权为该工单添加过程", "工单不在施工流程中"},
            "release", new String[]{"无权退回该工单", "工单不在施工流程中，不能退回"},
            "reassign", new String[]{"无权改派该工单", "工单已完工或已取消"},
            "cancel", new String[]{"无权取消该工单", "工单已完工或已取消"},
            "delete", new String[]{"无权删除该工单", ""},
            "edit", new String[]{"无权修改该工单", "工单已完工或已取消"});
    static final List<String> DEVICE_CODES = List.of("ont", "stb", "router", "fttr_main", "fttr_slave", "cam_out", "cam_in");
    static final List<String> DEVICE_NAMES = List.of("光猫", "机顶盒", "路由器", "FTTR主", "FTTR从", "室外摄像", "室内摄像");

    private OrderActions() {
    }

    public static void register(Map<String, Action> m) {
        m.put("pool.list", OrderActions::poolList);
        m.put("orders.list", OrderActions::list);
        m.put("orders.get", OrderActions::get);
        m.put("orders.claim", OrderActions::claim);
        m.put("orders.status", OrderActions::status);
        m.put("orders.add_process", OrderActions::addProcess);
        m.put("orders.release", OrderActions::release);
        m.put("orders.reassign", OrderActions::reassign);
        m.put("orders.delete", OrderActions::delete);
        m.put("orders.edit", OrderActions::edit);
        m.put("orders.create", OrderActions::create);
        m.put("orders.photo_upload", OrderActions::photoUpload);
        m.put("techs.list", OrderActions::techs);
    }

    /** The app uses both spellings: claimed/assigned and processing/working. */
    static boolean isClaimed(String status) {
        return "claimed".equals(status) || "assigned".equals(status);
    }

    static boolean isWorking(String status) {
        return "processing".equals(status) || "working".equals(status);
    }

    static boolean inPool(JSONObject o) {
        return "pending".equals(o.optString("status")) && o.optInt("tech_id") <= 0;
    }

    /** A status filter or step in either spelling, as stored (assigned, working). */
    static String canonical(String status) {
        return isClaimed(status) ? "assigned" : isWorking(status) ? "working" : status;
    }

    static String kindLabel(String kind) {
        switch (kind) {
            case "fault": return "维护单";
            case "trunk": return "干线维修单";
            default: return "装机单";
        }
    }

    static String statusLabel(String status) {
        switch (canonical(status)) {
            case "pending": return "待派单";
            case "assigned": return "已领取";
            case "working": return "施工中";
            case "done": return "已完工";
            case "cancelled": return "已取消";
            default: return "";
        }
    }

    static String deviceName(String type) {
        int i = DEVICE_CODES.indexOf(type);
        return i >= 0 ? DEVICE_NAMES.get(i) : type.isEmpty() ? "设备" : type;
    }

    static boolean matches(JSONObject o, String q) {
        if (q.isEmpty()) return true;
        for (String k : new String[]{"order_no", "title", "customer_name", "customer_phone", "address"}) {
            if (o.optString(k).contains(q)) return true;
        }
        return false;
    }

    static String role(Req r) {
        return WorkbenchActions.roleIn(r.me, "gongdan");
    }

    /**
     * Supervisors see every order; others what they made or work on, technicians also the pool and the orders
     * they took part in (handed over or released).
     */
    static boolean canSee(Store s, JSONObject o, String role, int me) {
        if (SUPERVISORS.contains(role) || o.optInt("creator_id") == me || o.optInt("tech_id") == me) return true;
        if (!WORKERS.contains(role)) return false;
        if (inPool(o)) return true;
        for (JSONObject p : s.table("order_processes")) {
            if (p.optInt("order_id") == o.optInt("id") && p.optInt("user_id") == me) return true;
        }
        return false;
    }

    static boolean stateOk(String step, JSONObject o) {
        String st = o.optString("status");
        switch (step) {
            case "claim": return inPool(o);
            case "start": return isClaimed(st);
            case "finish": return isWorking(st);
            case "add_process": case "release": return isClaimed(st) || isWorking(st);
            case "delete": return true;
            default: return "pending".equals(st) || isClaimed(st) || isWorking(st);
        }
    }

    static boolean roleOk(String step, JSONObject o, String role, int me) {
        boolean sup = SUPERVISORS.contains(role);
        boolean tech = me > 0 && o.optInt("tech_id") == me;
        boolean made = o.optInt("creator_id") == me;
        String st = o.optString("status");
        switch (step) {
            case "claim": return WORKERS.contains(role);
            case "start": case "finish": return tech;
            case "add_process": case "release": case "reassign": return tech || sup;
            case "cancel": case "edit": return sup || made && "pending".equals(st);
            case "delete": return "admin".equals(role) || "manager".equals(role)
                    || made && ("pending".equals(st) || "cancelled".equals(st));
            default: return false;
        }
    }

    static JSONObject order(Req r) throws ApiException {
        JSONObject o = r.store.find("orders", r.params.optInt("id"));
        if (o == null) throw new ApiException(404, "工单不存在");
        if (!canSee(r.store, o, role(r), r.meId())) throw new ApiException(403, "无权查看该工单");
        return o;
    }

    /** The visible order, when the account may take this step on it now. */
    static JSONObject orderFor(Req r, String step) throws ApiException {
        JSONObject o = order(r);
        if (!roleOk(step, o, role(r), r.meId())) throw new ApiException(403, REFUSALS.get(step)[0]);
        if (!stateOk(step, o)) throw ApiException.bad(REFUSALS.get(step)[1]);
        return o;
    }

    static String nick(Store s, int userId) {
        JSONObject u = s.find("users", userId);
        return u == null ? "" : u.optString("nickname");
    }

    /** A copy of the order with labels, names and the can_* flags of this account. */
    static JSONObject row(Store s, JSONObject o, String role, int me) throws Exception {
        JSONObject v = new JSONObject(o.toString())
                .put("order_kind_label", kindLabel(o.optString("order_kind")))
                .put("status_label", statusLabel(o.optString("status")));
        JSONObject c = s.find("users", o.optInt("creator_id"));
        v.put("creator_name", c == null ? "" : c.optString("nickname")).put("creator_phone", c == null ? "" : c.optString("phone"));
        JSONObject t = s.find("users", o.optInt("tech_id"));
        v.put("tech_name", t == null ? "" : t.optString("nickname")).put("tech_phone", t == null ? "" : t.optString("phone"));
        for (String f : FLAGS) v.put("can_" + f, stateOk(f, o) && roleOk(f, o, role, me) ? 1 : 0);
        return v;
    }

    static void log(Req r, JSONObject o, String content) throws Exception {
        r.store.insert("order_processes", new JSONObject().put("order_id", o.optInt("id"))
                .put("user_id", r.meId()).put("content", content));
    }

    static JSONObject poolList(Req r) throws Exception {
        String q = r.str("q");
        JSONArray items = new JSONArray();
        for (int i = r.store.table("orders").size() - 1; i >= 0; i--) {
            JSONObject o = r.store.table("orders").get(i);
            if (!inPool(o) || !matches(o, q)) continue;
            items.put(row(r.store, o, role(r), r.meId()));
        }
        return new JSONObject().put("items", items).put("total", items.length());
    }

    /** Supervisors list every order, technicians theirs, the others what they created. */
    static JSONObject list(Req r) throws Exception {
        String role = role(r);
        int me = r.meId();
        String status = canonical(r.str("status"));
        String q = r.str("q");
        JSONArray items = new JSONArray();
        for (int i = r.store.table("orders").size() - 1; i >= 0; i--) {
            JSONObject o = r.store.table("orders").get(i);
            boolean mine = SUPERVISORS.contains(role) || o.optInt("creator_id") == me || o.optInt("tech_id") == me;
            if (!mine || !matches(o, q) || !status.isEmpty() && !status.equals(canonical(o.optString("status")))) continue;
            items.put(row(r.store, o, role, me));
        }
        return new JSONObject().put("items", items).put("total", items.length());
    }

    static JSONObject get(Req r) throws Exception {
        Store s = r.store;
        JSONObject o = order(r);
        int id = o.optInt("id");
        JSONObject v = row(s, o, role(r), r.meId());
        JSONArray devices = new JSONArray();
        for (JSONObject d : s.table("order_devices")) {
            if (d.optInt("order_id") == id) devices.put(new JSONObject(d.toString()));
        }
        JSONArray processes = new JSONArray();
        for (JSONObject p : s.table("order_processes")) {
            if (p.optInt("order_id") == id) {
                processes.put(new JSONObject(p.toString()).put("user_name", nick(s, p.optInt("user_id"))));
            }
        }
        JSONArray photos = new JSONArray();
        for (JSONObject p : s.table("order_photos")) {
            if (p.optInt("order_id") == id) {
                photos.put(new JSONObject().put("id", p.optInt("id")).put("scene", p.optString("scene"))
                        .put("url", s.mediaUrl(p.optString("file"))).put("created_at", p.optString("created_at")));
            }
        }
        JSONObject box = s.find("splitters", o.optInt("splitter_box_id"));
        v.put("splitter_name", box == null ? "" : box.optString("box_no"));
        return new JSONObject().put("order", v.put("devices", devices).put("processes", processes).put("photos", photos));
    }

    static JSONObject claim(Req r) throws Exception {
        JSONObject o = orderFor(r, "claim");
        o.put("tech_id", r.meId()).put("status", "assigned").put("claimed_at", Store.now());
        log(r, o, "领取工单");
        return new JSONObject().put("id", o.optInt("id")).put("status", "assigned");
    }

    /** working (start), done (finish, with note, location, serials, splitter) or cancelled. */
    static JSONObject status(Req r) throws Exception {
        String to = canonical(r.str("status"));
        String step = "working".equals(to) ? "start" : "done".equals(to) ? "finish" : "cancelled".equals(to) ? "cancel" : "";
        if (step.isEmpty()) throw ApiException.bad("状态无效");
        JSONObject o = orderFor(r, step);
        if ("done".equals(to)) {
            String note = r.str("finish_note");
            if (note.isEmpty()) throw ApiException.bad("请填写完工说明");
            double lat = r.params.optDouble("loc_lat", 0);
            double lng = r.params.optDouble("loc_lng", 0);
            if (Double.isNaN(lat) || Double.isNaN(lng) || Math.abs(lat) > 90 || Math.abs(lng) > 180
                    || Math.abs(lat) <= 0.0001 && Math.abs(lng) <= 0.0001) {
                throw ApiException.bad("请确认客户位置后再回单");
            }
            int boxId = r.params.optInt("splitter_box_id");
            if (boxId > 0 && r.store.find("splitters", boxId) == null) throw ApiException.bad("分光箱不存在");
            saveSerials(r, o);
            if (boxId > 0) o.put("splitter_box_id", boxId);
            o.put("finish_note", note).put("loc_lat", lat).put("loc_lng", lng).put("finished_at", Store.now());
            log(r, o, "完工回单：" + note);
        } else {
            log(r, o, "working".equals(to) ? "开始施工" : "取消工单");
        }
        o.put("status", to);
        return new JSONObject().put("id", o.optInt("id")).put("status", to);
    }

    /** device_items [{id?, device_type?, sn}], else device_sns ({id|type: sn} or one string), into order_devices. */
    static void saveSerials(Req r, JSONObject o) throws Exception {
        JSONArray items = r.params.optJSONArray("device_items");
        Object sns = r.params.opt("device_sns");
        if (items == null) {
            items = new JSONArray();
            if (sns instanceof JSONObject) {
                JSONObject m = (JSONObject) sns;
                for (java.util.Iterator<String> ks = m.keys(); ks.hasNext(); ) {
                    String k = ks.next();
                    items.put(new JSONObject().put(k.matches("\\d+") ? "id" : "device_type", k).put("sn", m.optString(k)));
                }
            } else if (sns instanceof String) {
                items.put(new JSONObject().put("sn", sns));
            }
        }
        int oid = o.optInt("id");
        List<JSONObject[]> todo = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            String sn = it == null ? "" : it.optString("sn").trim();
            if (sn.isEmpty()) continue;
            JSONObject d = null;
            if (it.optInt("id") > 0) {
                d = r.store.find("order_devices", it.optInt("id"));
                if (d == null || d.optInt("order_id") != oid) throw ApiException.bad("设备不属于该工单");
            } else if (!it.optString("device_type").isEmpty()) {
                for (JSONObject x : r.store.table("order_devices")) {
                    if (x.optInt("order_id") == oid && x.optString("device_type").equals(it.optString("device_type"))) d = x;
                }
            }
            todo.add(new JSONObject[]{d, it.put("sn", sn)});
        }
        for (JSONObject[] t : todo) {
            if (t[0] != null) t[0].put("sn", t[1].optString("sn"));
            else addDevice(r.store, oid, t[1].optString("device_type"), t[1].optString("sn"));
        }
    }

    static void addDevice(Store s, int orderId, String type, String sn) throws Exception {
        s.insert("order_devices", new JSONObject().put("order_id", orderId).put("device_type", type)
                .put("device_name", deviceName(type)).put("sn", sn));
    }

    static JSONObject addProcess(Req r) throws Exception {
        JSONObject o = orderFor(r, "add_process");
        String content = r.str("content");
        if (content.isEmpty()) throw ApiException.bad("请填写过程说明");
        log(r, o, content);
        return new JSONObject().put("id", o.optInt("id"));
    }

    static JSONObject release(Req r) throws Exception {
        JSONObject o = orderFor(r, "release");
        String who = nick(r.store, o.optInt("tech_id"));
        o.put("tech_id", 0).put("status", "pending");
        log(r, o, "退回订单池（原装维 " + who + "）");
        return new JSONObject().put("id", o.optInt("id")).put("status", "pending");
    }

    static boolean isTech(JSONObject u) {
        return u != null && "gongdan".equals(u.optString("home_system")) && "active".equals(u.optString("status"))
                && WORKERS.contains(u.optString("role"));
    }

    static JSONObject reassign(Req r) throws Exception {
        JSONObject o = orderFor(r, "reassign");
        JSONObject to = r.store.find("users", r.params.optInt("to_technician_id"));
        if (!isTech(to)) throw ApiException.bad("请选择装维");
        if (to.optInt("id") == o.optInt("tech_id")) throw ApiException.bad("已是该装维的工单");
        o.put("tech_id", to.optInt("id"));
        if ("pending".equals(o.optString("status"))) o.put("status", "assigned");
        log(r, o, "改派给 " + to.optString("nickname"));
        return new JSONObject().put("id", o.optInt("id")).put("tech_id", to.optInt("id"));
    }

    /** The active technicians other than the caller: {id, title, nickname, phone, role_label}. */
    static JSONObject techs(Req r) throws Exception {
        JSONArray items = new JSONArray();
        for (JSONObject u : r.store.table("users")) {
            if (!isTech(u) || u.optInt("id") == r.meId()) continue;
            items.put(new JSONObject().put("id", u.optInt("id")).put("title", u.optString("nickname"))
                    .put("nickname", u.optString("nickname")).put("phone", u.optString("phone"))
                    .put("role_label", Store.roleLabel(u.optString("role"))));
        }
        return new JSONObject().put("items", items);
    }

    static JSONObject delete(Req r) throws Exception {
        JSONObject o = orderFor(r, "delete");
        int id = o.optInt("id");
        r.store.table("orders").remove(o);
        r.store.table("order_devices").removeIf(d -> d.optInt("order_id") == id);
        r.store.table("order_processes").removeIf(p -> p.optInt("order_id") == id);
        r.store.table("order_photos").removeIf(p -> {
            if (p.optInt("order_id") != id) return false;
            r.store.media.remove(p.optString("file"));
            return true;
        });
        return new JSONObject().put("id", id);
    }

    static JSONObject edit(Req r) throws Exception {
        JSONObject o = orderFor(r, "edit");
        for (String k : new String[]{"customer_name", "customer_phone", "address", "area", "broadband_account",
                "remark", "fault_desc"}) {
            if (r.params.has(k)) o.put(k, r.str(k));
        }
        JSONArray types = r.params.optJSONArray("device_types");
        if (types != null && "install".equals(o.optString("order_kind"))) {
            // The edit dialog offers the built-in devices only; other devices on the order stay.
            List<String> want = new ArrayList<>();
            for (int i = 0; i < types.length(); i++) want.add(types.optString(i));
            int id = o.optInt("id");
            List<String> have = new ArrayList<>();
            r.store.table("order_devices").removeIf(d -> d.optInt("order_id") == id
                    && DEVICE_CODES.contains(d.optString("device_type")) && !want.contains(d.optString("device_type")));
            for (JSONObject d : r.store.table("order_devices")) {
                if (d.optInt("order_id") == id) have.add(d.optString("device_type"));
            }
            for (String t : want) {
                if (DEVICE_CODES.contains(t) && !have.contains(t)) addDevice(r.store, id, t, "");
            }
        }
        log(r, o, "修改工单");
        return new JSONObject().put("id", o.optInt("id"));
    }

    /** Checks a path "L1/L2/L3" against the area tree; a level with children needs the next one. */
    static void checkArea(JSONArray tree, String area) throws ApiException {
        if (area.isEmpty()) throw ApiException.bad("请选择区域");
        String[] parts = area.split("/");
        JSONArray level = tree;
        for (int i = 0; level != null && level.length() > 0; i++) {
            if (i >= parts.length) {
                if (i == 1) throw ApiException.bad("请选择二级区域");
                break;
            }
            JSONObject hit = null;
            for (int k = 0; k < level.length(); k++) {
                if (parts[i].trim().equals(level.optJSONObject(k).optString("name"))) hit = level.optJSONObject(k);
            }
            if (hit == null) throw ApiException.bad("区域无效");
            level = hit.optJSONArray("children");
        }
    }

    static JSONObject create(Req r) throws Exception {
        String role = role(r);
        if (!CREATORS.contains(role)) throw new ApiException(403, "无权报单");
        String kind = r.str("order_kind");
        if (!List.of("install", "fault", "trunk").contains(kind)) throw ApiException.bad("工单类型无效");
        String name = r.str("customer_name");
        String address = r.str("address");
        boolean hasLoc = r.params.has("loc_lat") && r.params.has("loc_lng");
        if ("trunk".equals(kind)) {
            if (address.isEmpty()) throw ApiException.bad("请填写位置说明");
            if (!hasLoc) throw ApiException.bad("干线维修请先地图标注位置");
            if (name.isEmpty()) name = "干线点";
        } else {
            if (r.str("customer_phone").isEmpty()) throw ApiException.bad("请填写联系电话");
            if (name.isEmpty()) name = "客户";
        }
        checkArea(r.store.areas, r.str("area"));
        String sub = r.str("install".equals(kind) ? "biz_type" : "fault_type");
        if (sub.isEmpty()) sub = "install".equals(kind) ? "install" : "other";
        JSONObject o = new JSONObject().put("order_kind", kind)
                .put("install".equals(kind) ? "biz_type" : "fault_type", sub)
                .put("title", typeLabel(kind, sub)).put("status", "pending")
                .put("customer_name", name).put("customer_phone", r.str("customer_phone")).put("address", address)
                .put("area", r.str("area")).put("broadband_account", r.str("broadband_account"))
                .put("fault_desc", r.str("fault_desc")).put("remark", r.str("remark"))
                .put("creator_id", r.meId()).put("tech_id", 0);
        if (hasLoc) o.put("loc_lat", r.params.optDouble("loc_lat")).put("loc_lng", r.params.optDouble("loc_lng"));
        r.store.insert("orders", o);
        o.put("order_no", "GD" + o.optString("created_at").replaceAll("\\D", "").substring(0, 8)
                + String.format("%04d", o.optInt("id")));
        JSONArray types = r.params.optJSONArray("device_types");
        for (int i = 0; "install".equals(kind) && types != null && i < types.length(); i++) {
            if (!types.optString(i).trim().isEmpty()) addDevice(r.store, o.optInt("id"), types.optString(i).trim(), "");
        }
        log(r, o, "报单");
        return new JSONObject().put("id", o.optInt("id")).put("order_no", o.optString("order_no"));
    }

    /** The sub-type word as the form shows it; a custom word stays as typed. */
    static String typeLabel(String kind, String code) {
        String[] codes = "install".equals(kind) ? new String[]{"install", "move", "change", "add", "other"}
                : "fault".equals(kind) ? new String[]{"no_net", "slow", "modem", "line", "wifi", "tv", "other"}
                : new String[]{"fiber", "box", "pole", "pipe", "device", "other"};
        String[] labels = "install".equals(kind) ? new String[]{"宽带新装", "移机", "改套餐", "加装", "其他装机"}
                : "fault".equals(kind) ? new String[]{"无法上网", "网速慢", "光猫/设备故障", "线路故障", "WiFi问题", "电视业务故障", "其他维护"}
                : new String[]{"光缆中断", "交接箱/光交", "杆路/吊线", "管道/人手井", "干线设备", "其他干线"};
        for (int i = 0; i < codes.length; i++) {
            if (codes[i].equals(code)) return labels[i];
        }
        return code;
    }

    /** Stores a JPEG or PNG sent as base64; the order lists it under photos with a URL on this server. */
    static JSONObject photoUpload(Req r) throws Exception {
        JSONObject o = order(r);
        String b64 = r.str("image_base64");
        if (b64.isEmpty()) throw ApiException.bad("请选择图片");
        byte[] img;
        try {
            img = Base64.getMimeDecoder().decode(b64);
        } catch (IllegalArgumentException e) {
            throw ApiException.bad("图片数据无效");
        }
        boolean jpeg = img.length > 3 && (img[0] & 0xff) == 0xff && (img[1] & 0xff) == 0xd8;
        boolean png = img.length > 8 && (img[0] & 0xff) == 0x89 && img[1] == 'P' && img[2] == 'N' && img[3] == 'G';
        if (!jpeg && !png) throw ApiException.bad("图片格式无效");
        String scene = "report".equals(r.str("scene")) ? "report" : "finish";
        JSONObject p = r.store.insert("order_photos", new JSONObject().put("order_id", o.optInt("id"))
                .put("user_id", r.meId()).put("scene", scene));
        String file = p.optInt("id") + (png ? ".png" : ".jpg");
        p.put("file", file);
        r.store.media.put(file, img);
        return new JSONObject().put("id", p.optInt("id")).put("url", r.store.mediaUrl(file));
    }
}
