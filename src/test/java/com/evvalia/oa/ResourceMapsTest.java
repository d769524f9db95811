/*
 * Robolectric tests that drive the resource map, the splitter box map, the customer map and the
 * map library through their own views and dialogs, then check the AMap markers, polylines and map
 * type and the JSON rows in the shared backend store. Each test logs in as a role and opens a
 * module, through Nav's menu or ModuleActivity.open. box() and customer() seed rows while holding
 * the store's lock, and rows() copies a table under that same lock before it is filtered. Dialogs
 * are found with dialogWith, which takes the newest showing AlertDialog whose title, and
 * optionally some text, matches. Several tests end by firing a request, leaving the activity and
 * calling settle(). No assertion follows those steps, so they only have to run through once the
 * late replies land.
 */
package com.evvalia.oa;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.evvalia.oa.ui.Nav;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The resource map, the splitter box map, the customer map, the map library and their layer chips. */
public class ResourceMapsTest extends MapTestBase {
    /**
     * press() takes these button ids. NEUTRAL means something different in each dialog: it
     * initialises ports, joins cores in sequence, opens box editing or unbinds a port.
     */
    private static final int OK = DialogInterface.BUTTON_POSITIVE;
    private static final int NEUTRAL = DialogInterface.BUTTON_NEUTRAL;
    /**
     * The area path that every seeded box and customer gets. It reappears in the box dialog
     * header, and newBox uses it as the known area.
     */
    private static final String AREA = "广东省/广州市/天河区";

    @Test
    public void boxesSearchLinesAndMyLocation() throws Exception {
        // Level 0 leaves box_level out of the row entirely.
        box("T7-RM-01", 23.1401, 113.3301, 0);
        ModuleActivity a = menu(loginAs("tech"), "port_lines_map", "资源地图");
        AMap map = map(a);
        // Only boxes with a nonzero loc_lat are expected as markers. The same count is used for
        // the hint and for the marker total.
        long boxes = rows("splitters").stream().filter(b -> b.optDouble("loc_lat", 0) != 0).count();
        // The line count depends on the seeded cables, so it is matched with \d+. Five located
        // boxes and three lines would give "5 箱 · 3 线".
        waitFor("boxes", () -> hint(a).matches(boxes + " 箱 · \\d+ 线"));
        assertEquals(boxes, map.getMarkers().size());
        // A new box has ports 0 and used 0, so its snippet reads free 0 of 0.
        assertEquals("空闲 0/0", marker(map, "T7-RM-01").getSnippet());

        // The lowercase query still finds the uppercase box number, so the search ignores case
        // here.
        type(a, R.id.mapSearch, "t7-rm-01");
        assertEquals(1, map.getMarkers().size());
        assertTrue(hint(a).startsWith("1 箱 · "));
        type(a, R.id.mapSearch, "没有这个箱");
        assertEquals("无匹配", hint(a));
        // Clearing the search brings back every marker before the line checks.
        type(a, R.id.mapSearch, "");

        // The fibre lines are off until the 线路 chip turns them on; the seed cable follows its surveyed path.
        TextView lines = a.findViewById(R.id.btnMeasureDist);
        assertEquals("线路", lines.getText().toString());
        assertEquals(0, map.getPolylines().size());
        lines.performClick();
        // anyMatch is used, not a count, so lines with other numbers of points don't affect the
        // check.
        assertTrue(map.getPolylines().stream().anyMatch(p -> p.getPoints().size() == 4));
        lines.performClick();
        assertEquals(0, map.getPolylines().size());

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(23.1388);
        here.setLongitude(113.3299);
        here.setTime(System.currentTimeMillis());
        // The fix is simulated before the button is pressed, so the map has a position to report.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(here);
        click(a, R.id.btnMyLoc);
        toast("正在定位…");
        assertTrue(map.isMyLocationEnabled());
        assertEquals(5, map.getMyLocationStyle().getMyLocationType());
        // The map's location must equal the simulated fix to within 1e-9.
        assertEquals(23.1388, map.getMyLocation().getLatitude(), 1e-9);
    }

