/*
 * Checks the statistics screen and the day-track map against rows the test writes into the backend
 * store. Stats figures are recomputed from the store with counted and compared tile by tile
 * through kpi. Tracks come from simulated GPS fixes on the phone: they are counted in the store
 * with fixes, then read back as markers and a line on the map. Held replies, followed by settle,
 * drive the cases where a reply arrives after the range changed or the page closed. Every helper
 * here locks the store while it reads or writes it.
 */
package com.evvalia.oa;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.Polyline;
import com.evvalia.oa.ui.Nav;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stub.backend.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The statistics dashboard and the people's day tracks on the map. */
public class StatsTracksTest extends AppTestBase {
    /**
     * User id of the technician whose orders and track rows these tests write and count; fixes
     * filters on it.
     */
    private static final int TECH = 5;

    @Test
    public void statsMatchTheStore() throws Exception {
        String now = Store.now();
        order("pending", now);
        order("working", now);
        order("done", now);
        // This order is dated well before the last seven days, so it counts only under the all
        // range; that is what makes all[0] > week[0] hold below.
        order("done", "2020-01-15 10:00:00");
        ModuleActivity stats = LaborTest.open(loginAs("admin"), "统计");
        // kpi returns null until the tiles exist, so this waits for the first reply before
        // comparing any figure.
        waitFor("week figures", () -> kpi(stats, "报单总数") != null);
        // The screen's default range starts six days back; for example, on the 10th it starts on
        // the 4th, matching the interval line checked below.
        int[] week = counted(LocalDate.now().minusDays(6));
        assertFigures(stats, week);
        // The done order created just now always falls inside the week, so the done figure is at
        // least one.
        assertTrue(week[3] >= 1);
        assertTrue(lines(stats).contains("统计区间：" + LocalDate.now().minusDays(6) + " 至 " + LocalDate.now()));

        tap(screen(stats), "全部");
        int[] all = counted(null);
        // The total tile changes to the all count only when the all reply is shown, so this wait
        // also proves the range switch took effect.
        waitFor("all figures", () -> String.valueOf(all[0]).equals(kpi(stats, "报单总数")));
        assertFigures(stats, all);
        assertTrue(lines(stats).contains("统计区间：全部"));
        assertTrue(all[0] > week[0]);

        // A late reply for the range left is not shown under the range chosen since.
        try (AutoCloseable held = hold("\"range\":\"all\"")) {
            // The all request is held, so its reply cannot arrive before the week range is chosen
            // next.
            tap(screen(stats), "全部");
            tap(screen(stats), "近7天");
            waitFor("week figures", () -> String.valueOf(week[0]).equals(kpi(stats, "报单总数")));
        }
        settle();
        // After the held all reply is let through, the tiles must still show the week figures, not
        // the late all ones.
        assertFigures(stats, week);
        // A reply that comes after the page is closed.
        tap(screen(stats), "全部");
        // Leaving while the all reply is still pending; the test passes if nothing fails once
        // settle has run.
        leave(stats);
        settle();
    }

