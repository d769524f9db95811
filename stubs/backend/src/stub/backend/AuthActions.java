// Part of the stand-in for the app's backend server (web/api/v2), which can't be had.
package stub.backend;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** auth.*: password and SMS login, registration, logout, feedback, profile and password. */
public final class AuthActions {
    static final long SMS_TTL_MS = 5 * 60 * 1000;
    static final List<String> GONGDAN_ROLES = List.of("admin", "manager", "dispatcher", "tech_lead",
            "technician", "store", "clerk", "salesperson");
    static final List<String> EVVALIA_ROLES = List.of("admin", "manager", "salesperson");

    private AuthActions() {
    }

    public static void register(Map<String, Action> m) {
        m.put("auth.login", AuthActions::login);
        m.put("auth.sms.send", AuthActions::smsSend);
        m.put("auth.sms.login", AuthActions::smsLogin);
        m.put("auth.register", AuthActions::register);
        m.put("auth.logout", r -> {
            r.store.sessions.remove(r.token);
            return new JSONObject();
        });
        m.put("auth.feedback", AuthActions::feedback);
        m.put("auth.profile.get", AuthActions::profileGet);
        m.put("auth.profile.save", AuthActions::profileSave);
        m.put("auth.password.change", AuthActions::passwordChange);
    }

    static boolean isPhone(String s) {
        return s.matches("1\\d{10}");
    }

    /** Refuses accounts that may not log in (pending approval, rejected, disabled). */
    static void checkStatus(JSONObject a) throws ApiException {
        switch (a.optString("status")) {
            case "active": return;
            case "pending": throw new ApiException(403, "账号待审核，请等待管理员审核通过");
            case "rejected": throw new ApiException(403, "账号审核未通过");
            default: throw new ApiException(403, "账号已停用");
        }
    }

    /** Opens a session: {token, system, user, me_menus}. */
    static JSONObject session(Store s, JSONObject a) throws Exception {
        String system = a.optString("home_system", "gongdan");
        JSONObject d = new JSONObject();
        d.put("token", s.newSession(a.optInt("id")));
        d.put("system", system);
        d.put("user", Store.publicUser(a));
        d.put("me_menus", WorkbenchActions.meMenus(WorkbenchActions.roleIn(a, system), system));
        s.log("login " + a.optString("username") + " (" + system + "/" + a.optString("role") + ")");
        return d;
    }

    static JSONObject login(Req r) throws Exception {
        String name = r.str("username");
        String password = r.params.optString("password");
        if (name.isEmpty() || password.isEmpty()) throw ApiException.bad("请填写账号和密码");
        JSONObject a = r.store.findBy("users", "username", name);
        if (a == null) a = r.store.findBy("users", "phone", name);
        if (a == null || !a.optString("password").equals(password)) throw ApiException.bad("账号或密码错误");
        checkStatus(a);
        return session(r.store, a);
    }

    static JSONObject smsSend(Req r) throws Exception {
        String phone = r.str("phone");
        if (!isPhone(phone)) throw ApiException.bad("手机号格式不正确");
        JSONObject a = r.store.findBy("users", "phone", phone);
        if (a == null) throw ApiException.bad("该手机号未注册");
        checkStatus(a);
        String code = r.store.digits(6);
        r.store.smsCodes.put(phone, new JSONObject().put("code", code)
                .put("expires", System.currentTimeMillis() + SMS_TTL_MS));
        r.store.log("SMS to " + phone + ": code " + code);
        return new JSONObject().put("wait", 60);
    }

    static JSONObject smsLogin(Req r) throws Exception {
        String phone = r.str("phone");
        String code = r.str("code");
        if (!isPhone(phone)) throw ApiException.bad("手机号格式不正确");
        if (code.isEmpty()) throw ApiException.bad("请填写验证码");
        JSONObject sent = r.store.smsCodes.get(phone);
        if (sent == null || sent.optLong("expires") < System.currentTimeMillis()
                || !sent.optString("code").equals(code)) {
            throw ApiException.bad("验证码错误或已过期");
        }
        r.store.smsCodes.remove(phone);
        JSONObject a = r.store.findBy("users", "phone", phone);
        if (a == null) throw ApiException.bad("该手机号未注册");
        checkStatus(a);
        return session(r.store, a);
    }

    static JSONObject register(Req r) throws Exception {
        String username = r.str("username");
        String password = r.params.optString("password");
        String phone = r.str("phone");
        String system = r.str("home_system");
        String role = r.str("role");
        if (username.isEmpty() || password.isEmpty()) throw ApiException.bad("请填写用户名和密码");
        if (password.length() < 6) throw ApiException.bad("密码至少 6 个字符");
        if (!isPhone(phone)) throw ApiException.bad("手机号格式不正确");
        if (!"gongdan".equals(system) && !"evvalia".equals(system)) throw ApiException.bad("请选择所属系统");
        if (!("gongdan".equals(system) ? GONGDAN_ROLES : EVVALIA_ROLES).contains(role) || "admin".equals(role)) {
            throw ApiException.bad("岗位无效");
        }
        if (r.store.findBy("users", "username", username) != null) throw ApiException.bad("用户名已存在");
        if (r.store.findBy("users", "phone", phone) != null) throw ApiException.bad("手机号已注册");
        String nickname = r.str("nickname");
        JSONObject a = r.store.insert("users", new JSONObject()
                .put("username", username).put("password", password)
                .put("nickname", nickname.isEmpty() ? username : nickname)
                .put("phone", phone).put("role", role).put("home_system", system)
                .put("store_name", "").put("status", "pending"));
        r.store.log("register " + username + " (" + system + "/" + role + ") pending approval");
        return new JSONObject().put("id", a.optInt("id")).put("status", "pending");
    }

    static JSONObject feedback(Req r) throws Exception {
        String content = r.str("content");
        if (content.isEmpty()) throw ApiException.bad("请填写反馈内容");
        JSONObject f = r.store.insert("feedback", new JSONObject()
                .put("user_id", r.meId()).put("content", content)
                .put("app_version", r.str("app_version")).put("version_code", r.params.optInt("version_code")));
        return new JSONObject().put("id", f.optInt("id"));
    }

    static JSONObject profileGet(Req r) throws Exception {
        return new JSONObject().put("profile", Store.publicUser(r.me));
    }

    static JSONObject profileSave(Req r) throws Exception {
        String nickname = r.str("nickname");
        String phone = r.str("phone");
        if (nickname.isEmpty()) throw ApiException.bad("请填写昵称");
        if (!isPhone(phone)) throw ApiException.bad("手机号格式不正确");
        JSONObject other = r.store.findBy("users", "phone", phone);
        if (other != null && other != r.me) throw ApiException.bad("手机号已被其他账号使用");
        r.me.put("nickname", nickname).put("phone", phone);
        if (r.params.has("store_name")) r.me.put("store_name", r.str("store_name"));
        return new JSONObject().put("user", Store.publicUser(r.me));
    }

    static JSONObject passwordChange(Req r) throws Exception {
        String old = r.params.optString("old_password");
        String pw = r.params.optString("password");
        if (old.isEmpty() || pw.isEmpty()) throw ApiException.bad("请填写原密码和新密码");
        if (!r.me.optString("password").equals(old)) throw ApiException.bad("原密码错误");
        if (pw.length() < 6) throw ApiException.bad("新密码至少 6 个字符");
        if (!pw.equals(r.params.optString("password_confirm"))) throw ApiException.bad("两次输入的新密码不一致");
        r.me.put("password", pw);
        return new JSONObject();
    }
}