    @Test
    public void initialisePortsAndBindACustomer() throws Exception {
        // The id is kept for ports(). The second box is only used for the late-reply steps at the
        // end.
        int id = box("T7-RM-02", 23.1402, 113.3302, 0);
        box("T7-RM-03", 23.1406, 113.3306, 0);
        MainActivity main = loginAs("tech");
        ModuleActivity a = menu(main, "port_lines_map", "资源地图");
        AlertDialog d = openBox(a, "T7-RM-02");
        // The box has no box_level, yet its header reads the second level, followed by the area
        // and the address.
        assertNotNull(find(d, "二级\n" + AREA + "\n体育东路 T7-RM-02"));
        assertNotNull(find(d, "暂无端口"));
        press(d, NEUTRAL);
        toast("已初始化");
        // The dialog reopens listing eight free ports, and the store holds one row per port.
        AlertDialog ports = dialogWith("T7-RM-02", "8  空闲");
        assertEquals(8, ports(id).size());

        tap(ports.getWindow().getDecorView(), "3  空闲");
        AlertDialog edit = dialog("记录端口 3");
        fill(edit, "标签", "3 楼");
        fill(edit, "搜客户姓名/电话", "张先生");
        // Customer search results come back asynchronously, so the test waits for the name and
        // phone line before tapping it.
        waitFor("customer hits", () -> find(edit, "张先生 13500000001") != null);
        tap(edit.getWindow().getDecorView(), "张先生 13500000001");
        assertNotNull(find(edit, "客户：张先生"));
        // Choosing a customer switches the port status to used.
        assertNotNull(find(edit, "占用"));
        press(edit, OK);
        toast("已保存");
        dialogWith("T7-RM-02", "3  占用 · 3 楼\n张先生");
        // Index 2 is port 3, because ports() sorts this box's rows by port_no.
        JSONObject port = ports(id).get(2);
        assertEquals("used", port.getString("status"));
        assertEquals(1, port.getInt("customer_id"));
        // The box's used counter follows the bound port.
        assertEquals(1, backend.store().find("splitters", id).getInt("used"));

        // Replies that come after the user left the map are dropped: a port saved, ports initialised.
        tap(dialogWith("T7-RM-02", "3  占用 · 3 楼\n张先生").getWindow().getDecorView(), "3  占用 · 3 楼\n张先生");
        // Save is pressed and the activity is left before the reply can be handled.
        dialog("记录端口 3").getButton(OK).performClick();
        leave(a);
        settle();
        // A new map activity is opened from the same main activity, so the second late case starts
        // fresh.
        ModuleActivity b = menu(main, "port_lines_map", "资源地图");
        openBox(b, "T7-RM-03").getButton(NEUTRAL).performClick();
        leave(b);
        settle();
    }

