/*
 * Turns internal English status and type codes from API JSON into Chinese display text, and picks
 * badge colours for order kinds. The label methods share one order: a ready-made label field from
 * the response is used when isCode does not reject it, otherwise the raw code field is mapped
 * through a switch, and an unmatched code gives an empty string or a generic word. isCode is the
 * shared gate, so adding a word to its pattern changes what every method treats as untranslated.
 * The only outside state read is ApiClient.system() in moduleTitle; all other methods depend only
 * on their arguments.
 */
package com.evvalia.oa.ui.biz;

import com.evvalia.oa.net.ApiClient;

import org.json.JSONObject;

/**
 * 业务层中文标签工具：把接口返回的英文状态码 / 类型码 兜底翻译成中文，
 * 让聊天/订单/用户等列表不露 pending / fault / approved 这类内部码。
 *
 * <p>接口返回的中文 {@code *_label} 优先采用；本类只兜底"未翻译好的码"。
 */
public final class Labels {
    /**
     * A private constructor blocks instantiation, so the class is used only through its static
     * methods.
     */
    private Labels() {
    }

    /** 是否看起来是一串内部英文状态 / 类型码（需要中文兜底）。 */
    public static boolean isCode(String v) {
        // Missing values count as codes, so callers fall through to their code switch. A literal
        // "null" string is treated the same way, since it can come from a JSON null being
        // stringified.
        if (v == null || v.isEmpty() || "null".equals(v)) return true;
        // String.matches must match the whole string, and (?i) ignores case. So "Pending" is a
        // code, while "pending_x" and "待派单" are not and would be shown as they are.
        return v.matches("(?i)pending|claimed|assigned|processing|working|done|cancelled|approved|rejected"
                + "|draft|paid|locked|active|disabled|left|paused|ended|not_started"
                + "|admin|manager|salesperson|store|clerk|tech_lead|dispatcher|technician"
                + "|install|fault|trunk|gongdan|evvalia|person|unit|direct|group|splitter|line"
                + "|receivable|payable|receipt|payment|income|expense"
                + "|half|full|ot_half|manual|arap|payslip");
    }

    /** 优先中文值，本身是码则用兜底。 */
    public static String display(String value, String fallback) {
        // Returns value unless isCode rejects it. For example, display("approved", "已通过") gives
        // "已通过", and a null fallback gives "" rather than null.
        return (value == null || value.isEmpty() || "null".equals(value) || isCode(value))
                ? (fallback == null ? "" : fallback) : value;
    }

    /** 订单状态中文（卡片角标）。 */
    public static String orderStatus(JSONObject order) {
        if (order == null) return "";
        // status_label may arrive either as an object holding a text field or as a plain string,
        // so the object form is checked first.
        JSONObject sl = order.optJSONObject("status_label");
        if (sl != null) {
            String v = sl.optString("text", "");
            if (!v.isEmpty() && !isCode(v)) return v;
        }
        // An object label whose text is unusable leaves the status to decide, not its JSON text.
        String label = sl != null ? "" : order.optString("status_label", "");
        // A missing or blank string label is "" and counts as a code, so the method falls through
        // to the status switch. For example, {"status":"working"} gives "施工中".
        if (!isCode(label)) return label;
        switch (order.optString("status", "")) {
            case "pending": return "待派单";
            case "claimed": case "assigned": return "已领取";
            case "processing": case "working": return "施工中";
            case "done": return "已完工";
            case "cancelled": return "已取消";
            default: return "";
        }
    }

    /** 订单类型中文。 */
    public static String orderKind(JSONObject order) {
        // Unlike the other label methods, a null order or an unknown kind returns the generic "工单"
        // instead of an empty string.
        if (order == null) return "工单";
        String label = order.optString("order_kind_label", "");
        if (!isCode(label)) return label;
        switch (order.optString("order_kind", "")) {
            case "install": return "装机单";
            case "fault": return "维护单";
            case "trunk": return "干线维修单";
            default: return "工单";
        }
    }

