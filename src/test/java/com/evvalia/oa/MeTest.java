/*
 * Drives the Me tab and the profile screen through Robolectric after logging in as seeded
 * accounts: header texts, rows that start other screens, logout, turning on fingerprint login
 * through the biometric prompt shadow, the ringtone preview, feedback and profile edits. Each test
 * logs in, reaches the tab through openMe and taps rows by their visible text. Server state is
 * read and put back through backend.store() while holding its lock. Several tests act and then
 * leave the screen at once, so the code path where a reply arrives after its screen is gone is
 * exercised too.
 */
package com.evvalia.oa;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.evvalia.oa.net.ApiClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The Me page and the profile screen. */
public class MeTest extends AppTestBase {

    /**
     * Waits for the workbench title first, so the bottom bar exists before the Me tab is clicked.
     * The page counts as shown once its logout row can be found. Returns the current screen's
     * root, so callers can tap rows by their text.
     */
    private static View openMe(MainActivity main) {
        waitForText(main, R.id.topBar, "工单工作台");
        click(main, R.id.nav_me);
        waitFor("Me page", () -> withText(screen(main), "退出登录") != null);
        return screen(main);
    }

    @Test
    public void headerExtraRowsAndLogout() {
        MainActivity main = loginAs("admin");
        View me = openMe(main);
        assertEquals("王", text(main, R.id.avatar));
        assertEquals("王管理", text(main, R.id.meName));
        assertEquals("管理员", text(main, R.id.meRole));
        assertEquals("admin · v0.5.24", text(main, R.id.meMeta));
        // No sensor is turned on in this test, so the fingerprint row's subtitle says the device
        // has none. enableFingerprintFromMe turns a sensor on before opening the page and waits
        // for a different subtitle.
        assertEquals("本机不支持指纹", ((android.widget.TextView) me.findViewById(R.id.menuSub)).getText().toString());
        assertNotNull(withText(me, "工单管理"));
        tap(me, "通讯录");
        assertEquals("contacts", nextStarted(ModuleActivity.class).getStringExtra("key"));

        // The token is read before logout because logout clears it. The store is then checked for
        // that very session, so logout must end it on the server, not only forget it in the
        // client.
        String token = ApiClient.token();
        tap(me, "退出登录");
        Intent login = nextStarted(LoginActivity.class);
        // CLEAR_TASK on the login intent empties the back stack, so Back cannot lead to the
        // workbench of the account that logged out.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(ApiClient.hasToken());
        // Store reads take the store's lock, as every store access in these tests does; the
        // backend holds the same lock while it answers.
        synchronized (backend.store()) {
            assertFalse(backend.store().sessions.containsKey(token));
        }

        // Logged out just before leaving: the reply still opens the login screen.
        MainActivity again = loginAs("admin");
        tap(openMe(again), "退出登录");
        leave(again);
        settle();
        // The logout reply arrives after the workbench has been left, yet a login screen must
        // still be started.
        nextStarted(LoginActivity.class);
    }

    @Test
    public void enableFingerprintFromMe() {
        MainActivity main = loginAs("dispatcher");
        // The sensor is turned on before the page opens. The subtitle awaited next is the one
        // shown when a sensor exists but fingerprint login is off.
        fingerprintSensor(true);
        View me = openMe(main);
        waitForText(main, R.id.menuSub, "开启后重新登录可用指纹");

        // Closing the system prompt leaves it off; a recognised finger turns it on.
        enableFromMe(me);
        // A user cancel is reported as an authentication error. It must leave CredentialStore
        // disabled and only show a toast.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                android.hardware.biometrics.BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "用户取消");
        waitForToast("已取消，未开启指纹登录");
        assertFalse(CredentialStore.isEnabled(main));
        enableFromMe(me);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        waitForToast("指纹登录已开启");
        assertEquals("已开启 · 重新登录可用指纹", text(main, R.id.menuSub));
        assertTrue(CredentialStore.isEnabled(main));
    }

    /** The row's dialog asks the account's password again, then the system prompt opens. */
    private static void enableFromMe(View me) {
        // The dialog comes prefilled with the logged-in username. The password typed is the seed
        // password that the profile test puts back at its end.
        tap(me, "指纹登录");
        Dialog d = latestDialog();
        assertEquals("dispatcher", ((android.widget.TextView) d.findViewById(R.id.inputUsername)).getText().toString());
        ((android.widget.TextView) d.findViewById(R.id.inputPassword)).setText("123456");
        press(d, DialogInterface.BUTTON_POSITIVE);
        waitFor("fingerprint prompt", () -> ShadowBiometricPrompt.getCurrentPrompt() != null);
    }