    @Test
    public void boxLevelSpliceDiagramAndCables() throws Exception {
        int parent = box("T7-RM-P", 23.1403, 113.3303, 1);
        int child = box("T7-RM-C", 23.1404, 113.3304, 2);
        // The child is linked to the parent directly in the store. This is what later blocks
        // demoting the parent.
        backend.store().find("splitters", child).put("parent_box_id", parent);
        int plain = box("T7-RM-Q", 23.1405, 113.3305, 0);
        MainActivity main = loginAs("tech");
        ModuleActivity a = menu(main, "port_lines_map", "资源地图");

        // The plain box has no level. Marking it first level writes box_level 1, and its header
        // changes to match.
        tap(openBox(a, "T7-RM-Q").getWindow().getDecorView(), "标为一级");
        toast("已保存");
        dialogWith("T7-RM-Q", "一级\n" + AREA + "\n体育东路 T7-RM-Q");
        assertEquals(1, backend.store().find("splitters", plain).getInt("box_level"));

        // Splice diagram: joined in sequence, then a 1:8 splitter added.
        tap(openBox(a, "T7-RM-P").getWindow().getDecorView(), "纤芯示意");
        AlertDialog splice = dialog("T7-RM-P · 纤芯");
        fill(splice, "左进", "4");
        fill(splice, "右出", "4");
        // With 4 in and 4 out, joining in sequence makes 4 links.
        press(splice, NEUTRAL);
        toast("已按序直连");
        AlertDialog joined = dialogWith("T7-RM-P · 纤芯", "#4");
        assertEquals(4, site(parent).getJSONArray("links").length());
        tap(joined.getWindow().getDecorView(), "加分光器");
        press(joined, OK);
        toast("已保存");
        // site() finds the site by site_id equal to the box id. The splitter row refers to the
        // site's own id through site_ref.
        JSONObject site = site(parent);
        assertEquals(4, site.getInt("left_count"));
        assertEquals(4, site.getJSONArray("links").length());
        assertEquals(1, rows("fiber_splitters").stream().filter(s -> s.optInt("site_ref") == site.optInt("id")
                && s.optInt("ratio") == 8).count());

        // A new 2×12 cable opens its core table; core 1 is fused and feeds the second-level box.
        tap(openBox(a, "T7-RM-P").getWindow().getDecorView(), "光缆/芯表");
        // A box with no cables shows zero cables, cores, fusions and downlinks.
        AlertDialog panel = dialogWith("T7-RM-P", "光缆 0 条 · 芯 0 · 熔接 0 · 下联 0");
        fill(panel, "线路名", "T7 配线缆");
        fill(panel, "管数", "2");
        // After the tube count is set, a view reading 24 has to exist as the total core count.
        assertNotNull(find(panel, "24"));
        tap(panel.getWindow().getDecorView(), "新建光缆");
        toast("已创建");
        AlertDialog cores = dialog("T7 配线缆");
        List<Spinner> spinners = spinners(cores.getWindow().getDecorView(), new ArrayList<>());
        // 48 spinners for 24 cores is two per core. spinners() collects them in view-tree order,
        // so indexes 0 and 1 come first in the layout.
        assertEquals(48, spinners.size());
        spinners.get(0).setSelection(1);
        spinners.get(1).setSelection(1);
        press(cores, OK);
        toast("已保存");
        // The summary now counts one cable, 24 cores, one fusion and one downlink.
        dialogWith("T7-RM-P", "光缆 1 条 · 芯 24 · 熔接 1 · 下联 1");
        // Index 0 of the cores array is core 1.
        JSONObject core = cable("T7 配线缆").getJSONArray("cores").getJSONObject(0);
        assertEquals("fused", core.getString("splice_status"));
        assertEquals(child, core.getInt("secondary_box_id"));

        // Replies that come after the user left the map are dropped: a box level, a splice, a new cable.
        tap(openBox(a, "T7-RM-C").getWindow().getDecorView(), "标为一级");
        leave(a);
        settle();
        // These boxes are seeded after the first leave, so the next activities load them as
        // markers.
        box("T7-RM-S", 23.1406, 113.3306, 1);
        box("T7-RM-K", 23.1407, 113.3307, 1);
        ModuleActivity b = menu(main, "port_lines_map", "资源地图");
        tap(openBox(b, "T7-RM-S").getWindow().getDecorView(), "纤芯示意");
        dialog("T7-RM-S · 纤芯").getButton(NEUTRAL).performClick();
        leave(b);
        settle();
        ModuleActivity c = menu(main, "port_lines_map", "资源地图");
        tap(openBox(c, "T7-RM-K").getWindow().getDecorView(), "光缆/芯表");
        AlertDialog late = dialogWith("T7-RM-K", "光缆 0 条 · 芯 0 · 熔接 0 · 下联 0");
        fill(late, "线路名", "T7 后到缆");
        tap(late.getWindow().getDecorView(), "新建光缆");
        leave(c);
        settle();
    }

    @Test
    public void splitterBoxMapCreatesAndEditsBoxes() throws Exception {
        MainActivity main = loginAs("tech");
        // This map is opened with ModuleActivity.open, not the menu, and follow() picks up the
        // activity it starts.
        ModuleActivity.open(main, "splitters_map", "分光箱");
        ModuleActivity a = follow(ModuleActivity.class);
        AMap map = map(a);
        long boxes = rows("splitters").stream().filter(b -> b.optDouble("loc_lat", 0) != 0).count();
        waitForText(a, R.id.mapHint, "共 " + boxes + " 个分光箱 · 点标记可导航/编辑 · 长按新建");

        // A long press starts a new box at the pressed point, and that point becomes the stored
        // loc_lat and loc_lng.
        map.performMapLongClick(new LatLng(23.1501, 113.3401));
        AlertDialog create = dialog("新建分光箱");
        fill(create, "箱号", "T7-SB-01");
        fill(create, "区域（路径）", AREA);
        fill(create, "地址", "天河北路 9 号");
        fill(create, "备注", "楼顶");
        press(create, OK);
        toast("已保存");
        waitFor("new box", () -> marker(map, "T7-SB-01") != null);
        // The wait on row's address further down relies on row being the stored object that the
        // edit updates.
        JSONObject row = backend.store().findBy("splitters", "box_no", "T7-SB-01");
        assertEquals(23.1501, row.getDouble("loc_lat"), 1e-9);
        assertEquals("楼顶", row.getString("remark"));

        map.performMarkerClick(marker(map, "T7-SB-01"));
        AlertDialog box = dialog("T7-SB-01");
        assertNotNull(find(box, "编号：T7-SB-01\n区域：" + AREA + "\n地址：天河北路 9 号"));
        press(box, OK);
        Intent nav = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // OK in the box dialog starts navigation. Its data carries the latitude with six decimals,
        // so 23.1501 appears as 23.150100.
        assertTrue(nav.getDataString(), nav.getDataString().contains("23.150100"));

        map.performMarkerClick(marker(map, "T7-SB-01"));
        // NEUTRAL in the box dialog opens the edit form.
        press(dialog("T7-SB-01"), NEUTRAL);
        AlertDialog edit = dialog("编辑分光箱");
        fill(edit, "地址", "天河北路 9 号 2 栋");
        press(edit, OK);
        toast("已保存");
        waitFor("edited", () -> "天河北路 9 号 2 栋".equals(row.optString("address")));
        // Changing only the address leaves the coordinates as they were.
        assertEquals(113.3401, row.getDouble("loc_lng"), 1e-9);

        // Replies that come after the user left the map are dropped: a box saved, a save refused.
        map.performMapLongClick(new LatLng(23.1502, 113.3402));
        // dialog() is looked up anew for each field.
        fill(dialog("新建分光箱"), "箱号", "T7-SB-02");
        fill(dialog("新建分光箱"), "区域（路径）", AREA);
        dialog("新建分光箱").getButton(OK).performClick();
        leave(a);
        settle();
        ModuleActivity.open(main, "splitters_map", "分光箱");
        ModuleActivity b = follow(ModuleActivity.class);
        map(b).performMapLongClick(new LatLng(23.1503, 113.3403));
        // The box number and area are left empty, so this save is refused.
        dialog("新建分光箱").getButton(OK).performClick();
        leave(b);
        settle();
    }

