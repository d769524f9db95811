// Part of the stand-in for the app's backend server (web/api/v2), which can't be had.
package stub.backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Customers (gongdan). Tables: customers {id, name, phone (one or more numbers), address, area "L1/L2/L3",
 * broadband_account, remark, loc_lat, loc_lng}, customer_devices {customer_id, device_name, sn, remark},
 * customer_splitters {customer_id, splitter_box_id, bound_at}. The order-taking and office roles work with
 * customers; technicians only find them from a splitter port (splitters.customer_search).
 */
public final class CustomerActions {
    static final List<String> ROLES = List.of("admin", "manager", "dispatcher", "store", "clerk", "salesperson");

    private CustomerActions() {
    }

    public static void register(Map<String, Action> m) {
        m.put("customers.list", CustomerActions::list);
        m.put("customers.get", CustomerActions::get);
        m.put("customers.save", CustomerActions::save);
        m.put("customers.devices_list", CustomerActions::devicesList);
        m.put("customers.devices_save", CustomerActions::devicesSave);
        m.put("customers.devices_delete", CustomerActions::devicesDelete);
        m.put("customers.splitters_list", CustomerActions::splittersList);
        m.put("customers.bind_splitter", CustomerActions::bindSplitter);
        m.put("customers.unbind_splitter", CustomerActions::unbindSplitter);
        m.put("splitters.customer_search", CustomerActions::customerSearch);
    }

    static void allowed(Req r) throws ApiException {
        if (!ROLES.contains(OrderActions.role(r))) throw new ApiException(403, "无权查看客户资料");
    }

    static String[] numbers(JSONObject c) {
        return c.optString("phone").split("[\\s,，;；/|、]+");
    }

    /** True when one of the numbers in a free-text phone field has exactly these digits. */
    static boolean hasPhone(JSONObject c, String digits) {
        for (String p : numbers(c)) {
            if (!digits.isEmpty() && digits.equals(p.replaceAll("\\D+", ""))) return true;
        }
        return false;
    }

    static boolean matches(JSONObject c, String q) {
        for (String k : new String[]{"name", "phone", "address", "area", "broadband_account"}) {
            if (c.optString(k).contains(q)) return true;
        }
        return false;
    }

    static JSONObject person(JSONObject c) throws Exception {
        return new JSONObject(c.toString()).put("title", c.optString("name")).put("phone_primary", numbers(c)[0]);
    }

    static JSONObject customer(Req r, String key) throws Exception {
        JSONObject c = r.store.find("customers", r.params.optInt(key));
        if (c == null) throw new ApiException(404, "客户不存在");
        return c;
    }

    /**
     * Filters by phone (digits), account (exact) and keyword q, each when sent. Answers the matches as items
     * (the new-order form) and as sections by province, grouped by city and district (the customer list).
     */
    static JSONObject list(Req r) throws Exception {
        allowed(r);
        String phone = r.str("phone").replaceAll("\\D+", "");
        String account = r.str("account");
        String q = r.str("q");
        int size = r.params.optInt("page_size", 300);
        JSONArray items = new JSONArray();
        // province -> (city or "" -> (district or "" -> people))
        Map<String, Map<String, Map<String, JSONArray>>> tree = new LinkedHashMap<>();
        for (JSONObject c : r.store.table("customers")) {
            if (!phone.isEmpty() && !hasPhone(c, phone)) continue;
            if (!account.isEmpty() && !account.equals(c.optString("broadband_account"))) continue;
            if (!q.isEmpty() && !matches(c, q)) continue;
            if (items.length() >= size) break;
            JSONObject p = person(c);
            items.put(p);
            String[] a = c.optString("area").split("/");
            String l1 = a[0].trim().isEmpty() ? "未分区域" : a[0].trim();
            tree.computeIfAbsent(l1, k -> new LinkedHashMap<>())
                    .computeIfAbsent(a.length > 1 ? a[1].trim() : "", k -> new LinkedHashMap<>())
                    .computeIfAbsent(a.length > 2 ? a[2].trim() : "", k -> new JSONArray()).put(p);
        }
        JSONArray sections = new JSONArray();
        for (Map.Entry<String, Map<String, Map<String, JSONArray>>> s : tree.entrySet()) {
            JSONArray groups = new JSONArray();
            int total = 0;
            for (Map.Entry<String, Map<String, JSONArray>> city : s.getValue().entrySet()) {
                int inCity = 0;
                List<JSONObject> districts = new ArrayList<>();
                for (Map.Entry<String, JSONArray> d : city.getValue().entrySet()) {
                    inCity += d.getValue().length();
                    if (!d.getKey().isEmpty()) {
                        districts.add(new JSONObject().put("level", 3).put("title", d.getKey())
                                .put("level2", city.getKey()).put("count", d.getValue().length())
                                .put("members", d.getValue()));
                    }
                }
                JSONArray own = city.getValue().getOrDefault("", new JSONArray());
                groups.put(new JSONObject().put("level", 2).put("title", city.getKey()).put("count", inCity)
                        .put("members", own));
                for (JSONObject d : districts) groups.put(d);
                total += inCity;
            }
            sections.put(new JSONObject().put("title", s.getKey()).put("count", total).put("groups", groups));
        }
        return new JSONObject().put("items", items).put("total", items.length()).put("sections", sections);
    }