    @Test
    public void ringtoneAndFeedback() {
        List<MediaPlayer> played = new ArrayList<>();
        // Every source reports a duration of 400 ms with no preparation delay, so a created player
        // can prepare and start at once. The create listener records each player, so the test can
        // see that the preview really plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> played.add(player));
        MainActivity main = loginAs("sales");
        View me = openMe(main);

        tap(me, "试听新单提醒");
        ListView items = ((AlertDialog) latestDialog()).getListView();
        // Clicking the first list entry picks the first sound. The test then expects playback to
        // start without any confirm button being pressed.
        items.performItemClick(items.getChildAt(0), 0, 0);
        waitFor("a sound playing", () -> !played.isEmpty() && played.get(0).isPlaying());

        tap(me, "意见反馈");
        AlertDialog feedback = (AlertDialog) latestDialog();
        // An empty submit is refused with a toast, and the same dialog stays in use for the second
        // try.
        press(feedback, DialogInterface.BUTTON_POSITIVE);
        waitForToast("请填写反馈内容");
        withText(feedback.getWindow().getDecorView(), "请描述问题或建议（必填）").setText("列表页偶尔加载慢");
        press(feedback, DialogInterface.BUTTON_POSITIVE);
        waitForToast("感谢反馈，我们已收到");
        // A successful send dismisses the dialog.
        assertFalse(feedback.isShowing());

        // Feedback sent just before leaving: its reply finds the page gone, and nothing breaks.
        tap(me, "意见反馈");
        AlertDialog late = (AlertDialog) latestDialog();
        withText(late.getWindow().getDecorView(), "请描述问题或建议（必填）").setText("再提一条");
        // The button is clicked and the page is left at once, so the reply arrives with no page to
        // update. The test passes as long as settle raises nothing.
        late.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        leave(main);
        settle();
    }

    @Test
    public void profile() throws Exception {
        MainActivity main = loginAs("clerk");
        tap(openMe(main), "个人资料 / 改密码");
        ModuleActivity p = follow(ModuleActivity.class);
        waitForText(p, R.id.inputNickname, "吴文员");
        assertEquals("13800000007", text(p, R.id.inputPhone));
        assertEquals("clerk · 文员", text(p, R.id.profileMeta));

        type(p, R.id.inputNickname, "吴小文");
        type(p, R.id.inputPhone, "13800000017");
        click(p, R.id.btnSaveProfile);
        waitForToast("资料已保存");
        // After a save, PreviewState.displayName() already holds the new nickname.
        assertEquals("吴小文", PreviewState.displayName());
        // The page reloads after a save; its reply is in before the next step, as a user would see it.
        settle();

        click(p, R.id.btnChangePass);
        // Empty password fields are checked locally: the tip is read straight away, with no wait
        // for the server.
        assertEquals("请填写原密码和新密码", text(p, R.id.profileTip));
        type(p, R.id.inputOldPass, "123456");
        type(p, R.id.inputNewPass, "654321");
        type(p, R.id.inputNewPass2, "654320");
        click(p, R.id.btnChangePass);
        // Mismatched new passwords are refused, and the tip says so.
        waitForText(p, R.id.profileTip, "两次输入的新密码不一致");
        type(p, R.id.inputNewPass2, "654321");
        click(p, R.id.btnChangePass);
        waitForToast("密码已修改");
        // A successful change clears the old password field.
        assertEquals("", text(p, R.id.inputOldPass));

        // Saved and changed just before leaving: the replies find the page gone; the saved name stays.
        type(p, R.id.inputNickname, "吴文员");
        type(p, R.id.inputOldPass, "654321");
        type(p, R.id.inputNewPass, "123456");
        type(p, R.id.inputNewPass2, "123456");
        click(p, R.id.btnSaveProfile);
        click(p, R.id.btnChangePass);
        leave(p);
        settle();
        // The nickname typed back is 吴文员 and its save went out before leaving. displayName
        // therefore shows it, even though the page was gone when the reply came.
        assertEquals("吴文员", PreviewState.displayName());
        // Other tests use this account as the seed has it.
        synchronized (backend.store()) {
            // The nickname, phone and password are reset directly in the store, because the change
            // sent just before leaving set the password to 123456 but left nothing to check.
            backend.store().findBy("users", "username", "clerk")
                    .put("nickname", "吴文员").put("phone", "13800000007").put("password", "123456");
        }
    }
}
