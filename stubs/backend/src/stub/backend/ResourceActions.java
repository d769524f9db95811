// Part of the stand-in for the app's backend server (web/api/v2), which can't be had.
package stub.backend;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Network resources (gongdan): the splitter boxes of table splitters and the cables of table cable_lines
 * {id, name, area "L1/L2/L3", address, length_m, cores, loc_lat, loc_lng}. Only supervisors and technicians see
 * them.
 */
public final class ResourceActions {
    static final List<String> ROLES = List.of("admin", "manager", "dispatcher", "tech_lead", "technician");

    private ResourceActions() {
    }

    public static void register(Map<String, Action> m) {
        m.put("resources.list", ResourceActions::list);
    }

    /** The city and district of an area path, the section a resource is listed under. */
    static String section(String area) {
        String[] a = area.split("/");
        if (a.length > 1) return String.join(" ", java.util.Arrays.copyOfRange(a, 1, a.length)).trim();
        return area.trim().isEmpty() ? "未分区域" : area.trim();
    }

    static boolean matches(JSONObject o, String q, String... keys) {
        if (q.isEmpty()) return true;
        for (String k : keys) {
            if (o.optString(k).contains(q)) return true;
        }
        return false;
    }

    /** {q?, type? (splitter|line)}: sections by district, each with a group of boxes and a group of cables. */
    static JSONObject list(Req r) throws Exception {
        if (!ROLES.contains(OrderActions.role(r))) throw new ApiException(403, "无权查看资源");
        String q = r.str("q");
        String type = r.str("type");
        if (!type.isEmpty() && !"splitter".equals(type) && !"line".equals(type)) throw ApiException.bad("资源类型无效");
        // section -> {splitter rows, line rows}
        Map<String, JSONArray[]> sections = new LinkedHashMap<>();
        if (!"line".equals(type)) {
            for (JSONObject b : r.store.table("splitters")) {
                if (!matches(b, q, "box_no", "name", "address", "area")) continue;
                int free = b.optInt("ports") - b.optInt("used");
                JSONObject row = new JSONObject().put("id", b.optInt("id")).put("type", "splitter")
                        .put("type_label", "分光箱").put("title", b.optString("box_no"))
                        .put("sub", b.optString("name") + " · 空闲 " + free + "/" + b.optInt("ports"))
                        .put("status_label", free > 0 ? "空闲 " + free + "/" + b.optInt("ports") : "已满")
                        .put("address", b.optString("address")).put("area", b.optString("area"))
                        .put("loc_lat", b.optDouble("loc_lat")).put("loc_lng", b.optDouble("loc_lng"))
                        .put("can_navigate", 1);
                sections.computeIfAbsent(section(b.optString("area")), k -> new JSONArray[]{new JSONArray(), new JSONArray()})[0].put(row);
            }
        }
        if (!"splitter".equals(type)) {
            for (JSONObject l : r.store.table("cable_lines")) {
                if (!matches(l, q, "name", "address", "area")) continue;
                boolean here = l.has("loc_lat") && l.has("loc_lng");
                JSONObject row = new JSONObject().put("id", l.optInt("id")).put("type", "line")
                        .put("type_label", "线路").put("title", l.optString("name"))
                        .put("sub", l.optInt("length_m") + " 米 · " + l.optInt("cores") + " 芯")
                        .put("address", l.optString("address")).put("area", l.optString("area"))
                        .put("can_navigate", here ? 1 : 0);
                if (here) row.put("loc_lat", l.optDouble("loc_lat")).put("loc_lng", l.optDouble("loc_lng"));
                sections.computeIfAbsent(section(l.optString("area")), k -> new JSONArray[]{new JSONArray(), new JSONArray()})[1].put(row);
            }
        }
        JSONArray out = new JSONArray();
        for (Map.Entry<String, JSONArray[]> s : sections.entrySet()) {
            JSONArray groups = new JSONArray();
            if (s.getValue()[0].length() > 0) groups.put(new JSONObject().put("title", "分光箱").put("reports", s.getValue()[0]));
            if (s.getValue()[1].length() > 0) groups.put(new JSONObject().put("title", "线路").put("reports", s.getValue()[1]));
            out.put(new JSONObject().put("title", s.getKey()).put("count", s.getValue()[0].length() + s.getValue()[1].length())
                    .put("groups", groups));
        }
        return new JSONObject().put("sections", out);
    }
}
