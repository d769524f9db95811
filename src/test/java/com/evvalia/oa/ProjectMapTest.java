/*
 * Robolectric tests that drive the project map screen end to end against the backend store and the
 * map library's test objects. Each test seeds its own project, folders, markers and tracks through
 * Project, then logs in and reaches the map through open(), which goes via the project list. It
 * then works the screen through the folder chip, the tools menu, marker menus and map clicks, and
 * checks hint text, toasts, drawn overlays and the rows the app wrote back. The store is shared
 * with the app, so every direct read or write here holds its lock. FileProvider's static cache is
 * cleared before each test so that shared files resolve against that test's application.
 */
package com.evvalia.oa;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.UrlTileProvider;
import com.evvalia.oa.net.ApiClient;
import com.evvalia.oa.ui.Nav;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The project map (项目地图), opened from the project list, on the map and backend stand-ins. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProjectMapTest extends MapTestBase {
    /**
     * Suffix of the hint whenever a non-empty folder view is painted; assertions build the full
     * hint as counts plus this text.
     */
    private static final String TOOLS = " · 点本行工具 · 点折线可删";
    /**
     * MIME type the KML export must carry on its share intent.
     */
    private static final String KML = "application/vnd.google-earth.kml+xml";

    /** FileProvider keeps the cache dir of the first app it served; each test's app has its own. */
    @Before
    public void newFileRoots() throws Exception {
        // sCache is a private static map, so it outlives each test's application; emptying it
        // makes FileProvider rebuild its roots from the current app's cache dir.
        Field f = FileProvider.class.getDeclaredField("sCache");
        f.setAccessible(true);
        ((Map<?, ?>) f.get(null)).clear();
    }

    @Test
    public void openFromTheListWithFoldersMarkersPhotosVoiceAndTracks() throws Exception {
        // Every test uses its own project name, so the list search in open() finds exactly one
        // row.
        Project p = new Project("项目图-打开", 23.10, 113.30);
        // The marker sits in a subfolder of the marker folder and has a voice file, which makes
        // the menu offer 听语音 as well as the photo entries.
        JSONObject m1 = p.marker("东井", p.folder("井", p.marks), 23.101, 113.301).put("voice_file", "pm-1.m4a");
        p.marker("西井", p.marks, 23.102, 113.299);
        p.track("引入管", p.tracks, 23.101, 113.301, 23.102, 113.299);
        // The photo row is linked to the marker by id, and its created_at date later appears in
        // the 看照片 list.
        insert("sl_map_photos", new JSONObject().put("marker_id", m1.getInt("id")).put("file", "pm-1.png")
                .put("created_at", "2024-06-01 10:00:00"));
        ModuleActivity a = open("sl_admin", p.name);
        assertEquals("项目详情", text(a, R.id.topBar));
        // Counts include the marker in the 井 subfolder, so 2 markers and 1 track are shown under
        // all folders.
        assertEquals("标点 2 · 轨迹 1" + TOOLS, hint(a));
        AMap map = map(a);
        assertEquals(2, map.getMarkers().size());
        // The marker in the 井 subfolder is expected with a green hue.
        assertEquals(BitmapDescriptorFactory.HUE_GREEN, marker(map, "东井").getOptions().getIcon().getHue(), 0);
        assertEquals(0xFF1677FF, map.getPolylines().get(0).getColor());
        assertTrue(map.performMarkerClick(marker(map, "东井")));
        assertEquals(List.of("导航", "编辑名称", "移到文件夹", "添加照片", "录音", "听语音", "看照片", "删除标点"),
                items(dialog("东井")));
        pick("东井", "看照片");
        // Each photo entry is labelled with its index and the date part of created_at.
        assertEquals(List.of("照片 1 · 2024-06-01"), items(dialog("看照片")));

        // The list's "新建项目" chip: there is no project form.
        ApiClient.clear();
        // Starts a fresh process and login so the second half checks the list screen without the
        // map's state.
        newProcess();
        Nav.openMenu(loginAs("sl_admin"), "sl_projects", "项目");
        tap(screen(follow(ModuleActivity.class)), "新建项目");
        // The chip opens the module placeholder screen rather than a form.
        assertEquals("该模块即将上线", text(follow(ModuleActivity.class), R.id.placeholderBody));
    }

    @Test
    public void foldersFilterCreateAndDeleteTheFilteredOne() throws Exception {
        Project p = new Project("项目图-文件夹", 23.20, 113.40);
        p.marker("井1", p.folder("井", p.marks), 23.201, 113.401);
        p.marker("杆1", p.marks, 23.202, 113.402);
        p.track("线1", p.tracks, 23.201, 113.401, 23.202, 113.402);
        ModuleActivity a = open("sl_admin", p.name);
        click(a, R.id.mapSearch);
        // Menu order: all folders, the marker root, its subfolders indented with a dot, the track
        // root, then the create entry.
        assertEquals(List.of("全部文件夹", "标点", "· 井", "轨迹", "＋ 新建文件夹"), items(dialog("文件夹")));
        pick("文件夹", "· 井");
        // With only 井 selected, the track in the track folder is not counted.
        assertEquals("标点 1 · 轨迹 0" + TOOLS, hint(a));
        // Switching folders repaints from the cache, tracks included.
        folder(a, "轨迹");
        assertEquals("标点 0 · 轨迹 1" + TOOLS, hint(a));

        // The marker root is selected before it is deleted, to check that the default folder is
        // refused.
        folder(a, "标点");
        folder(a, "删除当前文件夹");
        press(dialog("删除文件夹"), BUTTON_POSITIVE);
        toast("默认文件夹不能删除");
        folder(a, "＋ 新建文件夹");
        // Confirming with an empty name is rejected with a toast.
        press(dialog("新建文件夹"), BUTTON_POSITIVE);
        toast("请填写名称");
        folder(a, "＋ 新建文件夹");
        fill(dialog("新建文件夹"), "文件夹名称", "配电");
        press(dialog("新建文件夹"), BUTTON_POSITIVE);
        toast("已创建");
        // The new folder becomes the current one and, being empty, switches the hint to the 暂无标点
        // form.
        waitFor("new folder chosen", () -> text(a, R.id.mapSearch).equals("· 配电") && hint(a).startsWith("暂无标点"));
        JSONObject made = find("sl_map_folders", "配电");
        // The folder was created while the marker root was selected, so that root is its parent.
        assertEquals(p.marks, made.getInt("parent_id"));
        folder(a, "删除当前文件夹");
        // The confirmation names the folder and warns that non-empty folders may be refused.
        assertNotNull(withText(dialog("删除文件夹").getWindow().getDecorView(), "删除「· 配电」？非空文件夹可能无法删除。"));
        press(dialog("删除文件夹"), BUTTON_POSITIVE);
        toast("已删除");
        waitFor("all folders", () -> hint(a).equals("标点 2 · 轨迹 1" + TOOLS));
        // Deleting the current folder resets the chip to empty text, meaning all folders.
        assertEquals("", text(a, R.id.mapSearch));
        // Deletion is soft: the row stays in the store with deleted_at set.
        assertFalse(made.optString("deleted_at").isEmpty());
        folder(a, "· 井");
        folder(a, "删除当前文件夹");
        press(dialog("删除文件夹"), BUTTON_POSITIVE);
        // 井 still holds a marker, so deletion is refused.
        toast("文件夹非空，请先移走其中的内容");
    }

    @Test
    public void myLocationAndMeasuring() throws Exception {
        ModuleActivity a = open("sl_admin", new Project("项目图-测量", 23.30, 113.50).name);
        AMap map = map(a);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(23.3012);
        here.setLongitude(113.5023);
        here.setTime(System.currentTimeMillis());
        // Feeds a GPS fix to the shadow location manager, which the my-location button then
        // centres on.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(here);
        click(a, R.id.btnMyLoc);
        toast("正在定位…");
        assertTrue(map.isMyLocationEnabled());
        assertEquals(23.3012, map.getCameraPosition().target.latitude, 1e-9);

        // While measuring, the measure button and the my-location button both read 结束测距, so either
        // one ends the measurement.
        click(a, R.id.btnMeasureDist);
        assertEquals("结束测距", text(a, R.id.btnMeasureDist));
        assertEquals("结束测距", text(a, R.id.btnMyLoc));
        assertEquals("测距中：点地图加点，再点「结束测距」", hint(a));
        map.performMapClick(new LatLng(23.10, 113.30));
        map.performMapClick(new LatLng(23.10, 113.304));
        // Two points 0.004° of longitude apart at latitude 23.10 are about 409 m apart, which
        // gives the 409.1 m total.
        assertEquals("测距 · 2 点 · 合计 409.1 米", hint(a));
        // The long press counts as a third point: 0.01° of latitude is about 1.11 km, so 409.1 m
        // plus roughly 1112 m gives the 1.52 km result.
        map.performMapLongClick(new LatLng(23.11, 113.304));
        click(a, R.id.btnMyLoc);
        toast("测距结果：合计 1.52 公里");
        assertEquals("我的位置", text(a, R.id.btnMyLoc));
        // Ending the measurement removes every temporary line and vertex marker, leaving an empty
        // map for this empty project.
        assertEquals(0, map.getPolylines().size() + map.getMarkers().size());

        tool(a, "测量", "测面（≥3 点）");
        map.performMapClick(new LatLng(23.10, 113.30));
        map.performMapClick(new LatLng(23.11, 113.30));
        // With fewer than 3 points the hint asks for more instead of showing an area.
        assertEquals("测面 · 2 点 · 继续加点（≥3）", hint(a));
        map.performMapClick(new LatLng(23.11, 113.31));
        map.performMapClick(new LatLng(23.10, 113.31));
        click(a, R.id.btnMeasureArea);
        // The four points span 0.01° by 0.01° near latitude 23.1, about 1112 m by 1023 m, so
        // roughly 1.137 km².
        toast("测面结果：约 1.137 平方公里");
        assertEquals(0, map.getPolygons().size());
        // After finishing, the hint returns to the idle text, and no area polygon stays drawn.
        assertEquals("点上方选夹 · 点本行打开工具 · 长按新建标点", hint(a));
        click(a, R.id.btnMeasureArea);
        map.performMapClick(new LatLng(23.10, 113.30));
        // Ending with only one point cancels the area measurement instead of reporting a result.
        click(a, R.id.btnMeasureArea);
        toast("测面已取消");

        // Runs last because it revokes location for the rest of the test; the button then asks for
        // the permission instead of locating.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        click(a, R.id.btnMyLoc);
        toast("请先授予定位权限");
    }

    @Test
    public void drawATrackFinishedFromTheChip_deleteATrackByTappingIt() throws Exception {
        Project p = new Project("项目图-轨迹", 23.40, 113.60);
        p.marker("起点", p.marks, 23.401, 113.601);
        ModuleActivity a = open("sl_admin", p.name);
        AMap map = map(a);
        // Folders picked first must not lose the project's track folder.
        folder(a, "标点");
        folder(a, "全部文件夹");
        tool(a, "测量", "画轨迹（点地图加点）");
        assertEquals("完成轨迹", text(a, R.id.btnMyLoc));
        assertEquals("画轨迹中：点地图加点，再点「完成轨迹」", hint(a));
        map.performMapClick(new LatLng(23.41, 113.61));
        click(a, R.id.btnMyLoc);
        // A single point is refused, and draw mode ends with the button label restored.
        toast("至少 2 个点");
        assertEquals("我的位置", text(a, R.id.btnMyLoc));

        tool(a, "测量", "画轨迹（点地图加点）");
        map.performMapClick(new LatLng(23.41, 113.61));
        map.performMapClick(new LatLng(23.42, 113.62));
        // A long press adds a point in draw mode too, giving 3 points.
        map.performMapLongClick(new LatLng(23.43, 113.61));
        assertEquals("已选 3 点 · 点「完成轨迹」提交", hint(a));
        click(a, R.id.btnMyLoc);
        fill(dialog("保存轨迹"), "轨迹名称", "新管线");
        press(dialog("保存轨迹"), BUTTON_POSITIVE);
        toast("轨迹已保存");
        waitFor("track painted", () -> hint(a).equals("标点 1 · 轨迹 1" + TOOLS));
        JSONObject t = find("sl_map_tracks", "新管线");
        // Selecting 全部文件夹 must still save the new track into the project's track folder.
        assertEquals(p.tracks, t.getInt("folder_id"));
        // The third stored point is the long-press point at latitude 23.43.
        assertEquals(23.43, t.getJSONArray("points").getJSONObject(2).getDouble("lat"), 1e-9);
        // No vertex marker titled 轨3 is left on the map after saving.
        assertNull(marker(map, "轨3"));

        // Tapping the drawn line opens its delete confirmation.
        map.performPolylineClick(map.getPolylines().get(0));
        assertNotNull(withText(dialog("删除轨迹").getWindow().getDecorView(), "确认删除「新管线」？"));
        press(dialog("删除轨迹"), BUTTON_POSITIVE);
        toast("已删除");
        waitFor("track gone", () -> hint(a).equals("标点 1 · 轨迹 0" + TOOLS));
        assertEquals(0, map.getPolylines().size());
        // Track deletion is soft: deleted_at is set on the same row.
        assertFalse(t.optString("deleted_at").isEmpty());
    }

    @Test
    public void markerByLongPress_navigateEditMovePhotoVoiceViewDelete() throws Exception {
        Project p = new Project("项目图-标点", 23.50, 113.70);
        int well = p.folder("井", p.marks);
        int type = insert("map_types", new JSONObject().put("name", "PM-井盖").put("color", "#123456"));
        // The form's type button starts on the first type in the store, so its label is built from
        // that row's name.
        String first = rows("map_types").get(0).getString("name");
        ModuleActivity a = open("sl_admin", p.name);
        // A long press on the map opens the new-marker form at that point.
        map(a).performMapLongClick(new LatLng(23.505, 113.705));
        AlertDialog form = dialog("新建标点");
        View box = form.getWindow().getDecorView();
        fill(form, "标点名称", "新井");
        tap(box, "类型：" + first);
        pick("标点类型", "PM-井盖");
        // The folder button is found by its current label, 标点, which is the default marker folder.
        tap(box, "标点");
        pick("选择文件夹", "· 井");
        press(form, BUTTON_POSITIVE);
        toast("标点已保存");
        waitFor("marker painted", () -> marker(map(a), "新井") != null);
        JSONObject m = find("sl_map_markers", "新井");
        assertEquals(well, m.getInt("folder_id"));
        assertEquals(type, m.getInt("type_id"));

        markerMenu(a, "新井", "导航");
        Intent nav = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // 导航 hands the point to the navigation app by package.
        assertEquals("com.autonavi.minimap", nav.getPackage());
        // Coordinates are written with six decimals.
        assertTrue(nav.getDataString(), nav.getDataString().contains("lat=23.505000&lon=113.705000"));
        markerMenu(a, "新井", "编辑名称");
        fill(dialog("编辑标点"), "名称", "新井-改");
        fill(dialog("编辑标点"), "备注", "深 2 米");
        press(dialog("编辑标点"), BUTTON_POSITIVE);
        toast("已更新");
        waitFor("renamed", () -> marker(map(a), "新井-改") != null);
        // Editing the name and note leaves the marker's type unchanged.
        assertEquals("深 2 米", m.getString("notes"));
        assertEquals(type, m.getInt("type_id"));
        markerMenu(a, "新井-改", "移到文件夹");
        // The target folder is the marker root, so folder_id returns to p.marks.
        pick("移到文件夹", "标点");
        toast("已移动");
        assertEquals(p.marks, m.getInt("folder_id"));

        markerMenu(a, "新井-改", "添加照片");
        // Adding a photo starts an image picker for a result.
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("image/*", picker.getType());
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri("photo.png", png())));
        toast("照片已上传");
        JSONObject photo = rows("sl_map_photos").stream().filter(x -> x.optInt("marker_id") == m.optInt("id"))
                .findFirst().get();
        byte[] jpeg = backend.store().media.get(photo.getString("file"));
        // The uploaded PNG is stored as JPEG, checked by the first two bytes, 0xFF 0xD8.
        assertTrue("a JPEG", (jpeg[0] & 0xff) == 0xff && (jpeg[1] & 0xff) == 0xd8);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        markerMenu(a, "新井-改", "录音");
        // A 100 ms recording is rejected as too short, and 1500 ms is accepted.
        record(a, 100);
        toast("录音太短");
        markerMenu(a, "新井-改", "录音");
        record(a, 1500);
        toast("语音已保存");
        // Reads the uploaded voice back over its media URL to check the bytes record() wrote.
        String voiceUrl = backend.store().mediaUrl(m.getString("voice_file"));
        try (InputStream in = new URL(voiceUrl).openStream()) {
            assertArrayEquals("m4a voice".getBytes(StandardCharsets.UTF_8), in.readAllBytes());
        }

        // Waits until the reloaded marker carries a voice_url, which 听语音 plays.
        waitFor("reloaded", () -> marker(map(a), "新井-改") != null
                && !((JSONObject) marker(map(a), "新井-改").getObject()).optString("voice_url").isEmpty());
        // Registers the voice URL with the shadow media player, with a 2000 ms duration and no
        // preparation delay, so playback can start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voiceUrl), new ShadowMediaPlayer.MediaInfo(2000, 0));
        markerMenu(a, "新井-改", "听语音");
        toast("播放中…");
        markerMenu(a, "新井-改", "看照片");
        // The single photo is labelled with the date of its created_at.
        pick("看照片", "照片 1 · " + photo.getString("created_at").substring(0, 10));
        // Builds the viewer from the intent the app started, to check that the picture actually
        // loads.
        ImageViewerActivity v = Robolectric.buildActivity(ImageViewerActivity.class,
                started(ImageViewerActivity.class.getName())).setup().get();
        waitFor("picture shown", () -> ((ImageView) v.findViewById(R.id.imageView)).getDrawable() != null);

        markerMenu(a, "新井-改", "删除标点");
        assertNotNull(withText(dialog("删除标点").getWindow().getDecorView(), "确认删除「新井-改」？"));
        press(dialog("删除标点"), BUTTON_POSITIVE);
        toast("已删除");
        waitFor("gone", () -> marker(map(a), "新井-改") == null);
        // Marker deletion is soft as well.
        assertFalse(m.optString("deleted_at").isEmpty());
    }

    @Test
    public void baseMapSourcesTypeLibraryAndOverlays() throws Exception {
        ModuleActivity a = open("sl_admin", new Project("项目图-图层", 23.1360, 113.3300).name);
        AMap map = map(a);
        tool(a, "图层", "底图源列表");
        // Three base-map sources are listed as name · provider.
        assertEquals(List.of("高德标准 · 高德", "高德卫星 · 高德", "自建瓦片 · 自定义"), items(dialog("底图源")));
        pick("底图源", "高德卫星 · 高德");
        toast("已切换：高德卫星");
        assertEquals(AMap.MAP_TYPE_SATELLITE, map.getMapType());
        // Picking a built-in source is saved in sl_map_prefs as the user's default.
        waitFor("default kept", () -> backend.store().findBy("sl_map_prefs", "user_id", "9").optInt("source_id") == 2);
        tool(a, "图层", "底图源列表");
        pick("底图源", "自建瓦片 · 自定义");
        toast("已叠加自定义底图：自建瓦片");
        // A custom source keeps the normal map type and adds a tile overlay on top.
        assertEquals(AMap.MAP_TYPE_NORMAL, map.getMapType());
        UrlTileProvider tiles = (UrlTileProvider) map.getTileOverlays().get(0).getTileProvider();
        // getTileUrl takes x, y, zoom; the URL puts them in as z=3&x=6&y=2 and appends the current
        // API token.
        assertEquals("https://oa.example/web/tile.php?src=3&z=3&x=6&y=2&access_token=" + ApiClient.token(),
                tiles.getTileUrl(6, 2, 3).toString());

        tool(a, "图层", "标点类型库");
        pick("标点类型库", "＋ 新建类型");
        fill(dialog("新建类型"), "类型名称", "PM-手井");
        fill(dialog("新建类型"), "颜色如 #e74c3c", "#00aa00");
        press(dialog("新建类型"), BUTTON_POSITIVE);
        toast("已保存");
        // Types are listed as name, two spaces, then the colour.
        pick("标点类型库", "PM-手井  #00aa00");
        pick("PM-手井", "删除");
        toast("已删除");
        assertFalse(items(dialog("标点类型库")).contains("PM-手井  #00aa00"));
        // Deleting a type removes its row outright, unlike markers and folders.
        assertNull(backend.store().findBy("map_types", "name", "PM-手井"));
        dialog("标点类型库").dismiss();

        // Customers and splitter boxes within 5 km of the project.
        tool(a, "图层", "叠加客户位置");
        toast("已叠加客户");
        assertNotNull(marker(map, "客 · 张先生"));
        assertNull(marker(map, "客 · 刘女士"));
        tool(a, "图层", "叠加分光箱");
        toast("已叠加分光箱");
        // A splitter box outside the radius is not drawn, while a nearby one is drawn in violet.
        assertNull(marker(map, "箱 · 北京路 20 号分光箱"));
        assertEquals(BitmapDescriptorFactory.HUE_VIOLET, marker(map, "箱 · 天河路 208 号分光箱").getOptions().getIcon().getHue(), 0);
        tool(a, "图层", "关闭客户叠加");
        toast("已关闭叠加");
        // Closing the customer overlay removes only customer markers; the boxes stay until the
        // overlays are cleared.
        waitFor("customers off", () -> marker(map, "客 · 张先生") == null);
        assertNotNull(marker(map, "箱 · 天河路 208 号分光箱"));
        tool(a, "图层", "清除叠加图层");
        assertNull(marker(map, "箱 · 天河路 208 号分光箱"));
    }

    @Test
    public void exportImportShareLinks_trashRestoresIntoTheTopWhenTheFolderIsGone() throws Exception {
        Project p = new Project("项目图-导出", 23.60, 113.80);
        p.marker("北井", p.folder("井&池", p.marks), 23.601, 113.801);
        p.track("北线", p.tracks, 23.601, 113.801, 23.602, 113.802);
        int pool = p.folder("旧池", p.marks);
        // A soft-deleted marker inside a folder that is deleted too, used by the export exclusion
        // and trash checks.
        JSONObject gone = p.marker("旧井", pool, 23.603, 113.803).put("deleted_at", "2024-06-01 09:00:00");
        row("sl_map_folders", pool).put("deleted_at", "2024-06-01 09:01:00");
        ModuleActivity a = open("sl_admin", p.name);
        tool(a, "文件", "导出 KML");
        // The export is shared through the chooser as a file named after the project id.
        String kml = new String(shared("project_map_" + p.id + ".kml", KML), StandardCharsets.UTF_8);
        toast("已导出 project_map_" + p.id + ".kml");
        // Folders nest as in the app, & is escaped as &amp;, and coordinates are written longitude
        // first, then latitude and altitude 0.
        assertTrue(kml, kml.contains("<Document><name>项目图-导出</name>\n<Folder><name>标点</name>\n<Folder><name>井&amp;池"
                + "</name>\n<Placemark><name>北井</name><description></description><Point><coordinates>113.801000,23.601000,0"));
        assertTrue(kml, kml.contains("<LineString><coordinates>113.801000,23.601000,0 113.802000,23.602000,0</coordinates>"));
        // Soft-deleted folders and markers are left out of the export.
        assertFalse(kml.contains("旧"));
        tool(a, "文件", "导出 KMZ");
        try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(shared("project_map_" + p.id + ".kmz",
                "application/vnd.google-earth.kmz")))) {
            // The KMZ is a zip whose first entry, doc.kml, holds exactly the KML export.
            assertEquals("doc.kml", z.getNextEntry().getName());
            assertEquals(kml, new String(z.readAllBytes(), StandardCharsets.UTF_8));
        }
        // The exported file imports back below the project's marker folder.
        importFile(a, "back.kml", kml);
        toast("导入完成（2 条）");
        // Importing the export back adds one marker and one track, doubling the counts to 2 and 2.
        waitFor("imported", () -> hint(a).equals("标点 2 · 轨迹 2" + TOOLS));
        importFile(a, "walk.gpx", "<gpx><wpt lat=\"23.61\" lon=\"113.81\"><name>G点</name></wpt><trk><name>G线</name>"
                + "<trkseg><trkpt lat=\"23.61\" lon=\"113.81\"/><trkpt lat=\"23.62\" lon=\"113.82\"/></trkseg></trk></gpx>");
        toast("导入完成（2 条）");
        // An imported GPX track lands in the project's marker folder, not the track folder.
        assertEquals(p.marks, find("sl_map_tracks", "G线").getInt("folder_id"));
        importFile(a, "names.csv", "名称,备注\n甲,乙\n");
        toast("CSV 缺少经纬度列");
        // An import error is shown in the hint as well as in a toast.
        assertEquals("CSV 缺少经纬度列", hint(a));
        importFile(a, "notes.txt", "hello");
        toast("不支持的文件格式（支持 kml/gpx/csv）");

        tool(a, "文件", "分享链接");
        pick("地图分享", "新建分享链接");
        fill(dialog("新建分享"), "有效天数", "0");
        press(dialog("新建分享"), BUTTON_POSITIVE);
        // Zero days is outside the allowed 1 to 365 range.
        toast("有效天数应为 1-365");
        tool(a, "文件", "分享链接");
        pick("地图分享", "新建分享链接");
        fill(dialog("新建分享"), "访问密码（可空）", "8888");
        press(dialog("新建分享"), BUTTON_POSITIVE);
        AlertDialog made = dialog("分享已创建");
        JSONObject share = backend.store().findBy("sl_map_shares", "project_id", String.valueOf(p.id));
        assertEquals("8888", share.getString("password"));
        // Creating a share copies its URL to the clipboard, ending with the stored token.
        String url = clip();
        assertTrue(url, url.endsWith("token=" + share.getString("token")));
        assertNotNull(withText(made.getWindow().getDecorView(), url + "\n\n链接已复制到剪贴板"));
        press(made, BUTTON_POSITIVE);
        assertEquals(url, started(Intent.ACTION_CHOOSER).<Intent>getParcelableExtra(Intent.EXTRA_INTENT)
                .getStringExtra(Intent.EXTRA_TEXT));
        // Existing shares are listed by expiry date.
        String row = "项目地图分享 · 至 " + share.getString("expires_at");
        tool(a, "文件", "分享链接");
        pick("地图分享", "查看已有分享");
        pick("已有分享", row);
        // Empties the clipboard first, so the next check proves the copy button copied again.
        clipboard().setPrimaryClip(ClipData.newPlainText("t", ""));
        press(dialog("项目地图分享"), BUTTON_POSITIVE);
        toast("已复制");
        assertEquals(url, clip());
        tool(a, "文件", "分享链接");
        pick("地图分享", "查看已有分享");
        pick("已有分享", row);
        press(dialog("项目地图分享"), BUTTON_NEUTRAL);
        toast("已作废");
        // The neutral button revokes the share, after which no valid shares remain.
        assertEquals(1, share.getInt("revoked"));
        tool(a, "文件", "分享链接");
        pick("地图分享", "查看已有分享");
        toast("暂无有效分享");

        tool(a, "文件", "回收站");
        // The trash lists deleted folders before deleted markers.
        assertEquals(List.of("文件夹 · 旧池", "标点 · 旧井"), items(dialog("回收站 · 点选恢复")));
        pick("回收站 · 点选恢复", "标点 · 旧井");
        toast("已恢复");
        waitFor("restored", () -> marker(map(a), "旧井") != null);
        // The marker's folder was still deleted, so restoring puts it at the top level, folder_id
        // 0.
        assertEquals(0, gone.getInt("folder_id"));
        tool(a, "文件", "回收站");
        pick("回收站 · 点选恢复", "文件夹 · 旧池");
        toast("已恢复");
        tool(a, "文件", "回收站");
        toast("回收站为空");
    }

    @Test
    public void aReadOnlyAccountCannotEditAndIsToldSo() throws Exception {
        Project p = new Project("项目图-只读", 23.70, 113.90);
        JSONObject m = p.marker("只读井", p.marks, 23.701, 113.901);
        // sl_sales opens the map without edit rights.
        ModuleActivity a = open("sl_sales", p.name);
        map(a).performMapLongClick(new LatLng(23.705, 113.905));
        toast("无编辑权限");
        // Picking a folder keeps the rights of the last load.
        folder(a, "标点");
        map(a).performMapLongClick(new LatLng(23.705, 113.905));
        toast("无编辑权限");
        // A refused long press leaves no form showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        markerMenu(a, "只读井", "编辑名称");
        fill(dialog("编辑标点"), "名称", "改名");
        press(dialog("编辑标点"), BUTTON_POSITIVE);
        toast("无编辑权限");
        markerMenu(a, "只读井", "删除标点");
        press(dialog("删除标点"), BUTTON_POSITIVE);
        toast("无编辑权限");
        // Edit and delete dialogs still open, but the store row is untouched.
        assertEquals("只读井", m.getString("name"));
        assertTrue(m.optString("deleted_at").isEmpty());
        tool(a, "测量", "画轨迹（点地图加点）");
        map(a).performMapClick(new LatLng(23.71, 113.91));
        map(a).performMapClick(new LatLng(23.72, 113.92));
        click(a, R.id.btnMyLoc);
        press(dialog("保存轨迹"), BUTTON_POSITIVE);
        toast("无编辑权限");
        // The refused save keeps draw mode, so the button still reads 完成轨迹.
        assertEquals("完成轨迹", text(a, R.id.btnMyLoc));
        importFile(a, "a.csv", "名称,纬度,经度\n甲,23.7,113.9\n");
        toast("无编辑权限");
        // A refused import also puts the rights message in the hint.
        assertEquals("无编辑权限", hint(a));
        // Looking is allowed: the export works.
        tool(a, "文件", "导出 KML");
        assertTrue(new String(shared("project_map_" + p.id + ".kml", KML), StandardCharsets.UTF_8).contains("只读井"));

        // An import answered after the user left the map: its reply finds the page gone.
        importFile(a, "b.csv", "名称,纬度,经度\n乙,23.7,113.9\n");
        // Leaves before the import reply arrives; settle() then delivers it, and the test passes
        // only if the late reply finds the page gone without failing.
        leave(a);
        settle();
    }

    // ---- helpers

    /** A project of its own in sl_projects with its default marker and track folders. */
    private static final class Project {
        /**
         * Project name, used by open() to search for the row.
         */
        final String name;
        final int id;
        /**
         * Id of the default marker folder, the parent for new marker subfolders.
         */
        final int marks;
        /**
         * Id of the default track folder.
         */
        final int tracks;

        Project(String name, double lat, double lng) throws Exception {
            this.name = name;
            id = insert("sl_projects", new JSONObject().put("name", name).put("customer_id", 1).put("address", "")
                    .put("status", "active").put("loc_lat", lat).put("loc_lng", lng));
            // Both default folders are tagged by kind; folders made through folder() have no kind
            // and hang under a parent instead.
            marks = insert("sl_map_folders", new JSONObject().put("project_id", id).put("name", "标点").put("kind", "markers"));
            tracks = insert("sl_map_folders", new JSONObject().put("project_id", id).put("name", "轨迹").put("kind", "tracks"));
        }

        int folder(String folder, int parent) throws Exception {
            // Returns the new folder's id, which callers pass as the parent or folder of other
            // rows.
            return insert("sl_map_folders", new JSONObject().put("project_id", id).put("name", folder).put("parent_id", parent));
        }

        /** The marker's row in the store. */
        JSONObject marker(String marker, int folder, double lat, double lng) throws Exception {
            // Reads the row back from the store so tests can check the app's later changes on the
            // same object.
            return row("sl_map_markers", insert("sl_map_markers", new JSONObject().put("project_id", id).put("name", marker)
                    .put("lat", lat).put("lng", lng).put("folder_id", folder)));
        }

        void track(String track, int folder, double lat1, double lng1, double lat2, double lng2) throws Exception {
            // Tracks always get two points, stored as a JSON array of lat/lng objects.
            insert("sl_map_tracks", new JSONObject().put("project_id", id).put("name", track).put("folder_id", folder)
                    .put("points", new JSONArray().put(new JSONObject().put("lat", lat1).put("lng", lng1))
                            .put(new JSONObject().put("lat", lat2).put("lng", lng2))));
        }
    }

    /** Logs in, opens 项目 from the menu, finds the project by search and taps its row; waits for the first paint. */
    private static ModuleActivity open(String user, String project) throws Exception {
        // Drops intents left from earlier steps, so started() and the activity checks see only
        // this session's.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ApiClient.clear();
        newProcess();
        Nav.openMenu(loginAs(user), "sl_projects", "项目");
        ModuleActivity list = follow(ModuleActivity.class);
        type(list, R.id.searchInput, project);
        // Waits until the search has narrowed the list to exactly this one project.
        waitFor("row " + project, () -> withText(CustomersTest.rows(list), project) != null && text(list, R.id.listHint).equals("共 1 条"));
        tap(CustomersTest.rows(list), project);
        ModuleActivity a = follow(ModuleActivity.class);
        // A loaded map shows either the counts or the empty form of the hint.
        waitFor("map loaded", () -> hint(a).startsWith("标点 ") || hint(a).startsWith("暂无标点"));
        return a;
    }

    private static void markerMenu(Activity a, String title, String item) {
        // The marker click must be handled, so that its menu dialog opens.
        assertTrue(map(a).performMarkerClick(marker(map(a), title)));
        pick(title, item);
    }

    /** Taps the folder chip and an entry of its menu. */
    private static void folder(Activity a, String item) {
        click(a, R.id.mapSearch);
        pick("文件夹", item);
    }

    /** Taps the hint row (the tools menu), one of its groups and an entry of the group. */
    private static void tool(Activity a, String group, String item) {
        click(a, R.id.mapHint);
        pick("地图工具", group);
        pick(group, item);
    }

    /** The 录音中 dialog is up: the microphone's recording lands in the recorder's file, then 完成 after ms. */
    private static void record(ModuleActivity a, long ms) throws Exception {
        AlertDialog d = dialog("录音中");
        // Reads the map fragment's private voiceFile and writes known bytes into it, so the upload
        // has content to check.
        Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.moduleContainer);
        Field field = f.getClass().getDeclaredField("voiceFile");
        field.setAccessible(true);
        Files.write(((File) field.get(f)).toPath(), "m4a voice".getBytes(StandardCharsets.UTF_8));
        // Advances the main looper by ms, which sets how long the recording lasted before 完成 is
        // pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        press(d, BUTTON_POSITIVE);
    }

    /** 文件 → 导入, and the file picker hands over a file with that display name. */
    private static void importFile(Activity a, String name, String content) throws Exception {
        tool(a, "文件", "导入文件（kml/gpx/csv）");
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        // The import picker accepts any type; the app checks the format itself by the file's
        // display name.
        assertEquals("*/*", picker.getType());
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri(name, content.getBytes(StandardCharsets.UTF_8))));
        // Runs the main-looper work queued by the result, so the import has started when this
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next started activity with that action (or class); others started before it are passed over. */
    private static Intent started(String action) {
        // One-element array so the lambda can hand the match back.
        Intent[] hit = new Intent[1];
        waitFor(action, () -> {
            // Drains the started-activity queue, dropping non-matching intents, until an action or
            // component class name matches.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (action.equals(i.getAction()) || (i.getComponent() != null && action.equals(i.getComponent().getClassName()))) {
                    hit[0] = i;
                    return true;
                }
            }
            return false;
        });
        return hit[0];
    }

    /** Follows the share chooser to the file it offers and reads it. */
    private static byte[] shared(String name, String mime) throws Exception {
        // The chooser wraps the real send intent in EXTRA_INTENT.
        Intent send = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(mime, send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file name is taken from the URI path, and the bytes are read through the content
        // resolver.
        assertTrue(uri.getPath().endsWith("/" + name));
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    private static ClipboardManager clipboard() {
        return RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
    }

    private static String clip() {
        // The text of the clip's first item; fails if the clipboard holds no clip.
        return clipboard().getPrimaryClip().getItemAt(0).getText().toString();
    }

    private static byte[] png() {
        // A small 64×48 solid-colour bitmap compressed to PNG, used as the picked photo.
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static int insert(String table, JSONObject row) throws Exception {
        // Holds the store's monitor, as every helper here does, while reading or writing it.
        synchronized (backend.store()) {
            return backend.store().insert(table, row).getInt("id");
        }
    }

    private static List<JSONObject> rows(String table) {
        synchronized (backend.store()) {
            // Copies the table under the lock, so callers can iterate after releasing it.
            return new ArrayList<>(backend.store().table(table));
        }
    }

    private static JSONObject row(String table, int id) {
        synchronized (backend.store()) {
            return backend.store().find(table, id);
        }
    }

    private static JSONObject find(String table, String name) {
        synchronized (backend.store()) {
            JSONObject hit = backend.store().findBy(table, "name", name);
            // Fails the test if no row has that name.
            assertNotNull(name + " in " + table, hit);
            return hit;
        }
    }
}