    /** 订单类型徽标颜色。 */
    public static int kindColor(JSONObject order) {
        // Only "fault" and "trunk" get their own colours. Any other value, including a missing
        // kind or a null order, gets the install green.
        String kind = order == null ? "" : order.optString("order_kind", "");
        if ("fault".equals(kind)) return 0xFFD32F2F;     // 故障工单 = 红
        if ("trunk".equals(kind)) return 0xFFC9A000;     // 干线维修 = 琥珀
        return 0xFF1B8A3E;                               // 装机 = 绿
    }

    /**
     * Pairs with kindColor using the same kind tests, giving the lighter background for each badge
     * colour.
     */
    public static int kindBg(JSONObject order) {
        String kind = order == null ? "" : order.optString("order_kind", "");
        if ("fault".equals(kind)) return 0xFFFDECEA;     // 故障工单底
        if ("trunk".equals(kind)) return 0xFFFFF8D4;     // 干线底
        return 0xFFE8F7EC;                               // 装机底
    }

    /** 装机类型码 → 中文。 */
    public static String installType(String v) {
        if (v == null) return "";
        switch (v) {
            case "install": return "新装";
            case "add": return "加装";
            case "repair": return "维修";
            case "move": return "移机";
            case "change": return "改套餐";
            case "other": return "其他";
            // Unlisted values that isCode rejects, such as "fault", become "". Any other unlisted
            // text is returned as is, on the assumption that it is already readable.
            default: return isCode(v) ? "" : v;
        }
    }

    /** 故障类型码 → 中文。 */
    public static String faultType(String v) {
        if (v == null) return "";
        // "line" is matched here before the default, so it translates even though isCode lists it
        // as a code. An unlisted value like "fiber_cut" is not in the isCode pattern and is
        // returned raw.
        switch (v) {
            case "no_net": return "无法上网";
            case "slow": return "网速慢";
            case "wifi": return "WiFi问题";
            case "modem": return "光猫/设备故障";
            case "pipe": return "管道/人手井";
            case "pole": return "杆路/吊线";
            case "fiber": return "光缆中断";
            case "box": return "交接箱/光交";
            case "tv": return "电视业务故障";
            case "line": return "线路故障";
            case "device": return "干线设备";
            case "other": return "其他维护";
            default: return isCode(v) ? "" : v;
        }
    }

    /** 角色中文（用户详情）。 */
    public static String role(JSONObject user) {
        if (user == null) return "";
        String label = user.optString("role_label", "");
        // A usable role_label from the backend wins. Only when it is missing or is itself a code
        // is the role code mapped, and unknown roles give "".
        if (!isCode(label)) return label;
        switch (user.optString("role", "")) {
            case "admin": return "管理员";
            case "manager": return "业务主任";
            case "salesperson": return "联通业务员";
            case "store": return "店长";
            case "clerk": return "店员";
            case "tech_lead": return "装维主管";
            case "dispatcher": return "派单员";
            case "technician": return "装维人员";
            default: return "";
        }
    }

    /** 用户审核状态中文。 */
    public static String userStatus(JSONObject user) {
        if (user == null) return "";
        String label = user.optString("status_label", "");
        // This uses the same label-then-code order as role. Here pending means 待审核, while
        // genericTag maps the same code to 待审.
        if (!isCode(label)) return label;
        switch (user.optString("status", "")) {
            case "pending": return "待审核";
            case "approved": return "已通过";
            case "rejected": return "已拒绝";
            case "disabled": return "停用";
            case "active": return "正常";
            default: return "";
        }
    }

    /** 所属系统中文（home_system）。 */
    public static String homeSystem(JSONObject user) {
        if (user == null) return "";
        String label = user.optString("home_system_label", "");
        if (!isCode(label)) return label;
        switch (user.optString("home_system", "")) {
            // Only the two known systems are mapped. Any other home_system without a Chinese label
            // shows nothing.
            case "evvalia": return "速联网络";
            case "gongdan": return "联通工单";
            default: return "";
        }
    }

