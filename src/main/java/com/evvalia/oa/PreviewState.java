package com.evvalia.oa;

import com.evvalia.oa.ui.biz.Labels;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 进程内的界面状态：是否走接口、当前系统、预览角色，以及登录账号与「我的」页扩展菜单。
 * 只在内存中，进程重启后由 MainActivity 按保存的 token 和系统重新同步。
 */
public final class PreviewState {

    /** The name shadows java.lang.System inside this file. */
    public enum System { GONGDAN, EVVALIA }

    public enum Role { ADMIN, STORE, TECH, SALES }

    public static boolean useApi;
    public static System system = System.GONGDAN;
    public static Role role = Role.ADMIN;
    /** Role label of the logged-in account; empty means the preview role's label is shown. */
    public static String roleLabelApi = "";
    public static JSONArray meMenus;
    /** The logged-in account as the API returned it; null until a login or profile load. */
    public static JSONObject user;

    private PreviewState() {
    }

    public static void syncSystemFromApiPref(String sys) {
        system = "evvalia".equals(sys) ? System.EVVALIA : System.GONGDAN;
    }

    public static void applyUser(JSONObject u) {
        if (u == null) return;
        user = u;
        roleLabelApi = Labels.role(u);
    }

    public static void applyMeMenus(JSONArray menus) {
        meMenus = menus;
    }

    /** nickname, else name, else username; empty when no account is known. */
    public static String displayName() {
        if (user == null) return "";
        String n = user.optString("nickname", "");
        if (n.isEmpty()) n = user.optString("name", "");
        if (n.isEmpty()) n = user.optString("username", "");
        return n;
    }

    public static String username() {
        return user == null ? "user" : user.optString("username", "user");
    }

    public static String roleLabel() {
        if (roleLabelApi != null && !roleLabelApi.isEmpty()) return roleLabelApi;
        switch (role) {
            case ADMIN: return "管理员";
            case STORE: return "门店";
            case TECH: return "装维";
            default: return "业务员";
        }
    }
}