    /** An order is the customer's when its account is theirs, or it has no account and one of their numbers. */
    static boolean ordersOf(JSONObject c, JSONObject o) {
        String acc = o.optString("broadband_account");
        if (!acc.isEmpty()) return acc.equals(c.optString("broadband_account"));
        return hasPhone(c, o.optString("customer_phone").replaceAll("\\D+", ""));
    }

    /** The customer with the orders of theirs this account may open, newest first. */
    static JSONObject get(Req r) throws Exception {
        allowed(r);
        JSONObject c = customer(r, "id");
        String role = OrderActions.role(r);
        JSONArray orders = new JSONArray();
        List<JSONObject> all = r.store.table("orders");
        for (int i = all.size() - 1; i >= 0; i--) {
            JSONObject o = all.get(i);
            if (ordersOf(c, o) && OrderActions.canSee(r.store, o, role, r.meId())) {
                orders.put(OrderActions.row(r.store, o, role, r.meId()));
            }
        }
        return new JSONObject().put("customer", person(c).put("orders", orders));
    }

    /** Checks a path "L1/L2/L3" against the area tree, as far as it goes. */
    static void checkArea(JSONArray tree, String area) throws ApiException {
        JSONArray level = tree;
        for (String part : area.split("/")) {
            JSONObject hit = null;
            for (int k = 0; level != null && k < level.length(); k++) {
                if (part.trim().equals(level.optJSONObject(k).optString("name"))) hit = level.optJSONObject(k);
            }
            if (hit == null) throw ApiException.bad("区域无效");
            level = hit.optJSONArray("children");
        }
    }

    /** New (no id) or edited customer; name, phone and address are required, an area must be in the tree. */
    static JSONObject save(Req r) throws Exception {
        allowed(r);
        String name = r.str("name");
        String phone = r.str("phone");
        String address = r.str("address");
        if (name.isEmpty() || phone.isEmpty() || address.isEmpty()) throw ApiException.bad("请填写姓名、电话、地址");
        String area = r.str("area");
        if (!area.isEmpty()) checkArea(r.store.areas, area);
        JSONObject c = r.params.optInt("id") > 0 ? customer(r, "id") : new JSONObject();
        c.put("name", name).put("phone", phone).put("address", address).put("area", area)
                .put("broadband_account", r.str("broadband_account"));
        if (r.params.has("remark")) c.put("remark", r.str("remark"));
        if (r.params.has("loc_lat") && r.params.has("loc_lng")) {
            double lat = r.params.optDouble("loc_lat");
            double lng = r.params.optDouble("loc_lng");
            if (Double.isNaN(lat) || Double.isNaN(lng) || Math.abs(lat) > 90 || Math.abs(lng) > 180) {
                throw ApiException.bad("坐标无效");
            }
            c.put("loc_lat", lat).put("loc_lng", lng);
        }
        if (!c.has("id")) r.store.insert("customers", c);
        return new JSONObject().put("id", c.optInt("id"));
    }

