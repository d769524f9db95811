package com.evvalia.oa;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.evvalia.oa.net.ApiClient;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.backend.BackendServer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the backend stand-in once and resets the app's process-wide state between tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        if (backend == null) {
            backend = BackendServer.start(0);
            System.setProperty("evvalia.api.base", backend.apiUrl());
            System.setProperty("evvalia.version.url", backend.versionUrl());
        }
    }

    @Before
    public void resetProcessState() throws Exception {
        // Robolectric makes a new application for each test, while static fields live on.
        set(ApiClient.class, "appCtx", null);
        set(ApiClient.class, "prefs", null);
        set(ApiClient.class, "loggingOut", false);
        set(AppUpdater.class, "lastCheckAt", 0L);
        ApiClient.init(RuntimeEnvironment.getApplication());
        PreviewState.useApi = false;
    }

    @After
    public void stopHelpers() {
        com.evvalia.oa.util.ChatPushHelper.stop();
        com.evvalia.oa.util.PoolAlertHelper.stop();
        com.evvalia.oa.util.TechTrackHelper.stop();
    }

    protected static void set(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main loop until the condition holds: network answers arrive on other threads. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // Counted in real sleeps: Robolectric's clock stands still while the test waits.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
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
        return Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type))
                .setup().get();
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

    protected static void waitForText(Activity a, int id, String expected) {
        waitFor("\"" + expected + "\" in view", () -> expected.equals(text(a, id)));
    }

    protected static void waitForToast(String expected) {
        waitFor("toast " + expected, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }
}
