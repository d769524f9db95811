// Part of the stand-in for the app's backend server (web/api/v2), which can't be had.
package stub.backend;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Content (evvalia 内容). Tables: sl_contracts {name (document type), customer_id, sign_date}, sl_photos {project_id,
 * remark}, sl_company_files {name, remark}, sl_unicom {period (YYYY-MM), remark, lines (the sheet's text lines)}; each
 * also {filename, file, user_id}, the bytes in Store.media served at /media/<file>. Any account may read and upload
 * project photos; admin and manager upload the other kinds (can_upload); admin deletes commission sheets (can_delete).
 */
public final class CmsActions {
    /** The evvalia customers and projects (rows with name or title). */
    static final String CUSTOMERS = "sl_customers";
    static final String PROJECTS = "sl_projects";

    private CmsActions() {
    }

    public static void register(Map<String, Action> m) {
        m.put("sl.contracts.list", r -> list(r, "sl_contracts"));
        m.put("sl.photos.list", r -> list(r, "sl_photos"));
        m.put("sl.company_files.list", r -> list(r, "sl_company_files"));
        m.put("sl.unicom.list", r -> list(r, "sl_unicom"));
        m.put("sl.contracts.save", CmsActions::contractSave);
        m.put("sl.photos.save", CmsActions::photoSave);
        m.put("sl.company_files.save", CmsActions::companyFileSave);
        m.put("sl.unicom.save", CmsActions::unicomSave);
        m.put("sl.unicom.delete", CmsActions::unicomDelete);
        m.put("sl.cms.query", CmsActions::query);
    }

    static boolean editor(Req r) {
        String role = AccountActions.role(r);
        return "admin".equals(role) || "manager".equals(role);
    }

    static String nick(Store s, int userId) {
        JSONObject u = s.find("users", userId);
        return u == null ? "" : u.optString("nickname");
    }

    static String day(JSONObject o) {
        String t = o.optString("created_at");
        return t.length() >= 10 ? t.substring(0, 10) : t;
    }

    /** The row as the list shows it: title, sub, tag, url and the full detail. */
    static JSONObject row(Req r, String table, JSONObject o) throws Exception {
        Store s = r.store;
        String by = nick(s, o.optInt("user_id")) + " · " + day(o);
        JSONObject out = new JSONObject().put("id", o.optInt("id")).put("url", s.mediaUrl(o.optString("file")))
                .put("filename", o.optString("filename"));
        String remark = o.optString("remark");
        switch (table) {
            case "sl_contracts": {
                String customer = AccountActions.name(s, CUSTOMERS, o.optInt("customer_id"));
                String sign = o.optString("sign_date");
                out.put("title", customer).put("type_label", o.optString("name"))
                        .put("sub", o.optString("name") + (sign.isEmpty() ? "" : " · 签订 " + sign) + " · " + o.optString("filename"))
                        .put("detail_text", "类型：" + o.optString("name") + "\n客户：" + customer
                                + (sign.isEmpty() ? "" : "\n日期：" + sign) + "\n文件：" + o.optString("filename") + "\n上传：" + by);
                break;
            }
            case "sl_photos": {
                String project = AccountActions.name(s, PROJECTS, o.optInt("project_id"));
                out.put("title", project).put("sub", (remark.isEmpty() ? o.optString("filename") : remark) + " · " + by)
                        .put("detail_text", "项目：" + project + (remark.isEmpty() ? "" : "\n备注：" + remark) + "\n上传：" + by);
                break;
            }
            case "sl_unicom": {
                int n = o.optJSONArray("lines") == null ? 0 : o.optJSONArray("lines").length();
                out.put("title", "联通佣金 · " + o.optString("period")).put("period", o.optString("period"))
                        .put("sub", n + " 行 · " + o.optString("filename") + " · " + by)
                        .put("can_delete", "admin".equals(AccountActions.role(r)) ? 1 : 0)
                        .put("detail_text", "月份：" + o.optString("period") + "\n文件：" + o.optString("filename") + "（" + n + " 行）"
                                + (remark.isEmpty() ? "" : "\n备注：" + remark) + "\n上传：" + by);
                break;
            }
            default:
                out.put("title", o.optString("name")).put("sub", o.optString("filename") + " · " + by)
                        .put("detail_text", "名称：" + o.optString("name") + "\n文件：" + o.optString("filename")
                                + (remark.isEmpty() ? "" : "\n备注：" + remark) + "\n上传：" + by);
        }
        return out;
    }

    static JSONObject list(Req r, String table) throws Exception {
        JSONArray items = new JSONArray();
        JSONArray types = new JSONArray();
        List<String> seen = new ArrayList<>();
        for (JSONObject o : AccountActions.newestFirst(r.store.table(table))) {
            items.put(row(r, table, o));
            if ("sl_contracts".equals(table) && !seen.contains(o.optString("name"))) {
                seen.add(o.optString("name"));
                types.put(o.optString("name"));
            }
        }
        JSONObject out = new JSONObject().put("items", items).put("total", items.length())
                .put("can_upload", "sl_photos".equals(table) || editor(r) ? 1 : 0);
        if ("sl_contracts".equals(table)) out.put("type_options", types);
        return out;
    }

    /** Decodes the upload and keeps it as <prefix>-<id>.<ext> once the row has its id. */
    static byte[] upload(Req r) throws ApiException {
        String b64 = r.str("file_base64");
        if (b64.isEmpty()) throw ApiException.bad("请选择文件");
        try {
            return Base64.getMimeDecoder().decode(b64);
        } catch (IllegalArgumentException e) {
            throw ApiException.bad("文件数据无效");
        }
    }

    static JSONObject store(Req r, String table, String prefix, JSONObject row, byte[] bytes) throws Exception {
        String filename = r.str("filename").isEmpty() ? "file.bin" : r.str("filename");
        String ext = filename.contains(".") ? filename.substring(filename.lastIndexOf('.') + 1).toLowerCase() : "";
        if (!ext.matches("[a-z0-9]{1,8}")) ext = "bin";
        row.put("filename", filename).put("user_id", r.meId());
        JSONObject saved = r.store.insert(table, row);
        String file = prefix + "-" + saved.optInt("id") + "." + ext;
        saved.put("file", file);
        r.store.media.put(file, bytes);
        return new JSONObject().put("id", saved.optInt("id")).put("url", r.store.mediaUrl(file));
    }

    static JSONObject contractSave(Req r) throws Exception {
        if (!editor(r)) throw new ApiException(403, "无权上传项目资料");
        byte[] bytes = upload(r);
        if (r.str("name").isEmpty()) throw ApiException.bad("请填写类型");
        int customer = r.params.optInt("customer_id");
        if (customer <= 0 || r.store.find(CUSTOMERS, customer) == null) throw ApiException.bad("请选择客户");
        String sign = r.str("sign_date");
        if (!sign.isEmpty() && !sign.matches("\\d{4}-\\d{2}-\\d{2}")) throw ApiException.bad("日期格式应为 YYYY-MM-DD");
        return store(r, "sl_contracts", "contract", new JSONObject().put("name", r.str("name"))
                .put("customer_id", customer).put("sign_date", sign), bytes);
    }

    static JSONObject photoSave(Req r) throws Exception {
        byte[] img = upload(r);
        int project = r.params.optInt("project_id");
        if (project <= 0 || r.store.find(PROJECTS, project) == null) throw ApiException.bad("请选择项目");
        boolean jpeg = img.length > 3 && (img[0] & 0xff) == 0xff && (img[1] & 0xff) == 0xd8;
        boolean png = img.length > 8 && (img[0] & 0xff) == 0x89 && img[1] == 'P' && img[2] == 'N' && img[3] == 'G';
        if (!jpeg && !png) throw ApiException.bad("图片格式无效");
        return store(r, "sl_photos", "photo", new JSONObject().put("project_id", project).put("remark", r.str("remark")), img);
    }

    static JSONObject companyFileSave(Req r) throws Exception {
        if (!editor(r)) throw new ApiException(403, "无权上传公司文件");
        byte[] bytes = upload(r);
        if (r.str("name").isEmpty()) throw ApiException.bad("请填写名称");
        return store(r, "sl_company_files", "file", new JSONObject().put("name", r.str("name")).put("remark", r.str("remark")), bytes);
    }

    /** One sheet a month; its non-blank text lines are kept for the combined query. */
    static JSONObject unicomSave(Req r) throws Exception {
        if (!editor(r)) throw new ApiException(403, "无权上传佣金明细");
        byte[] bytes = upload(r);
        String period = r.str("period");
        if (!period.matches("\\d{4}-(0[1-9]|1[0-2])")) throw ApiException.bad("月份格式应为 YYYY-MM");
        if (r.store.findBy("sl_unicom", "period", period) != null) {
            throw ApiException.bad("该月佣金明细已上传，如需重传请先删除");
        }
        JSONArray lines = new JSONArray();
        String lower = r.str("filename").toLowerCase();
        if (lower.endsWith(".csv") || lower.endsWith(".txt")) {
            for (String line : new String(bytes, StandardCharsets.UTF_8).replace("\uFEFF", "").split("\r?\n")) {
                if (!line.trim().isEmpty()) lines.put(line.trim());
            }
        }
        return store(r, "sl_unicom", "unicom", new JSONObject().put("period", period).put("remark", r.str("remark"))
                .put("lines", lines), bytes);
    }

    static JSONObject unicomDelete(Req r) throws Exception {
        if (!"admin".equals(AccountActions.role(r))) throw new ApiException(403, "无权删除佣金明细");
        int id = r.params.optInt("id");
        for (Iterator<JSONObject> it = r.store.table("sl_unicom").iterator(); it.hasNext(); ) {
            JSONObject o = it.next();
            if (o.optInt("id") == id) {
                it.remove();
                r.store.media.remove(o.optString("file"));
                return new JSONObject().put("id", id);
            }
        }
        throw ApiException.bad("记录不存在");
    }

    static boolean has(String text, String q) {
        return text.toLowerCase().contains(q.toLowerCase());
    }

    /** Projects, customers, the four kinds of content and the lines of the commission sheets that contain q. */
    static JSONObject query(Req r) throws Exception {
        String q = r.str("q");
        if (q.isEmpty()) throw ApiException.bad("请输入关键词");
        Store s = r.store;
        JSONArray items = new JSONArray();
        for (JSONObject p : s.table(PROJECTS)) {
            String n = p.optString("name", p.optString("title"));
            if (has(n, q)) items.put(new JSONObject().put("id", p.optInt("id")).put("title", n).put("type_label", "项目")
                    .put("sub", p.optString("address")));
        }
        for (JSONObject c : s.table(CUSTOMERS)) {
            String n = c.optString("name", c.optString("title"));
            if (has(n, q) || has(c.optString("phone"), q)) items.put(new JSONObject().put("id", c.optInt("id")).put("title", n)
                    .put("type_label", "客户").put("sub", c.optString("phone")));
        }
        String[][] kinds = {{"sl_contracts", "项目资料"}, {"sl_photos", "项目照片"}, {"sl_company_files", "公司文件"}};
        for (String[] k : kinds) {
            for (JSONObject o : s.table(k[0])) {
                JSONObject row = row(r, k[0], o);
                if (has(row.optString("title") + " " + row.optString("sub") + " " + o.optString("remark"), q)) {
                    items.put(row.put("type_label", k[1]));
                }
            }
        }
        for (JSONObject u : s.table("sl_unicom")) {
            JSONArray lines = u.optJSONArray("lines");
            for (int i = 0; lines != null && i < lines.length(); i++) {
                if (has(lines.optString(i), q)) {
                    items.put(row(r, "sl_unicom", u).put("type_label", "联通佣金").put("sub", lines.optString(i)));
                }
            }
        }
        return new JSONObject().put("items", items).put("total", items.length());
    }
}
