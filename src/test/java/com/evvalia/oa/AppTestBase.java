package com.evvalia.oa;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.evvalia.oa.net.ApiClient;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the backend stand-in once and resets the app's process-wide state between tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static BackendServer backend;
    private static String seedManifest;
    private static final Map<Activity, ActivityController<?>> controllers = new IdentityHashMap<>();

    @BeforeClass
    public static void startBackend() throws Exception {
        if (backend == null) {
            backend = BackendServer.start(0);
            seedManifest = backend.store().versionManifest.toString();
            System.setProperty("evvalia.api.base", backend.apiUrl());
            System.setProperty("evvalia.version.url", backend.versionUrl());
        }
    }

    @Before
    public void resetProcessState() throws Exception {
        // Robolectric makes a new application for each test, while static fields live on.
        newProcess();
        controllers.clear();
        // A device without a fingerprint sensor unless a test says otherwise.
        fingerprintSensor(false);
        // The user allowed notifications and location once; MainActivity asks for them otherwise.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS,
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The app's static state as a new process has it; saved preferences stay. */
    protected static void newProcess() throws Exception {
        stopHelpers();
        set(ApiClient.class, "appCtx", null);
        set(ApiClient.class, "prefs", null);
        set(ApiClient.class, "loggingOut", false);
        set(AppUpdater.class, "lastCheckAt", 0L);
        for (String flag : new String[]{"dialogShowing", "downloading", "forceBlocking"}) {
            Field f = AppUpdater.class.getDeclaredField(flag);
            f.setAccessible(true);
            ((AtomicBoolean) f.get(null)).set(false);
        }
        ApiClient.init(RuntimeEnvironment.getApplication());
        // FileProvider keeps the file roots of the first app it served; each test's app has its own.
        set(FileProvider.class, "sCache", new java.util.HashMap<>());
        PreviewState.useApi = false;
        PreviewState.system = PreviewState.System.GONGDAN;
        PreviewState.role = PreviewState.Role.ADMIN;
        PreviewState.roleLabelApi = "";
        PreviewState.user = null;
        PreviewState.meMenus = null;
    }

    @After
    public void restoreShared() throws Exception {
        // A reply still on its way (a reload after the last step) would land in the next test.
        settle();
        stopHelpers();
        backend.store().versionManifest = new JSONObject(seedManifest);
    }

    private static void stopHelpers() {
        com.evvalia.oa.util.ChatPushHelper.stop();
        com.evvalia.oa.util.PoolAlertHelper.stop();
        com.evvalia.oa.util.TechTrackHelper.stop();
    }

    /** Waits until no reply is on its way and the main loop has handled those that came. */
    protected static void settle() {
        okhttp3.OkHttpClient client;
        try {
            Field f = ApiClient.class.getDeclaredField("client");
            f.setAccessible(true);
            client = (okhttp3.OkHttpClient) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        waitFor("replies", () -> client == null || client.dispatcher().runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Holds each request whose body has that text until closed, when the app's own client is back. */
    protected static AutoCloseable hold(String part) throws Exception {
        Field f = ApiClient.class.getDeclaredField("client");
        f.setAccessible(true);
        okhttp3.OkHttpClient old = (okhttp3.OkHttpClient) f.get(null);
        java.util.concurrent.CountDownLatch gate = new java.util.concurrent.CountDownLatch(1);
        f.set(null, old.newBuilder().addInterceptor(chain -> {
            okio.Buffer body = new okio.Buffer();
            if (chain.request().body() != null) chain.request().body().writeTo(body);
            try {
                if (body.readUtf8().contains(part)) gate.await(20, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new java.io.IOException(e);
            }
            return chain.proceed(chain.request());
        }).build());
        return () -> {
            f.set(null, old);
            gate.countDown();
        };
    }

    protected static void set(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    protected static void fingerprintSensor(boolean usable) {
        BiometricManager bm = RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class);
        ((ShadowBiometricManager) Shadow.extract(bm)).setCanAuthenticate(usable);
    }

    /**
     * Runs the main loop until the condition holds: network answers arrive on other threads. The
     * clock moves on with the waiting, so the app's delayed steps run as on a device.
     */
    protected static void waitFor(String what, BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    protected static <T extends Activity> T start(Class<T> type) {
        return started(Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type)));
    }

    private static <T extends Activity> T started(ActivityController<T> controller) {
        T a = controller.setup().get();
        controllers.put(a, controller);
        return a;
    }

    /** Leaves the screen while a reply is still on its way: Android finishes and destroys it. */
    protected static void leave(Activity a) {
        a.finish();
        controllers.remove(a).pause().stop().destroy();
    }

    /** Waits for the app to start an activity of that type and returns its intent. */
    protected static Intent nextStarted(Class<? extends Activity> type) {
        waitFor(type.getSimpleName() + " started",
                () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), i.getComponent().getClassName());
        return i;
    }

    /** Follows the next started activity, as Android would. */
    protected static <T extends Activity> T follow(Class<T> type) {
        return started(Robolectric.buildActivity(type, nextStarted(type)));
    }

    /** Logs in on the password form with the seed password and returns the main screen. */
    protected static MainActivity loginAs(String username) {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.inputUser, username);
        type(login, R.id.inputPass, "123456");
        click(login, R.id.btnLogin);
        return follow(MainActivity.class);
    }

    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected static void type(Activity a, int id, String value) {
        ((TextView) a.findViewById(id)).setText(value);
    }

    protected static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertTrue("clickable view " + id, v != null && v.performClick());
    }

    /** The view under root showing that text (or hint), or null. */
    protected static TextView withText(View root, String text) {
        if (root instanceof TextView) {
            TextView tv = (TextView) root;
            if (text.equals(tv.getText().toString()) || (tv.getHint() != null && text.equals(tv.getHint().toString()))) {
                return tv;
            }
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView found = withText(g.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the row or card showing that text, as a finger would: the tap lands on its clickable parent. */
    protected static void tap(View root, String text) {
        View v = withText(root, text);
        assertNotNull("view showing " + text, v);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }

    protected static View screen(Activity a) {
        return a.getWindow().getDecorView();
    }

    protected static Dialog latestDialog() {
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Presses a dialog button; the dialog hands the press to its listener through the main loop. */
    protected static void press(Dialog d, int which) {
        ((androidx.appcompat.app.AlertDialog) d).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitForText(Activity a, int id, String expected) {
        waitFor("\"" + expected + "\" in view", () -> expected.equals(text(a, id)));
    }

    /** Waits for a toast with that text, shown since the test began or since ShadowToast.reset(). */
    protected static void waitForToast(String expected) {
        waitFor("toast " + expected, () -> ShadowToast.showedToast(expected));
    }
}
