package com.evvalia.oa;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The map screens: their map and hint, menus and forms as list and input dialogs, files from a
 * document picker.
 */
public abstract class MapTestBase extends AppTestBase {

    protected static AMap map(Activity a) {
        return ((MapView) a.findViewById(R.id.mapView)).getMap();
    }

    protected static String hint(Activity a) {
        return text(a, R.id.mapHint);
    }

    protected static Marker marker(AMap map, String title) {
        return map.getMarkers().stream().filter(m -> title.equals(m.getTitle())).findFirst().orElse(null);
    }

    protected static AlertDialog dialog(String title) {
        waitFor("dialog " + title, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && d.isShowing() && withText(d.getWindow().getDecorView(), title) != null;
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static List<String> items(AlertDialog d) {
        List<String> out = new ArrayList<>();
        ListView lv = d.getListView();
        for (int i = 0; lv != null && i < lv.getAdapter().getCount(); i++) out.add(String.valueOf(lv.getAdapter().getItem(i)));
        return out;
    }

    /** Taps an entry of the list dialog with that title. */
    protected static void pick(String title, String item) {
        AlertDialog d = dialog(title);
        ListView lv = d.getListView();
        int i = items(d).indexOf(item);
        assertTrue("no " + item + " in " + items(d), i >= 0);
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void fill(AlertDialog d, String hint, String value) {
        ((TextView) withText(d.getWindow().getDecorView(), hint)).setText(value);
    }

    /** Waits for the latest toast to say that, then forgets the toasts so far. */
    protected static void toast(String expected) {
        try {
            waitFor("toast " + expected, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
        } catch (AssertionError e) {
            throw new AssertionError("toast " + expected + ", latest: " + ShadowToast.getTextOfLatestToast());
        }
        ShadowToast.reset();
    }

    /** A file in the app's cache as a document picker hands it over (with its display name). */
    protected static Uri uri(String name, byte[] content) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(f.toPath(), content);
        return FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.evvalia.oa.fileprovider", f);
    }
}
