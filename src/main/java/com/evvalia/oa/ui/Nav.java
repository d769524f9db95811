/*
 * Turns a backend menu entry into an opened front-end module. openMenu checks the key, needs a
 * saved login token, maps the key to a module ID with mapKey, builds a title through Labels and
 * starts ModuleActivity. It shows a toast for an unknown key, a missing login or a failed launch.
 * mapKey is a pure lookup, except that three labels also read PreviewState.system, so the same
 * label can open a different module in the EVVALIA system.
 */
package com.evvalia.oa.ui;

import android.content.Context;
import android.widget.Toast;

import com.evvalia.oa.ModuleActivity;
import com.evvalia.oa.PreviewState;
import com.evvalia.oa.net.ApiClient;
import com.evvalia.oa.ui.biz.Labels;

public final class Nav {
    private Nav() {}

    /**
     * With no context there is no way to show a toast, so the call just returns; a null or empty
     * key shows a short toast and opens nothing.
     */
    public static void openMenu(Context context, String backendKey, String backendName) {
        if (context == null) return;
        if (backendKey == null || backendKey.isEmpty()) {
            Toast.makeText(context, "未知菜单", Toast.LENGTH_SHORT).show();
            return;
        }
        // 有 token 才打开模块，否则提示先登录
        ApiClient.init(context);
        // init is called before hasToken on every call. When a token exists, PreviewState.useApi
        // is set to true before the module opens; without one the user sees a long toast and
        // nothing opens.
        if (ApiClient.hasToken()) {
            PreviewState.useApi = true;
        } else {
            Toast.makeText(context, "请先登录后再使用", Toast.LENGTH_LONG).show();
            return;
        }

        // 映射后端菜单标识/名称到前端模块 ID
        String targetKey = mapKey(backendKey);
        // The title is built from the mapped key, so different labels for the same module get one
        // title, with the backend name passed along as well.
        String title = Labels.moduleTitle(targetKey, backendName);

        // Any Throwable from the launch is caught and shown as a toast, errors as well as
        // exceptions, so a bad key cannot crash the caller.
        try {
            ModuleActivity.open(context, targetKey, title);
        } catch (Throwable t) {
            Toast.makeText(context, "打开失败", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts both English IDs and Chinese labels and returns the module ID. For example, "费用单"
     * gives "sl_labor", and a key with no case, such as "xyz", comes back unchanged. The key must
     * not be null, because a switch on a null String throws; openMenu checks for this first.
     */
    private static String mapKey(String k) {
        switch (k) {
            // 订单
            case "orders":
            case "所有订单":
            case "我的订单":
                return "orders";
            case "manage":
            case "工单管理":
                return "manage";
            case "order_create":
            case "报单":
                return "order_create";
            case "tracks":
            case "行程":
            case "行程轨迹":
                return "tracks";
            case "pool":
            case "订单池":
                return "pool";
            case "map_library":
            case "地图库":
                return "map_library";
            case "profile":
            case "个人资料":
                return "profile";
            case "lines_map":
            case "线路维护":
            case "线路地图":
                return "lines_map";
            case "port_lines_map":
            case "端口线路":
            // Splitter-box and resource-map entries all lead to the single port_lines_map module.
            case "splitters_map":
            case "分光箱":
            case "分光箱地图":
            case "资源地图":
                return "port_lines_map";
            case "resources":
            case "资源":
                return "resources";
            case "customers_map":
            case "客户地图":
                return "customers_map";
            case "contacts":
            case "通讯录":
                return "contacts";
            case "stats":
            case "统计":
                return "stats";
            case "users":
                return "users";
            case "users_pending":
            case "人员审核":
                return "users_pending";
            // The result depends on PreviewState.system when the call runs. The plain "users" ID
            // always maps to "users"; only this label switches.
            case "人员管理":
                // EVVALIA 环境下，「人员管理」进入 sl_hr 模块
                return (PreviewState.system == PreviewState.System.EVVALIA) ? "sl_hr" : "users";
            case "manage_logs":
            case "系统日志":
                return "manage_logs";
            // sl_ 前缀的菜单标识
            case "sl_customers":
                return "sl_customers";
            case "sl_projects":
            case "项目":
                return "sl_projects";
            case "manage_sl_permissions":
                return "manage_sl_permissions";
            case "sl_accounts":
            case "账务":
                return "sl_accounts";
            case "sl_payslips":
            case "工资条":
                return "sl_payslips";
            // "sl_expenses" has no module of its own and opens the labor module.
            case "sl_labor":
            case "sl_expenses":
            case "人工及费用申报":
            case "人工":
            case "费用":
            case "费用单":
            case "申报":
                return "sl_labor";
            case "sl_cms":
            case "内容":
                return "sl_cms";
            case "sl_manage":
            case "速联管理":
                return "sl_manage";
            case "sl_hr":
            case "人事":
            case "人事档案":
                return "sl_hr";
            case "customers":
            case "客户":
                // EVVALIA 环境：客户 -> sl_customers；其他环境：customers
                return (PreviewState.system == PreviewState.System.EVVALIA) ? "sl_customers" : "customers";
            case "manage_permissions":
                return "manage_permissions";
            // Only the label switches here; the explicit "manage_permissions" ID above always
            // stays as it is.
            case "权限设置":
                return (PreviewState.system == PreviewState.System.EVVALIA) ? "manage_sl_permissions" : "manage_permissions";
            case "manage_areas":
            case "区域":
            case "区域列表":
                return "manage_areas";
            default:
                return k;
        }
    }
}
