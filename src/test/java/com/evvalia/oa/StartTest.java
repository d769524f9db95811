/*
 * Robolectric tests of app start and session handling. They cover a saved token skipping the login
 * form, the update check shown before navigation, a revoked token sending the user back to login,
 * and a technician's location fix reaching the backend. Most cases call newProcess() between
 * logging in and starting LoginActivity, so that start runs with only the saved token. The update
 * cases change the store's versionManifest before each start.
 */
package com.evvalia.oa;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.evvalia.oa.net.ApiClient;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start with a saved token, the update check and session expiry. */
public class StartTest extends AppTestBase {

    @Test
    public void savedTokenGoesStraightToMain() throws Exception {
        // Logging in saves the token, and the new process then starts from that token alone.
        loginAs("sl_manager");
        newProcess();
        LoginActivity splash = start(LoginActivity.class);
        // Only the splash is shown, without a user field, before the main activity follows.
        assertNull(splash.findViewById(R.id.inputUser));
        assertNotNull(splash.findViewById(R.id.splashTip));
        MainActivity main = follow(MainActivity.class);
        waitForText(main, R.id.topBar, "速联工作台");
        waitForText(main, R.id.topSubtitle, "林经理 · 经理");
    }

    @Test
    public void updateCheck() throws Exception {
        loginAs("manager");

        // A newer version on an allowed host: the dialog holds the way on until it is closed.
        backend.store().versionManifest = manifest(69, "https://gd.vendor.example/web/downloads/oa.apk", 0);
        newProcess();
        start(LoginActivity.class);
        Dialog d = latestDialog();
        assertEquals("0.5.25（69）", ((android.widget.TextView) d.findViewById(R.id.updateVersion)).getText().toString());
        // While the update dialog is open, no activity has been started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        d.findViewById(R.id.btnUpdateLater).performClick();
        MainActivity main = follow(MainActivity.class);

        // The version the app has: a manual check from Me says so.
        backend.store().versionManifest = manifest(68, "https://gd.vendor.example/web/downloads/oa.apk", 0);
        click(main, R.id.nav_me);
        waitFor("Me page", () -> withText(screen(main), "检查更新") != null);
        ShadowToast.reset();
        tap(screen(main), "检查更新");
        waitForToast("已是最新版本 0.5.24");

        // A package on another host is not offered.
        backend.store().versionManifest = manifest(69, "https://files.example.org/oa.apk", 0);
        newProcess();
        start(LoginActivity.class);
        // The package on another host gives no dialog, and the start goes straight on to the main
        // activity.
        follow(MainActivity.class);

        // Below minVersionCode: forced, no "later", and the splash never moves on.
        backend.store().versionManifest = manifest(69, "https://gd.vendor.example/web/downloads/oa.apk", 69);
        newProcess();
        start(LoginActivity.class);
        Dialog forced = latestDialog();
        assertEquals(View.GONE, forced.findViewById(R.id.btnUpdateLater).getVisibility());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(AppUpdater.isBlockingNavigation());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    /**
     * Code 68 is given the installed version name and any other code a newer one. force is always
     * false, so only minVersionCode forces an update.
     */
    private static JSONObject manifest(int code, String apkUrl, int min) throws Exception {
        return new JSONObject().put("versionCode", code).put("versionName", code == 68 ? "0.5.24" : "0.5.25")
                .put("apkUrl", apkUrl).put("message", "修复若干问题").put("force", false).put("minVersionCode", min);
    }

    @Test
    public void revokedTokenOpensLogin() throws Exception {
        MainActivity main = loginAs("techlead");
        waitForText(main, R.id.topBar, "工单工作台");
        synchronized (backend.store()) {
            // Removing the session on the backend invalidates the token the app still holds.
            backend.store().sessions.remove(ApiClient.token());
        }
        // The next request is refused and starts LoginActivity, clearing the task and dropping the
        // token and the API mode.
        click(main, R.id.sysGongdan);
        Intent i = nextStarted(LoginActivity.class);
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(ApiClient.hasToken());
        assertFalse(PreviewState.useApi);
        // Built from that intent, LoginActivity shows the login form, not the splash.
        LoginActivity login = org.robolectric.Robolectric.buildActivity(LoginActivity.class, i).setup().get();
        assertNotNull(login.findViewById(R.id.inputUser));
    }

    @Test
    public void technicianStartedFromSavedTokenReportsFixes() throws Exception {
        loginAs("tech");
        newProcess();
        // Permission and a fix are set up before start, so the reporting that begins after the
        // saved-token start has a position to send.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(23.13);
        fix.setLongitude(113.32);
        fix.setTime(java.lang.System.currentTimeMillis());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
        // The count is taken first, so only fixes sent by this start are counted.
        long before = fixesOfTech();

        start(LoginActivity.class);
        follow(MainActivity.class);
        waitFor("a fix of the technician on the backend", () -> fixesOfTech() > before);
    }

    private static long fixesOfTech() {
        synchronized (backend.store()) {
            // Counts track rows for user id 5 under the store's lock.
            return backend.store().table("tracks").stream().filter(t -> t.optInt("user_id") == 5).count();
        }
    }
}
