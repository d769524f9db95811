/*
 * Decides at launch whether to show a login form at all: a non-empty saved token shows a splash
 * screen, runs an update check and goes straight to the main screen, otherwise it builds a form
 * with password and SMS modes, a fingerprint shortcut and a registration dialog. Every login path
 * posts a JSON body through ApiClient and, on success, stores the returned token and system,
 * remembers the username, loads the user and menus into PreviewState, then passes an update check
 * before goMain. The busy flag lets only one send-code or login request run at a time. Fingerprint
 * login replays the username and password that CredentialStore saved after an earlier password
 * login plus a confirming fingerprint prompt.
 */
package com.evvalia.oa;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.evvalia.oa.net.ApiClient;

import org.json.JSONObject;

/** OA 登录（Token 持久化，下次免登） */
public class LoginActivity extends AppCompatActivity {

    /**
     * Static handler on the main looper that drives the one-second SMS cooldown ticks. It is not
     * tied to an instance, so tickSmsCooldown checks isDestroyed itself before touching views.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private EditText inputUser, inputPass, inputSmsCode;
    private TextView tip;
    private View fingerprintBlock;
    private TextView fingerprintLabel;
    private TextView tabPassword, tabSms, btnSendSms;
    private View smsCodeRow;
    /**
     * busy is true while a send-code or login request is pending, and those entry points return
     * early so repeated taps send no duplicate requests. smsMode picks which handler the shared
     * login button runs.
     */
    private boolean busy, smsMode;
    /**
     * Makes the automatic fingerprint prompt after the startup update check fire at most once for
     * this activity instance.
     */
    private boolean autoPrompted;
    /**
     * Seconds left before another code may be requested. It is set from the server's wait value
     * and counted down to zero by tickSmsCooldown.
     */
    private int smsCooldown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both stores are initialised before anything else, because the token check on the next
        // line reads from ApiClient.
        ApiClient.init(this);
        CredentialStore.init(this);
        // With a token present the form layout is never inflated, so every view field stays null
        // and no listeners are attached on this path.
        if (!ApiClient.token().isEmpty()) {
            setContentView(R.layout.activity_splash_check);
            // Navigation happens only inside the callback, and only when AppUpdater reports no
            // blocking update, so a required update keeps the user on the splash screen.
            AppUpdater.check(this, false, () -> {
                if (AppUpdater.isBlockingNavigation()) {
                    return;
                }
                // Restores API mode and the saved system choice, because the login callbacks that
                // normally set them do not run when the token is reused.
                PreviewState.useApi = true;
                PreviewState.syncSystemFromApiPref(ApiClient.system());
                goMain();
            });
            return;
        }
        setContentView(R.layout.activity_login);

        inputUser = findViewById(R.id.inputUser);
        inputPass = findViewById(R.id.inputPass);
        inputSmsCode = findViewById(R.id.inputSmsCode);
        tip = findViewById(R.id.tip);
        tabPassword = findViewById(R.id.tabPassword);
        tabSms = findViewById(R.id.tabSms);
        smsCodeRow = findViewById(R.id.smsCodeRow);
        btnSendSms = findViewById(R.id.btnSendSms);
        fingerprintBlock = findViewById(R.id.fingerprintBlock);
        fingerprintLabel = findViewById(R.id.fingerprintLabel);

        String last = CredentialStore.lastUsername(this);
        if (!last.isEmpty()) inputUser.setText(last);

        // The tabs, send button, register and skip views are null-checked so that layouts without
        // them still work. btnLogin and btnFingerprint are used without a check, so the layout
        // must provide them.
        if (tabPassword != null) tabPassword.setOnClickListener(v -> setLoginMode(false));
        if (tabSms != null) tabSms.setOnClickListener(v -> setLoginMode(true));