    @Test
    public void customerMapNavigatesDialsAndOpensTheCustomer() throws Exception {
        // The phone field holds two numbers separated by a comma. Searching for the first one
        // finds the customer, and dialling uses only the first.
        int id = customer("T7 地图客户", "13900007777, 020-38001234");
        ModuleActivity a = menu(loginAs("store"), "customers_map", "客户地图");
        AMap map = map(a);
        // Customers are counted by whether loc_lat is present, unlike boxes, which are counted by
        // a nonzero value.
        long located = rows("customers").stream().filter(c -> c.has("loc_lat")).count();
        waitForText(a, R.id.mapHint, "共 " + located + " 个标点");
        type(a, R.id.mapSearch, "13900007777");
        assertEquals("共 1 个标点", hint(a));
        Marker m = map.getMarkers().get(0);
        // The marker's attached object is the customer's JSON row.
        assertEquals(id, ((JSONObject) m.getObject()).getInt("id"));

        map.performMarkerClick(m);
        // With a phone on record, the menu offers three entries.
        assertEquals(List.of("导航前往", "拨打电话", "客户详情"), items(dialog("T7 地图客户")));
        pick("T7 地图客户", "导航前往");
        // The customer sits at 23.145, which is formatted to six decimals in the navigation data.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString().contains("23.145000"));
        map.performMarkerClick(m);
        pick("T7 地图客户", "拨打电话");
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13900007777", dial.getDataString());
        map.performMarkerClick(m);
        pick("T7 地图客户", "客户详情");
        // Customer detail opens a ModuleActivity whose extras give the key and the customer id.
        Intent detail = nextStarted(ModuleActivity.class);
        assertEquals("customer_detail", detail.getStringExtra("key"));
        assertEquals(id, detail.getIntExtra("id", 0));
    }