    static JSONObject devicesList(Req r) throws Exception {
        allowed(r);
        int cid = customer(r, "customer_id").optInt("id");
        JSONArray items = new JSONArray();
        for (JSONObject d : r.store.table("customer_devices")) {
            if (d.optInt("customer_id") == cid) items.put(new JSONObject(d.toString()).put("title", d.optString("device_name")));
        }
        return new JSONObject().put("items", items);
    }

    static JSONObject device(Req r, int cid) throws ApiException {
        JSONObject d = r.store.find("customer_devices", r.params.optInt("id"));
        if (d == null || d.optInt("customer_id") != cid) throw new ApiException(404, "设备不存在");
        return d;
    }

    static JSONObject devicesSave(Req r) throws Exception {
        allowed(r);
        int cid = customer(r, "customer_id").optInt("id");
        String name = r.str("device_name");
        if (name.isEmpty()) throw ApiException.bad("请填写设备名称");
        JSONObject d = r.params.optInt("id") > 0 ? device(r, cid) : new JSONObject().put("customer_id", cid);
        d.put("device_name", name).put("sn", r.str("sn")).put("remark", r.str("remark"));
        if (!d.has("id")) r.store.insert("customer_devices", d);
        return new JSONObject().put("id", d.optInt("id"));
    }

    static JSONObject devicesDelete(Req r) throws Exception {
        allowed(r);
        JSONObject d = device(r, customer(r, "customer_id").optInt("id"));
        r.store.table("customer_devices").remove(d);
        return new JSONObject().put("id", d.optInt("id"));
    }

    /** The customer's bindings: id is the binding's, title the box number. */
    static JSONObject splittersList(Req r) throws Exception {
        allowed(r);
        int cid = customer(r, "customer_id").optInt("id");
        JSONArray items = new JSONArray();
        for (JSONObject b : r.store.table("customer_splitters")) {
            if (b.optInt("customer_id") != cid) continue;
            JSONObject box = r.store.find("splitters", b.optInt("splitter_box_id"));
            if (box == null) continue;
            items.put(new JSONObject().put("id", b.optInt("id")).put("splitter_box_id", box.optInt("id"))
                    .put("title", box.optString("box_no")).put("sub", box.optString("name") + " · " + box.optString("address"))
                    .put("bound_at", b.optString("bound_at")));
        }
        return new JSONObject().put("items", items);
    }

    static JSONObject bindSplitter(Req r) throws Exception {
        allowed(r);
        int cid = customer(r, "customer_id").optInt("id");
        JSONObject box = r.store.find("splitters", r.params.optInt("splitter_box_id"));
        if (box == null) throw ApiException.bad("分光箱不存在");
        for (JSONObject b : r.store.table("customer_splitters")) {
            if (b.optInt("customer_id") == cid && b.optInt("splitter_box_id") == box.optInt("id")) {
                throw ApiException.bad("已绑定该分光箱");
            }
        }
        JSONObject b = r.store.insert("customer_splitters", new JSONObject().put("customer_id", cid)
                .put("splitter_box_id", box.optInt("id")).put("bound_at", Store.now()));
        return new JSONObject().put("id", b.optInt("id"));
    }

    static JSONObject unbindSplitter(Req r) throws Exception {
        allowed(r);
        int cid = customer(r, "customer_id").optInt("id");
        JSONObject b = r.store.find("customer_splitters", r.params.optInt("bind_id"));
        if (b == null || b.optInt("customer_id") != cid) throw new ApiException(404, "绑定不存在");
        r.store.table("customer_splitters").remove(b);
        return new JSONObject().put("id", b.optInt("id"));
    }

    /** {q}: customers whose name, number or address has q, for a splitter port (any gongdan worker). */
    static JSONObject customerSearch(Req r) throws Exception {
        String q = r.str("q");
        JSONArray items = new JSONArray();
        for (JSONObject c : r.store.table("customers")) {
            if (q.isEmpty() || items.length() >= 20) break;
            if (matches(c, q)) {
                items.put(new JSONObject().put("id", c.optInt("id")).put("name", c.optString("name"))
                        .put("phone", numbers(c)[0]).put("address", c.optString("address")));
            }
        }
        return new JSONObject().put("items", items);
    }
}