        findViewById(R.id.btnLogin).setOnClickListener(v -> {
            if (smsMode) doSmsLogin();
            else doPasswordLogin();
        });
        if (btnSendSms != null) {
            btnSendSms.setOnClickListener(v -> sendSmsCode());
        }
        findViewById(R.id.btnFingerprint).setOnClickListener(v -> doFingerprintLogin());
        View reg = findViewById(R.id.btnRegister);
        if (reg != null) reg.setOnClickListener(v -> showRegisterDialog());
        View skip = findViewById(R.id.btnSkip);
        if (skip != null) skip.setVisibility(View.GONE);

        // Starting in password mode also sets the field hints and input types and clears any tip
        // text.
        setLoginMode(false);
        refreshFingerprintUi();

        // The automatic fingerprint prompt waits until the update check finishes. Posting to
        // fingerprintBlock defers it to the view's queue, and isFinishing is checked again there
        // because the activity may have closed in between. It fires only when fingerprint login is
        // enabled, the user has not switched to SMS, it has not fired before, and the device can
        // authenticate.
        AppUpdater.check(this, true, () -> {
            if (fingerprintBlock == null || isFinishing()) return;
            fingerprintBlock.post(() -> {
                if (isFinishing()) return;
                if (CredentialStore.isEnabled(this) && !smsMode && !autoPrompted
                        && BiometricHelper.canAuthenticate(this)) {
                    autoPrompted = true;
                    doFingerprintLogin();
                }
            });
        });
    }

    /**
     * Switches between the two forms. SMS mode hides the password field, shows the code row, and
     * gives the user field a phone keypad. The active tab gets bg_chip_on with card-coloured text,
     * and the inactive tab gets the reverse. The tip is cleared so a message from the other mode
     * does not remain.
     */
    private void setLoginMode(boolean sms) {
        smsMode = sms;
        if (inputPass != null) {
            inputPass.setVisibility(sms ? View.GONE : View.VISIBLE);
        }
        if (smsCodeRow != null) {
            smsCodeRow.setVisibility(sms ? View.VISIBLE : View.GONE);
        }
        if (inputUser != null) {
            inputUser.setHint(sms ? "手机号" : "用户名或手机号");
            inputUser.setInputType(sms
                    ? android.text.InputType.TYPE_CLASS_PHONE
                    : android.text.InputType.TYPE_CLASS_TEXT);
        }
        if (tabPassword != null) {
            tabPassword.setBackgroundResource(sms ? R.drawable.bg_chip : R.drawable.bg_chip_on);
            tabPassword.setTextColor(ContextCompat.getColor(this,
                    sms ? R.color.oa_text : R.color.oa_card));
        }
        if (tabSms != null) {
            tabSms.setBackgroundResource(sms ? R.drawable.bg_chip_on : R.drawable.bg_chip);
            tabSms.setTextColor(ContextCompat.getColor(this,
                    sms ? R.color.oa_card : R.color.oa_text));
        }
        tip.setText("");
    }

    private void sendSmsCode() {
        if (busy || smsCooldown > 0) return;
        // Removes every non-digit, then requires an 11-digit number starting with 1. For example,
        // "138 0013 8000" becomes 13800138000 and passes, while "+86 13800138000" becomes
        // 8613800138000 (13 digits) and is rejected.
        String phone = text(inputUser).replaceAll("\\D+", "");
        if (!phone.matches("1\\d{10}")) {
            tip.setText("请填写正确手机号");
            return;
        }
        busy = true;
        tip.setText("发送中…");
        try {
            JSONObject body = new JSONObject();
            body.put("phone", phone);
            ApiClient.post("auth.sms.send", body, new ApiClient.Listener() {
                @Override public void onOk(JSONObject data) {
                    busy = false;
                    tip.setText("验证码已发送");
                    // A missing wait value defaults to 60, and zero or negative values are forced
                    // to 60. A response with wait 0 still locks the button for 60 seconds.
                    smsCooldown = data.optInt("wait", 60);
                    if (smsCooldown <= 0) smsCooldown = 60;
                    tickSmsCooldown();
                    if (inputSmsCode != null) inputSmsCode.requestFocus();
                }
                @Override public void onErr(String msg, int code) {
                    busy = false;
                    tip.setText(msg);
                    Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            // JSONObject.put can throw the checked JSONException. Resetting busy here keeps the
            // form from staying locked after a failure to build the request.
            busy = false;
            tip.setText("发送失败");
        }
    }

    /**
     * Shows the remaining seconds, then decrements and reposts every 1000 ms. With 3 the button
     * reads 3s, 2s, 1s and is enabled again about 3 s after the first tick. The ticks stop once
     * this activity is destroyed.
     */
    private void tickSmsCooldown() {
        if (btnSendSms == null || isDestroyed()) return;
        if (smsCooldown <= 0) {
            btnSendSms.setEnabled(true);
            btnSendSms.setText("获取验证码");
            return;
        }
        btnSendSms.setEnabled(false);
        btnSendSms.setText(smsCooldown + "s");
        // The value is shown first and decremented afterwards, so the button shows the full count
        // on the first tick.
        smsCooldown--;
        MAIN.postDelayed(this::tickSmsCooldown, 1000);
    }

    private void doSmsLogin() {
        if (busy) return;
        String phone = text(inputUser).replaceAll("\\D+", "");
        // The code is trimmed, and a missing field or null text counts as empty. The phone is
        // normalised and checked exactly as in sendSmsCode.
        String code = inputSmsCode == null || inputSmsCode.getText() == null
                ? "" : inputSmsCode.getText().toString().trim();
        if (!phone.matches("1\\d{10}")) {
            tip.setText("请填写正确手机号");
            return;
        }
        if (code.isEmpty()) {
            tip.setText("请填写验证码");
            return;
        }
        busy = true;
        tip.setText("登录中…");
        try {
            JSONObject body = new JSONObject();
            body.put("phone", phone);
            body.put("code", code);
            ApiClient.post("auth.sms.login", body, new ApiClient.Listener() {
                @Override public void onOk(JSONObject data) {
                    busy = false;
                    // The token defaults to an empty string and the system defaults to "gongdan"
                    // when the response omits them. The SMS path goes straight to the update check
                    // and never offers fingerprint login, because it has no password to store.
                    ApiClient.saveToken(data.optString("token", ""));
                    ApiClient.saveSystem(data.optString("system", "gongdan"));
                    CredentialStore.rememberUsername(LoginActivity.this, phone);
                    PreviewState.useApi = true;
                    PreviewState.applyUser(data.optJSONObject("user"));
                    PreviewState.applyMeMenus(data.optJSONArray("me_menus"));
                    tip.setText("登录成功");
                    enterAppAfterUpdateCheck();
                }
                @Override public void onErr(String msg, int code) {
                    busy = false;
                    tip.setText(msg);
                    Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            busy = false;
            tip.setText("登录失败");
        }
    }

    /**
     * Hides the fingerprint block when the device cannot authenticate. Otherwise the block stays
     * visible, at full opacity with a tap-to-login label when enabled, or dimmed to 45% with an
     * enable-after-login hint when not.
     */
    private void refreshFingerprintUi() {
        boolean canBio = BiometricHelper.canAuthenticate(this);
        boolean enabled = CredentialStore.isEnabled(this);
        if (!canBio) {
            fingerprintBlock.setVisibility(View.GONE);
            return;
        }
        fingerprintBlock.setVisibility(View.VISIBLE);
        fingerprintLabel.setText(enabled ? "点此指纹登录" : "登录后可开启指纹");
        fingerprintBlock.setAlpha(enabled ? 1f : 0.45f);
    }

    private void doPasswordLogin() {
        if (busy) return;
        String username = text(inputUser);
        // The password is not trimmed, unlike the username, so leading or trailing spaces are sent
        // as part of it.
        String password = inputPass.getText() == null ? "" : inputPass.getText().toString();
        if (username.isEmpty() || password.isEmpty()) {
            tip.setText("请填写账号和密码");
            return;
        }
        loginWith(username, password, false);
    }

    /**
     * The checks run in order: busy, then device capability (with the helper's reason shown), then
     * whether credentials were ever enabled. The prompt opens only if all three pass.
     */
    private void doFingerprintLogin() {
        if (busy) return;
        tip.setText("");
        if (!BiometricHelper.canAuthenticate(this)) {
            tip.setText(BiometricHelper.unavailableReason(this));
            return;
        }
        if (!CredentialStore.isEnabled(this)) {
            tip.setText("请先用密码登录，登录后会提示开启指纹");
            return;
        }
        BiometricHelper.authenticate(this, "指纹登录", "验证指纹以进入速联 OA", new BiometricHelper.Callback() {
            @Override public void onSuccess() {
                // The activity may have finished while the prompt was open, so the stored
                // credentials are not replayed in that case.
                if (isFinishing()) return;
                String u = CredentialStore.getUsername(LoginActivity.this);
                String p = CredentialStore.getPassword(LoginActivity.this);
                // Empty stored credentials cannot log in, so fingerprint login is switched off and
                // the block is redrawn dimmed before returning.
                if (u.isEmpty() || p.isEmpty()) {
                    tip.setText("指纹凭证失效，请用密码登录");
                    CredentialStore.disable(LoginActivity.this);
                    refreshFingerprintUi();
                    return;
                }
                loginWith(u, p, true);
            }
            @Override public void onError(String msg) {
                tip.setText(msg);
            }
        });
    }

    /**
     * Shared by the password and fingerprint paths. fromFingerprint changes the progress text,
     * skips the offer to enable fingerprint login, and on error decides whether the stored
     * credentials are revoked.
     */
    private void loginWith(String username, String password, boolean fromFingerprint) {
        busy = true;
        tip.setText(fromFingerprint ? "指纹验证成功，登录中…" : "登录中…");
        try {
            JSONObject body = new JSONObject();
            body.put("username", username);
            body.put("password", password);
            ApiClient.post("auth.login", body, new ApiClient.Listener() {
                @Override public void onOk(JSONObject data) {
                    busy = false;
                    ApiClient.saveToken(data.optString("token", ""));
                    ApiClient.saveSystem(data.optString("system", "gongdan"));
                    // The username as typed or stored is remembered so the next launch pre-fills
                    // the field.
                    CredentialStore.rememberUsername(LoginActivity.this, username);
                    PreviewState.useApi = true;
                    PreviewState.applyUser(data.optJSONObject("user"));
                    PreviewState.applyMeMenus(data.optJSONArray("me_menus"));
                    tip.setText("登录成功");
                    if (!fromFingerprint) {
                        offerFingerprintThenEnter(username, password);
                    } else {
                        enterAppAfterUpdateCheck();
                    }
                }
                @Override public void onErr(String msg, int code) {
                    busy = false;
                    tip.setText(msg);
                    // For a fingerprint login, error code 400 or a message containing "密码"
                    // (password) is treated as stale stored credentials: they are disabled and the
                    // tip is replaced. Other errors keep them. The toast shows whatever the tip
                    // says at the end.
                    if (fromFingerprint && (code == 400 || msg.contains("密码"))) {
                        CredentialStore.disable(LoginActivity.this);
                        refreshFingerprintUi();
                        tip.setText("指纹凭证已失效，请重新密码登录后开启");
                    }
                    Toast.makeText(LoginActivity.this, tip.getText(), Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            busy = false;
            tip.setText("登录失败");
        }
    }

    private void offerFingerprintThenEnter(String username, String password) {
        // Skips the offer when the device cannot authenticate or fingerprint login is already
        // enabled, and goes straight on to the update check.
        if (!BiometricHelper.canAuthenticate(this) || CredentialStore.isEnabled(this)) {
            enterAppAfterUpdateCheck();
            return;
        }
        // The dialog cannot be dismissed by back or outside taps, so the user must choose. Every
        // outcome (enabled, prompt error, prompt cancel, or declining) ends in
        // enterAppAfterUpdateCheck. The password is stored only after the confirming fingerprint
        // prompt succeeds.
        new AlertDialog.Builder(this)
                .setTitle("开启指纹登录？")
                .setMessage("退出或登录过期后，可用指纹免密进入。")
                .setPositiveButton("开启", (d, w) ->
                        BiometricHelper.authenticate(this, "确认指纹", "验证指纹以开启", new BiometricHelper.Callback() {
                            @Override public void onSuccess() {
                                CredentialStore.enable(LoginActivity.this, username, password);
                                Toast.makeText(LoginActivity.this, "指纹登录已开启", Toast.LENGTH_SHORT).show();
                                enterAppAfterUpdateCheck();
                            }
                            @Override public void onError(String msg) {
                                Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
                                enterAppAfterUpdateCheck();
                            }
                            @Override public void onCancel() {
                                enterAppAfterUpdateCheck();
                            }
                        }))
                .setNegativeButton("暂不", (d, w) -> enterAppAfterUpdateCheck())
                .setCancelable(false)
                .show();
    }

    /** 进入主界面前检查更新；更新阻塞导航时不进入主界面 */
    private void enterAppAfterUpdateCheck() {
        AppUpdater.check(this, false, () -> {
            if (AppUpdater.isBlockingNavigation()) return;
            goMain();
        });
    }

    private void showRegisterDialog() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        // Converts dp to pixels. At density 2.0 this gives 40 px side padding and a 16 px top
        // padding.
        int pad = Math.round(getResources().getDisplayMetrics().density * 20f);
        box.setPadding(pad, Math.round(getResources().getDisplayMetrics().density * 8f), pad, 0);

        EditText etUser = regField("用户名");
        EditText etPass = regField("密码（至少6位）");
        etPass.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        EditText etNick = regField("昵称");
        EditText etPhone = regField("手机号");
        etPhone.setInputType(android.text.InputType.TYPE_CLASS_PHONE);

        // Names and codes are parallel arrays, so the chosen index maps a label to the code sent
        // to the server. The one-element arrays let the click lambdas update the current choice.
        String[] sysNames = {"工单", "速联"};
        String[] sysCodes = {"gongdan", "evvalia"};
        final String[] sysChoice = {"gongdan"};
        TextView tvSystem = regPick("系统：工单");

        String[] postNames = {"业务员", "店长", "文员", "技术主管", "装维", "调度", "经理"};
        String[] postCodes = {"salesperson", "store", "clerk", "tech_lead", "technician", "dispatcher", "manager"};
        final String[] postChoice = {"salesperson"};
        TextView tvPost = regPick("岗位：业务员");

        // Reinstalls the post picker whenever the system changes. Under evvalia, an earlier choice
        // other than salesperson or manager is reset. For example, choosing technician under
        // gongdan and then switching systems resets the post to salesperson.
        Runnable refreshPostOptions = () -> {
            if ("evvalia".equals(sysChoice[0])) {
                // 速联仅允许业务员 / 经理
                tvPost.setOnClickListener(p -> new AlertDialog.Builder(this)
                        .setTitle("选择岗位")
                        .setItems(new String[]{"业务员", "经理"}, (pd, i) -> {
                            postChoice[0] = i == 0 ? "salesperson" : "manager";
                            tvPost.setText("岗位：" + (i == 0 ? "业务员" : "经理"));
                        })
                        .show());
                if (!"salesperson".equals(postChoice[0]) && !"manager".equals(postChoice[0])) {
                    postChoice[0] = "salesperson";
                    tvPost.setText("岗位：业务员");
                }
            } else {
                tvPost.setOnClickListener(p -> new AlertDialog.Builder(this)
                        .setTitle("选择岗位")
                        .setItems(postNames, (pd, i) -> {
                            postChoice[0] = postCodes[i];
                            tvPost.setText("岗位：" + postNames[i]);
                        })
                        .show());
            }
        };
        tvSystem.setOnClickListener(p -> new AlertDialog.Builder(this)
                .setTitle("所属系统")
                .setItems(sysNames, (pd, i) -> {
                    sysChoice[0] = sysCodes[i];
                    tvSystem.setText("系统：" + sysNames[i]);
                    refreshPostOptions.run();
                })
                .show());
        // Runs once at start so the post field has a click listener. The default system is
        // gongdan, so the full post list is offered first.
        refreshPostOptions.run();

        TextView note = new TextView(this);
        note.setText("提交后待审核");
        note.setTextSize(13);
        note.setPadding(0, Math.round(getResources().getDisplayMetrics().density * 10f), 0, 0);

        box.addView(etUser); box.addView(etPass); box.addView(etNick); box.addView(etPhone);
        box.addView(tvSystem); box.addView(tvPost); box.addView(note);

        // Field values are read when the positive button is tapped. The dialog closes on that tap,
        // so validation messages from doRegister appear in the login screen's tip rather than in
        // the dialog.
        new AlertDialog.Builder(this)
                .setTitle("注册账号")
                .setView(box)
                .setPositiveButton("提交注册", (d, w) -> doRegister(
                        text(etUser),
                        etPass.getText() == null ? "" : etPass.getText().toString(),
                        text(etNick),
                        text(etPhone),
                        sysChoice[0],
                        postChoice[0]))
                .setNegativeButton("取消", null)
                .show();
    }

    private void doRegister(String username, String password, String nickname, String phone,
                            String homeSystem, String role) {
        // Checks run in order and stop at the first failure: username and password present,
        // password at least 6 characters, then phone present. The nickname may be empty.
        if (username.isEmpty() || password.isEmpty()) {
            tip.setText("请填写用户名和密码");
            return;
        }
        if (password.length() < 6) {
            tip.setText("密码至少 6 个字符");
            return;
        }
        if (phone.isEmpty()) {
            tip.setText("请填写手机号");
            return;
        }
        tip.setText("提交中…");
        try {
            JSONObject body = new JSONObject();
            body.put("username", username);
            body.put("password", password);
            // An empty nickname falls back to the username.
            body.put("nickname", nickname.isEmpty() ? username : nickname);
            body.put("phone", phone);
            body.put("home_system", homeSystem);
            body.put("role", role);
            // Registration does not set or check busy and does not log the user in. Success only
            // reports that the account awaits review.
            ApiClient.post("auth.register", body, new ApiClient.Listener() {
                @Override public void onOk(JSONObject data) {
                    tip.setText("已提交，请等待审核");
                    Toast.makeText(LoginActivity.this, "提交后待审核", Toast.LENGTH_LONG).show();
                }
                @Override public void onErr(String msg, int code) {
                    // A null or empty server message falls back to a generic registration-failed
                    // text.
                    tip.setText(msg != null && !msg.isEmpty() ? msg : "注册失败");
                    Toast.makeText(LoginActivity.this, tip.getText(), Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            tip.setText("注册失败");
        }
    }

    /**
     * Builds a full-width field with a 6 dp top margin for the registration dialog.
     */
    private EditText regField(String hint) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setTextSize(14);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Math.round(getResources().getDisplayMetrics().density * 6f);
        e.setLayoutParams(lp);
        return e;
    }

    private TextView regPick(String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(14);
        int p = Math.round(getResources().getDisplayMetrics().density * 8f);
        // The extra 4 on the vertical padding is in raw pixels, not dp, so at density 2.0 the
        // padding is 16 px at the sides and 20 px above and below.
        tv.setPadding(p, p + 4, p, p + 4);
        tv.setBackgroundResource(R.drawable.bg_chip);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = Math.round(getResources().getDisplayMetrics().density * 8f);
        tv.setLayoutParams(lp);
        return tv;
    }

    /**
     * Finishing after the start removes the login screen from the back stack, so Back from the
     * main screen does not return here.
     */
    private void goMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /**
     * Returns the trimmed text, or an empty string when the field has no text, so callers can test
     * isEmpty directly.
     */
    private static String text(EditText edit) {
        return edit.getText() == null ? "" : edit.getText().toString().trim();
    }
}