    @Test
    public void mapLibraryPrunesTilesAndKeepsMarkerTypes() throws Exception {
        for (int i = 1; i <= 3; i++) {
            // Three tiles of 400 KB make 1,228,800 bytes, over the 1 MB quota shown in tip().
            // Their old used_at stamps make them candidates for pruning.
            backend.store().insert("map_tiles", new JSONObject().put("source_id", 3).put("z", 17).put("x", i)
                    .put("y", 7).put("bytes", 400 * 1024).put("used_at", "2000-01-0" + i + " 08:00:00"));
        }
        ModuleActivity a = menu(loginAs("admin"), "map_library", "地图库");
        View page = screen(a);
        // tip() builds the expected text from the store, so this wait checks that the page agrees
        // with the store's totals.
        waitFor("tile tip", () -> withText(page, tip()) != null);
        // The base-map sources are listed; the one of the custom tiles says so.
        assertEquals("自定义", ((TextView) ((View) withText(page, "自建瓦片").getParent()).findViewById(R.id.moduleSub)).getText().toString());
        tap(page, "高德卫星");
        // Tapping a built-in source only shows a toast.
        toast("内置底图");

        tap(page, "清理瓦片缓存");
        press(dialog("清理瓦片缓存"), OK);
        toast("已清理");
        long bytes = rows("map_tiles").stream().mapToLong(t -> t.optLong("bytes")).sum();
        assertTrue(bytes <= 1024 * 1024);
        // After pruning, the total is at most 1 MB and none of the three old tiles remain.
        assertTrue(rows("map_tiles").stream().noneMatch(t -> t.optString("used_at").startsWith("2000")));
        waitFor("pruned tip", () -> withText(page, tip()) != null);

        tap(page, "＋ 新建标点类型");
        AlertDialog create = dialog("新建类型");
        fill(create, "类型名称", "T7 分纤盒");
        fill(create, "颜色 #RRGGBB", "#123abc");
        press(create, OK);
        toast("已保存");
        // A type card's subtitle shows its colour.
        waitFor("type card", () -> withText(page, "#123abc · 点按编辑/删除") != null);
        JSONObject type = backend.store().findBy("map_types", "name", "T7 分纤盒");

        tap(page, "T7 分纤盒");
        pick("T7 分纤盒", "编辑");
        AlertDialog edit = dialog("编辑类型");
        fill(edit, "颜色 #RRGGBB", "#654321");
        press(edit, OK);
        toast("已保存");
        // type is the stored object, so the edit is visible on it without a new lookup.
        assertEquals("#654321", type.getString("color"));
        waitFor("edited card", () -> withText(page, "#654321 · 点按编辑/删除") != null);

        tap(page, "T7 分纤盒");
        pick("T7 分纤盒", "删除");
        AlertDialog confirm = dialog("删除类型");
        assertNotNull(find(confirm, "确认删除「T7 分纤盒」？"));
        press(confirm, OK);
        toast("已删除");
        waitFor("card gone", () -> withText(page, "T7 分纤盒") == null);
        assertNull(backend.store().findBy("map_types", "name", "T7 分纤盒"));
    }

    @Test
    public void layerChipOnEachMap() throws Exception {
        MainActivity main = loginAs("admin");
        // The three map screens are opened from one main activity and checked the same way.
        List<ModuleActivity> maps = new ArrayList<>();
        maps.add(menu(main, "port_lines_map", "资源地图"));
        ModuleActivity.open(main, "splitters_map", "分光箱");
        maps.add(follow(ModuleActivity.class));
        maps.add(menu(main, "customers_map", "客户地图"));
        for (ModuleActivity a : maps) {
            AMap map = map(a);
            TextView chip = a.findViewById(R.id.btnLayer);
            // The chip cycles from standard to satellite, then night, then back to normal.
            assertEquals("图层：标准", chip.getText().toString());
            chip.performClick();
            assertEquals(AMap.MAP_TYPE_SATELLITE, map.getMapType());
            assertEquals("图层：卫星", chip.getText().toString());
            chip.performClick();
            assertEquals(AMap.MAP_TYPE_NIGHT, map.getMapType());
            assertEquals("图层：夜间", chip.getText().toString());
            chip.performClick();
            assertEquals(AMap.MAP_TYPE_NORMAL, map.getMapType());
        }
    }

    // ---- rules

    @Test
    public void portsAreRecordedByFieldRolesOnlyAndStayConsistent() throws Exception {
        int id = box("T7-RM-R", 23.1406, 113.3306, 0);
        // A manager sees the box and its ports but records nothing.
        ModuleActivity m = menu(loginAs("manager"), "port_lines_map", "资源地图");
        AlertDialog view = openBox(m, "T7-RM-R");
        assertNotNull(find(view, "暂无端口"));
        // The cable entry is missing, and at 360 the NEUTRAL button is not visible.
        assertNull(find(view, "光缆/芯表"));
        assertFalse(view.getButton(NEUTRAL).getVisibility() == View.VISIBLE);
        view.dismiss();
        // Sales have no resource map at all.
        ModuleActivity s = menu(relogin("sales"), "port_lines_map", "资源地图");
        waitForText(s, R.id.mapHint, "无权查看资源");

        ModuleActivity a = menu(relogin("tech"), "port_lines_map", "资源地图");
        press(openBox(a, "T7-RM-R"), NEUTRAL);
        toast("已初始化");
        // Initialising a second time only reports that the ports already exist, and the count
        // stays at 8.
        press(dialogWith("T7-RM-R", "8  空闲"), NEUTRAL);
        toast("端口已初始化");
        assertEquals(8, ports(id).size());

        // Binding makes the port used; unbinding frees it whatever status was picked.
        tap(openBox(a, "T7-RM-R").getWindow().getDecorView(), "1  空闲");
        AlertDialog edit = dialog("记录端口 1");
        fill(edit, "搜客户姓名/电话", "刘女士");
        waitFor("hit", () -> find(edit, "刘女士 13500000002") != null);
        tap(edit.getWindow().getDecorView(), "刘女士 13500000002");
        press(edit, OK);
        toast("已保存");
        assertEquals(1, backend.store().find("splitters", id).getInt("used"));
        tap(dialogWith("T7-RM-R", "1  占用\n刘女士").getWindow().getDecorView(), "1  占用\n刘女士");
        // NEUTRAL in the port form unbinds. The store changes asynchronously, so the test waits
        // for the status.
        press(dialog("记录端口 1"), NEUTRAL);
        waitFor("unbound", () -> "free".equals(ports(id).get(0).optString("status")));
        JSONObject port = ports(id).get(0);
        assertEquals("free", port.getString("status"));
        assertEquals(0, port.getInt("customer_id"));
        // Unbinding resets customer_id to 0 and brings the box's used counter back to 0.
        assertEquals(0, backend.store().find("splitters", id).getInt("used"));
    }

