/*
 * Robolectric tests for `LoginActivity`: the default form, password login, SMS login with its
 * resend countdown, the register dialog's checks, and fingerprint login. Each case starts a fresh
 * `LoginActivity`, types into the fields and clicks. It then reads the tip text or follows to
 * `MainActivity` and checks `ApiClient.hasToken()`. `fingerprintSensor(true)` is set before
 * `start`, because the fingerprint block is shown only for an activity started with a sensor
 * present. `touchSensor` answers whichever `BiometricPrompt` the app has open, so it must run
 * after the step that opens one.
 */
package com.evvalia.oa;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.evvalia.oa.net.ApiClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The login form, password, SMS, register and fingerprint login. */
public class LoginTest extends AppTestBase {

    @Test
    public void withoutTokenTheFormShows() {
        LoginActivity a = start(LoginActivity.class);
        assertEquals(View.VISIBLE, a.findViewById(R.id.inputPass).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.smsCodeRow).getVisibility());
        assertEquals("用户名或手机号", ((android.widget.TextView) a.findViewById(R.id.inputUser)).getHint().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnRegister).getVisibility());
        // With no sensor the block stays hidden; `b` is started after enabling the sensor, so the
        // block shows there.
        assertEquals(View.GONE, a.findViewById(R.id.fingerprintBlock).getVisibility());

        fingerprintSensor(true);
        LoginActivity b = start(LoginActivity.class);
        assertEquals(View.VISIBLE, b.findViewById(R.id.fingerprintBlock).getVisibility());
        assertEquals("登录后可开启指纹", text(b, R.id.fingerprintLabel));
        click(b, R.id.btnFingerprint);
        // Before any login has enabled fingerprint, the button only explains via the tip.
        assertEquals("请先用密码登录，登录后会提示开启指纹", text(b, R.id.tip));
    }

    @Test
    public void passwordLogin() {
        LoginActivity a = start(LoginActivity.class);
        click(a, R.id.btnLogin);
        // Empty fields are rejected at once without a wait, unlike the wrong password below, whose
        // tip comes back from the backend.
        assertEquals("请填写账号和密码", text(a, R.id.tip));

        type(a, R.id.inputUser, "sl_sales");
        type(a, R.id.inputPass, "654321");
        click(a, R.id.btnLogin);
        waitForText(a, R.id.tip, "账号或密码错误");

        type(a, R.id.inputPass, "123456");
        click(a, R.id.btnLogin);
        MainActivity main = follow(MainActivity.class);
        assertTrue(ApiClient.hasToken());
        // A password login stores a token and the system name `evvalia` for the account.
        assertEquals("evvalia", ApiClient.system());
        waitForText(main, R.id.topBar, "速联工作台");
        assertEquals("黄业务 · 业务员", text(main, R.id.topSubtitle));
    }

    @Test
    public void smsLogin() {
        LoginActivity a = start(LoginActivity.class);
        click(a, R.id.tabSms);
        assertEquals(View.GONE, a.findViewById(R.id.inputPass).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.smsCodeRow).getVisibility());

        type(a, R.id.inputUser, "1380000");
        click(a, R.id.btnSendSms);
        // A seven-digit number is rejected before anything is sent.
        assertEquals("请填写正确手机号", text(a, R.id.tip));

        // The spaces are dropped before sending: the backend logs the number as 13800000008.
        type(a, R.id.inputUser, "138 0000 0008");
        click(a, R.id.btnSendSms);
        waitForText(a, R.id.tip, "验证码已发送");
        assertFalse(a.findViewById(R.id.btnSendSms).isEnabled());
        assertEquals("60s", text(a, R.id.btnSendSms));
        shadowOf(a.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One second of idle time moves the countdown from 60s to 59s.
        assertEquals("59s", text(a, R.id.btnSendSms));
        click(a, R.id.btnSendSms);
        // A click during the countdown leaves the tip unchanged.
        assertEquals("验证码已发送", text(a, R.id.tip));

        click(a, R.id.btnLogin);
        assertEquals("请填写验证码", text(a, R.id.tip));

        // Takes the last SMS line for this number; the code is the text after its final space.
        String line = backend.log().stream().filter(l -> l.startsWith("SMS to 13800000008: code "))
                .reduce((x, y) -> y).get();
        type(a, R.id.inputSmsCode, line.substring(line.lastIndexOf(' ') + 1));
        click(a, R.id.btnLogin);
        MainActivity main = follow(MainActivity.class);
        assertTrue(ApiClient.hasToken());
        waitForText(main, R.id.topBar, "工单工作台");
    }

    @Test
    public void registerChecksTheFormThenWaitsForApproval() {
        LoginActivity a = start(LoginActivity.class);
        // The checks run in order: user and password first, then a five-character password, then a
        // missing phone number; only a complete form reaches the backend.
        register(a, "", "", "");
        assertEquals("请填写用户名和密码", text(a, R.id.tip));
        register(a, "reg_li", "12345", "13600000001");
        assertEquals("密码至少 6 个字符", text(a, R.id.tip));
        register(a, "reg_li", "123456", "");
        assertEquals("请填写手机号", text(a, R.id.tip));
        register(a, "reg_li", "123456", "13600000001");
        waitForText(a, R.id.tip, "已提交，请等待审核");
    }

    private static void register(LoginActivity a, String user, String pass, String phone) {
        // Every call opens a new register dialog and finds its inputs by their hint text.
        click(a, R.id.btnRegister);
        AlertDialog d = (AlertDialog) latestDialog();
        View form = d.getWindow().getDecorView();
        withText(form, "用户名").setText(user);
        withText(form, "密码（至少6位）").setText(pass);
        withText(form, "手机号").setText(phone);
        press(d, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void fingerprintLoginSurvivesLogout() {
        fingerprintSensor(true);
        LoginActivity a = start(LoginActivity.class);
        type(a, R.id.inputUser, "store");
        type(a, R.id.inputPass, "123456");
        click(a, R.id.btnLogin);
        // Accepting the offer to enable fingerprint opens the prompt that `touchSensor` answers.
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        touchSensor();
        waitForToast("指纹登录已开启");
        MainActivity main = follow(MainActivity.class);

        click(main, R.id.nav_me);
        waitFor("Me page", () -> withText(screen(main), "退出登录") != null);
        tap(screen(main), "退出登录");
        LoginActivity b = follow(LoginActivity.class);
        assertFalse(ApiClient.hasToken());
        // Logout removes the token but keeps fingerprint enabled, so the label now offers
        // fingerprint login.
        assertEquals("点此指纹登录", text(b, R.id.fingerprintLabel));
        // The form prompts by itself once its update check is done.
        touchSensor();
        follow(MainActivity.class);
        assertTrue(ApiClient.hasToken());
    }

    /** A finger the sensor recognises: the answer goes to the prompt the app has open. */
    private static void touchSensor() {
        // The prompt opens asynchronously, so wait for it before authenticating.
        waitFor("fingerprint prompt", () -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
    }
}