    /**
     * 通用标签兜底：先取后端现成的 status_label/type_label/doc_type_label/flow_type_label 等标签，
     * 再取 type；若仍是内部码则按 status / type 码表翻译。
     */
    public static String genericTag(JSONObject o) {
        if (o == null) return "";
        // The keys are tried in this order, and the first value that is not a code wins. Keys that
        // are absent read as "", which isCode rejects, so they are skipped.
        for (String k : new String[]{"status_label", "type_label", "doc_type_label",
                "flow_type_label", "order_kind_label", "role_label", "duration_label"}) {
            String v = o.optString(k, "");
            if (!isCode(v)) return v;
        }
        String type = o.optString("type", "");
        // A free-text type, such as one already in Chinese, is shown before any status mapping.
        if (!isCode(type)) return type;
        // 后端没给中文标签：按 status / type 码兜底
        switch (o.optString("status", "")) {
            case "active": return "进行中";
            case "paused": return "暂停";
            case "pending": return "待审";
            case "rejected": return "已驳回";
            case "ended": return "已结束";
            case "disabled": return "停用";
            case "not_started": return "未开始";
            case "approved": return "已通过";
        }
        // By this point type is empty or a code, because a non-code type has already been
        // returned.
        switch (type) {
            case "splitter": return "分光箱";
            case "direct": return "私聊";
            case "person": return "个人";
            case "line": return "线路";
            case "unit": return "单位";
            case "group": return "群聊";
        }
        return "";
    }

    /** 模块码 → 中文标题。 */
    public static String moduleTitle(String module, String fallbackTitle) {
        // A readable caller-supplied title always takes priority over the module mapping. A title
        // that is empty or a bare code is ignored.
        if (fallbackTitle != null && !fallbackTitle.isEmpty() && !isCode(fallbackTitle)) {
            return fallbackTitle;
        }
        if (module == null) return "详情";
        switch (module) {
            // This is the only mapping that reads outside state, so its result depends on which
            // system ApiClient reports at call time.
            case "users": return "evvalia".equals(ApiClient.system()) ? "速联人员" : "工单人员";
            case "customers": return "客户";
            case "orders": return "所有订单";
            case "pool": return "订单池";
            case "manage": return "工单管理";
            case "manage_permissions": return "工单权限";
            case "manage_logs": return "系统日志";
            case "logs": return "系统日志";
            case "manage_areas": return "区域";
            case "manage_sl_users": return "速联按人开通";
            case "manage_sl_permissions": return "速联权限";
            case "manage_gd_users": return "工单按人开通";
            case "sl_manage": return "速联管理";
            case "sl_customers": return "客户";
            case "sl_projects": return "项目";
            case "sl_accounts": return "账务";
            // All four expense and labor modules share a single title.
            case "sl_expenses": case "sl_expense_create": case "sl_labor": case "sl_labor_create":
                return "人工及费用申报";
            case "sl_hr": return "人事档案";
            case "sl_cms": return "内容";
            case "sl_payslips": return "工资条";
            case "chat": return "消息";
            case "resources": return "资源";
            case "stats": return "统计";
            case "profile": return "个人资料";
            case "user_detail": return "账号详情";
            case "employee_detail": return "员工档案";
            case "customer_detail": return "客户详情";
            case "sl_customer_detail": return "客户详情";
            case "project_detail": return "项目详情";
            case "order_detail": return "工单详情";
            case "order_create": return "报单";
            case "tracks": return "行程轨迹";
            case "tracks_map": return "行程地图";
            case "contacts": return "通讯录";
            case "customers_map": return "客户地图";
            case "project_map": return "项目地图";
            case "lines_map": return "线路维护";
            case "map_library": return "地图库";
            case "users_pending": return "人员审核";
            case "port_lines_map": case "splitters_map": return "资源地图";
            // Unknown modules, and a null module handled above, fall back to the generic 详情.
            default: return "详情";
        }
    }

    /** 消息内容：非文本类型给 [图片]/[语音] 占位。 */
    public static String chatMsgType(String type) {
        // A missing type is treated like an unknown one and gets the generic placeholder.
        if (type == null || type.isEmpty()) return "[消息]";
        switch (type) {
            // Text messages get an empty string, meaning no placeholder is added.
            case "text": return "";
            case "image": return "[图片]";
            case "voice": return "[语音]";
            case "file": return "[文件]";
            case "location": return "[位置]";
            case "video": return "[视频]";
            case "system": return "[系统消息]";
            default: return "[消息]";
        }
    }
}