    @Test
    public void levelsCablesAndSpliceRefuseBadInput() throws Exception {
        int parent = box("T7-RM-L", 23.1407, 113.3307, 1);
        int child = box("T7-RM-K", 23.1408, 113.3308, 2);
        backend.store().find("splitters", child).put("parent_box_id", parent);
        // The same rules are checked for the techlead role.
        ModuleActivity a = menu(loginAs("techlead"), "port_lines_map", "资源地图");

        tap(openBox(a, "T7-RM-L").getWindow().getDecorView(), "标为二级");
        // A box with a second-level box below it can't become second level, and its level stays 1.
        toast("该箱下联有二级箱，不能改为二级");
        assertEquals(1, backend.store().find("splitters", parent).getInt("box_level"));

        tap(dialog("T7-RM-L").getWindow().getDecorView(), "光缆/芯表");
        AlertDialog panel = dialogWith("T7-RM-L", "光缆 0 条 · 芯 0 · 熔接 0 · 下联 0");
        tap(panel.getWindow().getDecorView(), "新建光缆");
        // An empty line name is refused before any total is checked.
        toast("请填写线路名");
        fill(panel, "线路名", "T7 超芯缆");
        fill(panel, "总芯数", "24");
        tap(panel.getWindow().getDecorView(), "新建光缆");
        // 24 cores with the tube fields left as they are exceeds tubes times cores per tube, so no
        // cable row is made.
        toast("总芯数超过管数×每管芯数");
        assertNull(cable("T7 超芯缆"));
        panel.dismiss();

        tap(dialog("T7-RM-L").getWindow().getDecorView(), "纤芯示意");
        AlertDialog splice = dialog("T7-RM-L · 纤芯");
        fill(splice, "左进", "300");
        press(splice, OK);
        // 300 is outside 1 to 288, so no fibre site is created for the box.
        toast("芯数须为 1–288");
        assertNull(site(parent));
    }

    @Test
    public void splitterBoxesNeedAFieldRoleAUniqueNumberAndAKnownArea() throws Exception {
        ModuleActivity.open(loginAs("manager"), "splitters_map", "分光箱");
        ModuleActivity m = follow(ModuleActivity.class);
        // The test waits until the map has loaded before counting rows, so that before is the real
        // starting size.
        waitFor("loaded", () -> hint(m).startsWith("共 "));
        int before = rows("splitters").size();
        newBox(m, "T7-SB-M", AREA);
        toast("无权编辑分光箱");

        ModuleActivity.open(relogin("tech"), "splitters_map", "分光箱");
        ModuleActivity a = follow(ModuleActivity.class);
        waitFor("loaded", () -> hint(a).startsWith("共 "));
        newBox(a, "", AREA);
        toast("请填写箱号");
        // This box number already exists in the seed data, so it counts as a duplicate.
        newBox(a, "GZTH-FG-001", AREA);
        toast("箱号已存在");
        newBox(a, "T7-SB-X", "广东省/火星市");
        toast("区域无效");
        // None of the four attempts added a splitter row.
        assertEquals(before, rows("splitters").size());
    }