    @Test
    public void tracksOfATechnicianOnTheMap() throws Exception {
        // The technician's phone reports three fixes, one a minute.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Earlier runs may already have rows for today, so the fix counts below are taken relative
        // to this count.
        long before = fixes();
        fix(23.1301, 113.3201, 1);
        // The first fix is simulated before login, so it must be picked up once the technician is
        // signed in.
        loginAs("tech");
        waitFor("first fix", () -> fixes() == before + 1);
        fix(23.1311, 113.3221, 2);
        // The clock moves on by more than a minute before the next fix is expected in the store,
        // matching the one-a-minute reporting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        waitFor("second fix", () -> fixes() == before + 2);
        fix(23.1322, 113.3243, 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        waitFor("third fix", () -> fixes() == before + 3);
        // This count of today's rows is the expected number of markers, line points and the figure
        // in the map hint.
        long today = fixes();

        ModuleActivity tracks = LaborTest.open(LaborTest.relogin("dispatcher"), "行程轨迹");
        waitFor("people", () -> withText(tracks.findViewById(R.id.recycler), "孙师傅") != null);
        assertTrue(text(tracks, R.id.listHint).matches("共 \\d+ 人，点选查看当日轨迹"));
        tap(tracks.findViewById(R.id.recycler), "孙师傅");
        ModuleActivity map = follow(ModuleActivity.class);
        assertEquals("tracks_map", map.getIntent().getStringExtra("key"));
        String day = LocalDate.now().toString();
        waitForText(map, R.id.mapHint, "孙师傅 · " + day + " · " + today + " 个点 · 点标记可导航");
        assertEquals(View.GONE, map.findViewById(R.id.mapSearch).getVisibility());
        AMap aMap = ((MapView) map.findViewById(R.id.mapView)).getMap();
        List<Marker> markers = aMap.getMarkers();
        assertEquals(today, markers.size());
        // The first marker has hue 120 and the last has hue 0, so the start and end of the day are
        // told apart by colour.
        assertEquals(120f, markers.get(0).getOptions().getIcon().getHue(), 0);
        Marker end = markers.get(markers.size() - 1);
        assertEquals(0f, end.getOptions().getIcon().getHue(), 0);
        // The last marker sits on the third fix, so markers follow the order in which the fixes
        // were reported.
        assertEquals(23.1322, end.getPosition().latitude, 1e-9);
        assertEquals(113.3243, end.getPosition().longitude, 1e-9);
        List<Polyline> lines = aMap.getPolylines();
        assertEquals(1, lines.size());
        assertEquals(today, lines.get(0).getPoints().size());

        // A marker offers navigation to its point.
        aMap.performMarkerClick(end);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        // Accepting the dialog starts a navigation intent whose data carries the marker's
        // latitude.
        press(d, DialogInterface.BUTTON_POSITIVE);
        Intent nav = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(nav.getDataString(), nav.getDataString().contains("23.1322"));

        // The layer chip goes normal → satellite → night → normal.
        TextView layer = map.findViewById(R.id.btnLayer);
        assertEquals("图层：标准", layer.getText().toString());
        layer.performClick();
        assertEquals(AMap.MAP_TYPE_SATELLITE, aMap.getMapType());
        assertEquals("图层：卫星", layer.getText().toString());
        layer.performClick();
        assertEquals(AMap.MAP_TYPE_NIGHT, aMap.getMapType());
        layer.performClick();
        assertEquals(AMap.MAP_TYPE_NORMAL, aMap.getMapType());

        // Another day: the map of that day has no points.
        LocalDate yesterday = LocalDate.now().minusDays(1);
        click(tracks, R.id.dayPick);
        DatePickerDialog pick = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are zero-based, hence the minus one on the month.
        pick.updateDate(yesterday.getYear(), yesterday.getMonthValue() - 1, yesterday.getDayOfMonth());
        pick.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the date callback run on the main looper before the label is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("日期 " + yesterday, text(tracks, R.id.dayPick));
        tap(tracks.findViewById(R.id.recycler), "孙师傅");
        ModuleActivity other = follow(ModuleActivity.class);
        // fix only writes rows for today, so the same person has no points on yesterday's map.
        waitForText(other, R.id.mapHint, "孙师傅 · " + yesterday + " · 无轨迹点");
    }

    @Test
    public void statsAndTracksAreSeenByRole() throws Exception {
        ModuleActivity own = LaborTest.open(loginAs("tech"), "行程轨迹");
        // A technician sees exactly one person, which, as the next line shows, is themselves.
        waitForText(own, R.id.listHint, "共 1 人，点选查看当日轨迹");
        assertTrue(withText(own.findViewById(R.id.recycler), "孙师傅") != null);

        MainActivity sales = LaborTest.relogin("sales");
        Nav.openMenu(sales, "tracks", "行程轨迹");
        ModuleActivity refused = follow(ModuleActivity.class);
        LaborTest.toast("无权查看轨迹");
        assertEquals("无权查看轨迹", text(refused, R.id.listHint));
        Nav.openMenu(sales, "stats", "统计");
        follow(ModuleActivity.class);
        LaborTest.toast("无权查看统计");
        // The refusals come after the pages are closed.
        try (AutoCloseable held = hold("stats.summary")) {
            Nav.openMenu(sales, "stats", "统计");
            leave(follow(ModuleActivity.class));
        }
        settle();
        try (AutoCloseable held = hold("tracks.users")) {
            Nav.openMenu(sales, "tracks", "行程轨迹");
            leave(follow(ModuleActivity.class));
        }
        settle();
    }

    // ---- helpers

    private static void order(String status, String createdAt) throws Exception {
        // The insert and the order_no set after it happen under one lock, so no reader sees the
        // row without its number.
        synchronized (backend.store()) {
            JSONObject o = backend.store().insert("orders", new JSONObject().put("order_kind", "install")
                    .put("biz_type", "install").put("title", "宽带新装").put("status", status)
                    .put("customer_name", "统计客户").put("customer_phone", "13500000009").put("address", "体育西路 9 号")
                    .put("area", "广东省/广州市/天河区").put("creator_id", 6).put("tech_id", "pending".equals(status) ? 0 : TECH)
                    .put("created_at", createdAt));
            // The order number can only be formed from the id the insert returns.
            o.put("order_no", "ST" + o.getInt("id"));
        }
    }

    /** {total, pending, processing (assigned or working), done} of the orders created since that day (null: all). */
    private static int[] counted(LocalDate from) {
        int[] n = new int[4];
        synchronized (backend.store()) {
            for (JSONObject o : backend.store().table("orders")) {
                // The first ten characters of created_at are the ISO date, which compares as text
                // in date order. For example, "2020-01-15" sorts before any recent from-date, so
                // that row is skipped.
                if (from != null && o.optString("created_at").substring(0, 10).compareTo(from.toString()) < 0) continue;
                String st = o.optString("status");
                n[0]++;
                if ("pending".equals(st)) n[1]++;
                if (List.of("assigned", "claimed", "working", "processing").contains(st)) n[2]++;
                if ("done".equals(st)) n[3]++;
            }
        }
        return n;
    }

    private static void assertFigures(Activity a, int[] n) {
        assertEquals(String.valueOf(n[0]), kpi(a, "报单总数"));
        assertEquals(String.valueOf(n[1]), kpi(a, "待派单"));
        assertEquals(String.valueOf(n[2]), kpi(a, "进行中"));
        assertEquals(String.valueOf(n[3]), kpi(a, "已完工"));
    }

    /** The value of the KPI tile with that label, or null. */
    private static String kpi(Activity a, String label) {
        TextView l = withText(a.findViewById(R.id.statsKpiGrid), label);
        // The value is the metricValue view inside the same tile as the label, reached through the
        // label's parent.
        return l == null ? null : ((TextView) ((View) l.getParent()).findViewById(R.id.metricValue)).getText().toString();
    }

    private static List<String> lines(Activity a) {
        List<String> out = new ArrayList<>();
        ViewGroup card = a.findViewById(R.id.statsLines);
        // Only direct children of the card that are TextViews are read; nested views are skipped.
        for (int i = 0; i < card.getChildCount(); i++) {
            if (card.getChildAt(i) instanceof TextView) out.add(((TextView) card.getChildAt(i)).getText().toString());
        }
        return out;
    }

    private static long fixes() {
        String day = LocalDate.now().toString();
        synchronized (backend.store()) {
            return backend.store().table("tracks").stream()
                    .filter(t -> t.optInt("user_id") == TECH && day.equals(t.optString("day"))).count();
        }
    }

    /** A GPS fix on the phone, n seconds into the test. */
    private static void fix(double lat, double lng, int n) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        // An accuracy of 8 metres is given with each fix.
        l.setAccuracy(8);
        // The time is n seconds ahead of now, so each later fix is newer than the one before.
        l.setTime(System.currentTimeMillis() + n * 1000L);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(l);
    }
}