    @Test
    public void customerMapIsForCustomerRolesAndOffersOnlyWhatIsKnown() throws Exception {
        ModuleActivity t = menu(loginAs("tech"), "customers_map", "客户地图");
        // A technician gets a no-permission hint and a toast instead of markers.
        waitForText(t, R.id.mapHint, "无权查看客户资料");
        toast("无权查看客户资料");

        int id = customer("T7 无电话客户", "");
        ModuleActivity a = menu(relogin("sales"), "customers_map", "客户地图");
        waitFor("loaded", () -> hint(a).startsWith("共 "));
        type(a, R.id.mapSearch, "T7 无电话");
        Marker m = map(a).getMarkers().get(0);
        assertEquals(id, ((JSONObject) m.getObject()).getInt("id"));
        map(a).performMarkerClick(m);
        // Without a phone, the dial entry is left out of the menu.
        assertEquals(List.of("导航前往", "客户详情"), items(dialog("T7 无电话客户")));
        dialog("T7 无电话客户").dismiss();
        type(a, R.id.mapSearch, "查无此人");
        // The customer map's no-match hint differs from the resource map's.
        assertEquals("无匹配标点", hint(a));
    }

    @Test
    public void markerTypesAndTilesAreKeptByAdminsAndManagers() throws Exception {
        ModuleActivity t = menu(loginAs("tech"), "map_library", "地图库");
        View page = screen(t);
        waitFor("cards", () -> withText(page, "电杆") != null);
        tap(page, "清理瓦片缓存");
        press(dialog("清理瓦片缓存"), OK);
        toast("无权清理瓦片缓存");
        tap(page, "电杆");
        pick("电杆", "编辑");
        AlertDialog edit = dialog("编辑类型");
        fill(edit, "颜色 #RRGGBB", "#000000");
        press(edit, OK);
        toast("无权管理标点类型");
        // Both of the technician's refusals leave the seeded type's colour unchanged.
        assertEquals("#52c41a", backend.store().findBy("map_types", "name", "电杆").getString("color"));

        ModuleActivity a = menu(relogin("manager"), "map_library", "地图库");
        View lib = screen(a);
        waitFor("cards", () -> withText(lib, "电杆") != null);
        AlertDialog empty = newType(lib, "", "#111111");
        toast("请填写名称");
        // The dialog closes even when the save is refused for an empty name.
        assertFalse(empty.isShowing());
        newType(lib, "T7 红点", "red");
        toast("颜色格式应为 #RRGGBB");
        newType(lib, "电杆", "#111111");
        toast("类型名称已存在");
        newType(lib, "T7 默认色", "");
        toast("已保存");
        // An empty colour is saved as the default colour, while the invalid one was never stored.
        assertEquals("#e74c3c", backend.store().findBy("map_types", "name", "T7 默认色").getString("color"));
        assertNull(backend.store().findBy("map_types", "name", "T7 红点"));
    }

    // ---- helpers

    private static ModuleActivity menu(MainActivity main, String key, String title) {
        // Returns the ModuleActivity that the menu entry starts.
        Nav.openMenu(main, key, title);
        return follow(ModuleActivity.class);
    }

    private static MainActivity relogin(String username) throws Exception {
        // Pending started intents are cleared, so follow() after the new login sees only that
        // login's activity.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        com.evvalia.oa.net.ApiClient.clear();
        newProcess();
        return loginAs(username);
    }

    /** A box of the test's own at that point, level 0 meaning none recorded. */
    private static int box(String no, double lat, double lng, int level) throws Exception {
        // The lock on the store keeps the insert from interleaving with backend work on the same
        // tables.
        synchronized (backend.store()) {
            JSONObject b = new JSONObject().put("box_no", no).put("name", no).put("area", AREA)
                    .put("address", "体育东路 " + no).put("loc_lat", lat).put("loc_lng", lng).put("ports", 0).put("used", 0);
            // Only a positive level is written. 0 leaves the key absent.
            if (level > 0) b.put("box_level", level);
            return backend.store().insert("splitters", b).getInt("id");
        }
    }

    private static int customer(String name, String phone) throws Exception {
        synchronized (backend.store()) {
            // Every seeded customer gets the same point and area, so they differ only by name and
            // phone.
            return backend.store().insert("customers", new JSONObject().put("name", name).put("phone", phone)
                    .put("address", "天河路 T7 号").put("area", AREA).put("broadband_account", "")
                    .put("loc_lat", 23.145).put("loc_lng", 113.335)).getInt("id");
        }
    }

    private static List<JSONObject> rows(String table) {
        synchronized (backend.store()) {
            // The copy is taken under the lock, so callers can stream it while the backend keeps
            // changing the table.
            return new ArrayList<>(backend.store().table(table));
        }
    }

    private static List<JSONObject> ports(int boxId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject p : rows("splitter_ports")) if (p.optInt("box_id") == boxId) out.add(p);
        // Sorting by port_no makes a list index equal to the port number minus 1.
        out.sort((x, y) -> Integer.compare(x.optInt("port_no"), y.optInt("port_no")));
        return out;
    }

    private static JSONObject site(int boxId) {
        // Returns null when the box has no fibre site yet, which the refusal test relies on.
        for (JSONObject s : rows("fiber_sites")) if (s.optInt("site_id") == boxId) return s;
        return null;
    }

    private static JSONObject cable(String name) {
        // Returns null for an unknown name, so assertNull can show that no cable was created.
        for (JSONObject c : rows("fiber_cables")) if (name.equals(c.optString("name"))) return c;
        return null;
    }

    /** The library's tile line for the cache as the store holds it. */
    private static String tip() {
        List<JSONObject> tiles = rows("map_tiles");
        long bytes = tiles.stream().mapToLong(t -> t.optLong("bytes")).sum();
        // Below 1,048,576 bytes the size is shown in KB, otherwise in MB with one decimal.
        // 1,228,800 bytes is 1.17 MB, which prints as "1.2 MB".
        String human = bytes < 1024 * 1024 ? String.format(java.util.Locale.ROOT, "%.1f KB", bytes / 1024.0)
                : String.format(java.util.Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024));
        return "瓦片约 " + tiles.size() + " 个 · " + human + "（配额 1 MB）";
    }

    /** Taps the box's marker once the map shows it and returns its port dialog. */
    private static AlertDialog openBox(Activity a, String boxNo) {
        waitFor("marker " + boxNo, () -> marker(map(a), boxNo) != null);
        // The marker click has to be consumed, meaning a listener handled it.
        assertTrue(map(a).performMarkerClick(marker(map(a), boxNo)));
        return dialog(boxNo);
    }

    private static void newBox(Activity a, String no, String area) {
        // Every new box uses the same fixed point, because only the dialog's validation is under
        // test.
        map(a).performMapLongClick(new LatLng(23.1601, 113.3501));
        AlertDialog d = dialog("新建分光箱");
        fill(d, "箱号", no);
        fill(d, "区域（路径）", area);
        press(d, OK);
    }

    private static AlertDialog newType(View page, String name, String color) {
        tap(page, "＋ 新建标点类型");
        AlertDialog d = dialog("新建类型");
        fill(d, "类型名称", name);
        fill(d, "颜色 #RRGGBB", color);
        press(d, OK);
        // The dialog is returned, so a caller can check whether a refused save closed it.
        return d;
    }

    /** The newest showing dialog with that title (several may be open on top of each other). */
    protected static AlertDialog dialog(String title) {
        return dialogWith(title, null);
    }

    private static AlertDialog dialogWith(String title, String text) {
        // A one-element array carries the match out of the lambda, which can only capture
        // effectively final locals.
        AlertDialog[] hit = new AlertDialog[1];
        waitFor("dialog " + title + (text == null ? "" : " with " + text), () -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            // Searching from the end of the shown list finds the newest dialog first when dialogs
            // are stacked.
            for (int i = shown.size() - 1; i >= 0; i--) {
                // Dialogs that are not AlertDialogs or no longer showing are skipped, so a
                // dismissed dialog with the same title is never returned.
                if (!(shown.get(i) instanceof AlertDialog) || !shown.get(i).isShowing()) continue;
                AlertDialog d = (AlertDialog) shown.get(i);
                // The title is read from appcompat's alertTitle view. A dialog without one never
                // matches.
                TextView t = d.findViewById(androidx.appcompat.R.id.alertTitle);
                if (t != null && title.equals(t.getText().toString()) && (text == null || find(d, text) != null)) {
                    hit[0] = d;
                    return true;
                }
            }
            return false;
        });
        return hit[0];
    }

    private static TextView find(Dialog d, String text) {
        return withText(d.getWindow().getDecorView(), text);
    }

    /** As MapTestBase's, with this class's dialog lookup. */
    protected static void pick(String title, String item) {
        AlertDialog d = dialog(title);
        ListView lv = d.getListView();
        // items(d) gives the list's labels, so the index of the label is the row position.
        int i = items(d).indexOf(item);
        assertTrue("no " + item + " in " + items(d), i >= 0);
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
        // Idling the main looper runs the click's effects before the caller's next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<Spinner> spinners(View v, List<Spinner> out) {
        // Walks the view tree depth first and adds each Spinner in the order it appears.
        if (v instanceof Spinner) out.add((Spinner) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) spinners(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }
}
