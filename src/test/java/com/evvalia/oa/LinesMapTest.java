/*
 * Drives the line map screen against the stub backend store: the folder filter and hint counts,
 * marker and line creation, menus, attachments, favourites, measuring tools, CSV/GPX export, file
 * import and role rights. Each test gets a fresh process and login through open(), seeds or reads
 * rows through store helpers that take the store's monitor and hand back copies of the table
 * lists, and checks both the painted map and the stored rows. Taps on the map go through the AMap
 * object's perform methods. Dialogs are handled with the base class's pick/press/fill helpers. The
 * file picker and share chooser are answered through the activity shadow and the started-activity
 * queue.
 */
package com.evvalia.oa;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Polyline;
import com.evvalia.oa.ui.Nav;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The line map (线路地图): markers, lines, folders, tools, files and rights. */
public class LinesMapTest extends MapTestBase {
    /**
     * The tail of the map hint once data has loaded; it follows "标点 n · 折线 m".
     */
    private static final String LOADED = " · 点上方选夹 · 点本行导入/导出 · 长按新建";

    @Test
    public void paintsTheStoreAndFiltersByFolder_layerChip() throws Exception {
        ModuleActivity a = open("admin");
        // Counts come from the store rather than fixed numbers, so leftovers from other tests do
        // not break the first check.
        int markers = rows("line_markers").size();
        int tracks = rows("line_tracks").size();
        assertEquals("标点 " + markers + " · 折线 " + tracks + LOADED, hint(a));
        AMap map = map(a);
        assertEquals(markers, map.getMarkers().size());
        // Each painted marker carries its store row as its object, so notes can be read from the
        // map.
        assertEquals("48 芯光交箱", ((JSONObject) marker(map, "体育西路 1 号光交").getObject()).getString("notes"));
        assertEquals(tracks, map.getPolylines().size());

        // The folder chip lists the tree with depth dots; a folder shows itself and the folders below it.
        click(a, R.id.mapSearch);
        List<String> menu = items(dialog("文件夹"));
        // Folder names are indented by one dot per level below the top; the last entry always
        // creates a folder.
        assertEquals(List.of("全部文件夹", "天河主干", "· 体育西路"), menu.subList(0, 3));
        assertEquals("＋ 新建文件夹", menu.get(menu.size() - 1));
        pick("文件夹", "· 体育西路");
        // A leaf folder shows only its own rows: 1 marker, 0 lines.
        waitFor("folder view", () -> hint(a).equals("标点 1 · 折线 0" + LOADED));
        click(a, R.id.mapSearch);
        pick("文件夹", "天河主干");
        // A parent shows its own rows and its subfolders': 2 markers and 1 line.
        waitFor("subtree", () -> hint(a).equals("标点 2 · 折线 1" + LOADED));
        assertEquals(2, map.getMarkers().size());
        click(a, R.id.mapSearch);
        pick("文件夹", "全部文件夹");
        waitFor("all", () -> hint(a).equals("标点 " + markers + " · 折线 " + tracks + LOADED));

        // The layer chip switches normal → satellite → night → normal.
        assertEquals(AMap.MAP_TYPE_NORMAL, map.getMapType());
        // Each tap moves the layer one step, so three taps bring it back to normal.
        for (int type : new int[]{AMap.MAP_TYPE_SATELLITE, AMap.MAP_TYPE_NIGHT, AMap.MAP_TYPE_NORMAL}) {
            click(a, R.id.btnLayer);
            assertEquals(type, map.getMapType());
        }
        assertEquals("图层：标准", text(a, R.id.btnLayer));
    }

    @Test
    public void foldersAreCreatedAndDeletedWithWhatTheyHold_markersByLongPress() throws Exception {
        ModuleActivity a = open("admin");
        click(a, R.id.mapSearch);
        pick("文件夹", "＋ 新建文件夹");
        press(dialog("新建文件夹"), DialogInterface.BUTTON_POSITIVE);
        // An empty folder name is refused with a toast and creates nothing.
        toast("请填写名称");
        // The new folder becomes the chosen one, so the hint below counts only its empty contents.
        int parent = newFolder(a, "杆路夹");
        waitFor("empty folder", () -> hint(a).equals("标点 0 · 折线 0" + LOADED));

        // A long press makes a marker in the chosen folder; the server wants a name.
        map(a).performMapLongClick(new LatLng(23.15, 113.35));
        AlertDialog d = dialog("新建标点");
        // The marker dialog names the chosen folder as the place the marker goes.
        assertNotNull(withText(d.getWindow().getDecorView(), "杆路夹"));
        fill(d, "名称", "");
        press(d, DialogInterface.BUTTON_POSITIVE);
        toast("请填写名称");
        map(a).performMapLongClick(new LatLng(23.15, 113.35));
        d = dialog("新建标点");
        fill(d, "名称", "电杆 07");
        fill(d, "备注", "水泥杆");
        press(d, DialogInterface.BUTTON_POSITIVE);
        toast("已创建标点");
        waitFor("marker", () -> hint(a).equals("标点 1 · 折线 0" + LOADED));
        JSONObject pole = find("line_markers", "电杆 07");
        // A long press files the marker in the folder chosen at that moment.
        assertEquals(parent, pole.getInt("folder_id"));
        assertEquals(23.15, pole.getDouble("lat"), 1e-9);
        assertEquals("水泥杆", pole.getString("notes"));

        // A folder made while one is chosen goes inside it; deleting the outer one takes everything below.
        int child = newFolder(a, "杆路子夹");
        assertEquals(parent, row("line_folders", child).getInt("parent_id"));
        // Creating the child made it the chosen folder, so the parent is chosen again before it is
        // deleted.
        click(a, R.id.mapSearch);
        pick("文件夹", "杆路夹");
        click(a, R.id.mapSearch);
        pick("文件夹", "🗑 删除当前文件夹");
        press(dialog("将删除「杆路夹」及其子文件夹、标点与折线，确认？"), DialogInterface.BUTTON_POSITIVE);
        toast("已删除");
        // After the delete the filter goes back to all folders: the folder chip's text is empty.
        waitFor("all folders", () -> hint(a).startsWith("标点 ") && "".equals(text(a, R.id.mapSearch)));
        assertNull(row("line_folders", parent));
        assertNull(row("line_folders", child));
        // The folder's marker goes with it.
        assertNull(row("line_markers", pole.getInt("id")));

        // A marker saved just before leaving the map: its reply finds the page gone.
        map(a).performMapLongClick(new LatLng(23.16, 113.36));
        fill(dialog("新建标点"), "名称", "电杆 08");
        // The button is clicked directly instead of through press(), and the page is left before
        // the save reply arrives.
        dialog("新建标点").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        leave(a);
        settle();
    }

    @Test
    public void markerMenu_editAttachmentsFavouriteDelete() throws Exception {
        // folder_id 0 puts the marker at the top level, outside any folder.
        int id = insert("line_markers", new JSONObject().put("name", "人井 M1").put("notes", "").put("lat", 23.141)
                .put("lng", 113.331).put("folder_id", 0));
        ModuleActivity a = open("admin");
        // An admin gets four entries; the list is read before 编辑资料 is picked.
        assertEquals(List.of("编辑资料", "附件", "加入收藏", "删除标点"), markerMenu(a, "人井 M1", "编辑资料"));
        AlertDialog edit = dialog("编辑标点");
        fill(edit, "名称", "人井 M1-改");
        fill(edit, "备注", "井深 1.2 米");
        press(edit, DialogInterface.BUTTON_POSITIVE);
        toast("已更新");
        waitFor("renamed", () -> marker(map(a), "人井 M1-改") != null);
        assertEquals("井深 1.2 米", row("line_markers", id).getString("notes"));

        // Attachments: upload one, open it from the backend's media route, delete it.
        byte[] photo = "JPEG-bytes of the manhole".getBytes(StandardCharsets.UTF_8);
        markerMenu(a, "人井 M1-改", "附件");
        pick("附件（0）", "＋ 上传附件");
        pickFile(a, uri("manhole.jpg", photo));
        toast("附件已上传");
        // The dialog title carries the attachment count, 0 before the upload and 1 after.
        pick("附件（1）", "manhole.jpg");
        AlertDialog item = dialog("manhole.jpg");
        // The item dialog's message is the download URL, and its positive button opens that same
        // URL in a view intent.
        String url = ((TextView) item.findViewById(android.R.id.message)).getText().toString();
        press(item, DialogInterface.BUTTON_POSITIVE);
        Intent view = started(Intent.ACTION_VIEW);
        assertEquals(url, view.getDataString());
        // The URL points at the stub backend's media route, so it can be fetched here.
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(photo, in.readAllBytes());
        }
        markerMenu(a, "人井 M1-改", "附件");
        pick("附件（1）", "manhole.jpg");
        // In the attachment dialog, the neutral button deletes.
        press(dialog("manhole.jpg"), DialogInterface.BUTTON_NEUTRAL);
        toast("已删除");
        dialog("附件（0）").dismiss();
        // Attachments are tied to the marker by entity_id.
        assertTrue(rows("line_attachments").stream().noneMatch(f -> f.optInt("entity_id") == id));

        // A favourite is kept on the device and moves the camera to the marker.
        markerMenu(a, "人井 M1-改", "加入收藏");
        // Favourites live on the device; the store is not checked because nothing is written
        // there.
        toast("已加入收藏");
        // With a null item the menu is only read; it now offers 取消收藏 in place of 加入收藏.
        assertEquals(List.of("编辑资料", "附件", "取消收藏", "删除标点"), markerMenu(a, "人井 M1-改", null));
        dialog("人井 M1-改").dismiss();
        tool(a, "收藏");
        pick("我的收藏（1）", "标点 · 人井 M1-改");
        toast("已定位到收藏标点");
        assertEquals(23.141, map(a).getCameraPosition().target.latitude, 1e-9);
        // A favourite marker centres the camera on it at zoom 17; a favourite line uses zoom 15
        // below.
        assertEquals(17f, map(a).getCameraPosition().zoom, 0);

        markerMenu(a, "人井 M1-改", "删除标点");
        press(dialog("确认删除该标点？"), DialogInterface.BUTTON_POSITIVE);
        toast("已删除");
        waitFor("gone", () -> marker(map(a), "人井 M1-改") == null);
        assertNull(row("line_markers", id));
    }

    @Test
    public void drawLine_lineMenu_favourites() throws Exception {
        ModuleActivity a = open("admin");
        AMap map = map(a);
        // One point is not a line.
        click(a, R.id.btnMyLoc);
        map.performMapClick(new LatLng(23.2, 113.4));
        click(a, R.id.btnMyLoc);
        // Finishing with one point is refused and the chip returns to 画折线.
        toast("至少需要 2 个点");
        assertEquals("画折线", text(a, R.id.btnMyLoc));

        click(a, R.id.btnMyLoc);
        map.performMapClick(new LatLng(23.20, 113.40));
        map.performMapClick(new LatLng(23.21, 113.41));
        // While drawing, a long press adds a point just as a tap does, so this is the third point.
        map.performMapLongClick(new LatLng(23.22, 113.40));
        assertEquals("已选 3 点 · 点「完成折线」提交", hint(a));
        // Each drawn point gets a temporary marker named 点 and its number.
        assertNotNull(marker(map, "点3"));
        click(a, R.id.btnMyLoc);
        AlertDialog save = dialog("保存折线");
        fill(save, "折线名称", "新光缆 D1");
        press(save, DialogInterface.BUTTON_POSITIVE);
        toast("已创建折线");
        // After saving, the hint returns to the counts and the line is repainted from the store.
        waitFor("painted", () -> line(map(a)) != null && hint(a).startsWith("标点 "));
        JSONObject saved = find("line_tracks", "新光缆 D1");
        assertEquals(3, saved.getJSONArray("points").length());
        assertEquals(23.22, saved.getJSONArray("points").getJSONObject(2).getDouble("lat"), 1e-9);
        // The temporary point markers are removed once the line is saved.
        assertNull(marker(map(a), "点3"));

        // The line menu: favourite, find it again from the tools, delete.
        map(a).performPolylineClick(line(map(a)));
        pick("新光缆 D1", "加入收藏");
        toast("已加入收藏");
        tool(a, "收藏");
        pick("我的收藏（1）", "折线 · 新光缆 D1");
        toast("已定位到收藏折线");
        // A favourite line centres on its first point, 23.20.
        assertEquals(23.20, map(a).getCameraPosition().target.latitude, 1e-9);
        assertEquals(15f, map(a).getCameraPosition().zoom, 0);
        map(a).performPolylineClick(line(map(a)));
        pick("新光缆 D1", "删除折线");
        press(dialog("确认删除「新光缆 D1」？"), DialogInterface.BUTTON_POSITIVE);
        toast("折线已删");
        waitFor("line gone", () -> line(map(a)) == null && hint(a).startsWith("标点 "));
        assertNull(row("line_tracks", saved.getInt("id")));
        tool(a, "收藏");
        pick("我的收藏（1）", "折线 · 新光缆 D1");
        // The favourite outlives the deleted line; picking it only reports that the line is not
        // loaded.
        toast("当前未加载该折线");
        tool(a, "收藏");
        // The neutral button of the favourites dialog clears them all, after which the tool
        // reports there are none.
        press(dialog("我的收藏（1）"), DialogInterface.BUTTON_NEUTRAL);
        toast("已清空");
        tool(a, "收藏");
        toast("暂无收藏");
    }

    @Test
    public void measureDistanceAndArea() throws Exception {
        ModuleActivity a = open("admin");
        AMap map = map(a);
        // The polylines already painted form the baseline, so only the measuring line is counted.
        int lines = map.getPolylines().size();
        click(a, R.id.btnMeasureDist);
        // While measuring, the draw chip reads 结束测距 and ends the measurement.
        assertEquals("结束测距", text(a, R.id.btnMyLoc));
        map.performMapClick(new LatLng(23.10, 113.30));
        map.performMapClick(new LatLng(23.10, 113.304));
        // 0.004° of longitude at 23.1°N is about 409.1 m between the two points.
        assertEquals("测距 · 2 点 · 合计 409.1 米", hint(a));
        // A long press adds a third point 0.01° north, about 1.11 km more, and the measuring line
        // is painted as one extra polyline.
        map.performMapLongClick(new LatLng(23.11, 113.304));
        assertEquals(lines + 1, map.getPolylines().size());
        // Ending from the draw chip gives the result and clears the drawing.
        click(a, R.id.btnMyLoc);
        // 409.1 m plus about 1.11 km makes 1.52 km in total.
        toast("测距结果：合计 1.52 公里");
        assertEquals("测距", text(a, R.id.btnMeasureDist));
        assertEquals(lines, map.getPolylines().size());

        // The tools menu starts the area; the shoelace area of a 0.01° square at 23.1°N.
        tool(a, "测量");
        pick("测量", "测面（≥3 点）");
        map.performMapClick(new LatLng(23.10, 113.30));
        map.performMapClick(new LatLng(23.11, 113.30));
        map.performMapClick(new LatLng(23.11, 113.31));
        // Three corners of the 0.01° square make half of it, 568627 m²; the fourth corner closes
        // the square.
        assertEquals("测面 · 3 点 · 约 568627 平方米", hint(a));
        map.performMapClick(new LatLng(23.10, 113.31));
        assertEquals(1, map.getPolygons().size());
        click(a, R.id.btnMeasureArea);
        // The full square is about 2 × 568627 = 1137254 m², shown as 1.137 km².
        toast("测面结果：约 1.137 平方公里");
        assertEquals(0, map.getPolygons().size());
        assertEquals("点上方选夹 · 点本行打开工具 · 长按新建", hint(a));
        click(a, R.id.btnMeasureArea);
        // Starting and ending again with no points cancels instead of giving a result.
        click(a, R.id.btnMeasureArea);
        toast("测面已取消");
    }

    @Test
    public void exportCsvAndGpxFromTheStore_andImportTheCsvBack() throws Exception {
        int folder = insert("line_folders", new JSONObject().put("name", "导出夹").put("parent_id", 0));
        // A name with a comma and notes with quotes test the CSV quoting in the export.
        insert("line_markers", new JSONObject().put("name", "井,1").put("notes", "说\"明\"").put("lat", 23.3)
                .put("lng", 113.5).put("folder_id", folder));
        insert("line_tracks", new JSONObject().put("name", "导出线").put("folder_id", folder).put("points",
                new org.json.JSONArray("[{\"lat\":23.3,\"lng\":113.5},{\"lat\":23.31,\"lng\":113.51}]")));
        ModuleActivity a = open("admin");
        click(a, R.id.mapSearch);
        pick("文件夹", "导出夹");
        waitFor("folder", () -> hint(a).equals("标点 1 · 折线 1" + LOADED));
        tool(a, "文件");
        pick("文件", "导出 CSV");
        String csv = shared("lines_map.csv", "text/csv");
        toast("已导出 lines_map.csv");
        // The export reloads the filtered folder; that reply is in before another folder is chosen.
        settle();
        // Fields with a comma or quote are quoted and inner quotes doubled; coordinates have six
        // decimals; a line's points are "lat lng" pairs joined by ";".
        assertEquals("类型,名称,备注,纬度,经度,文件夹,折线点\n"
                + "标点,\"井,1\",\"说\"\"明\"\"\",23.300000,113.500000,导出夹,\n"
                + "折线,导出线,,,,导出夹,23.300000 113.500000;23.310000 113.510000\n", csv);

        click(a, R.id.mapSearch);
        pick("文件夹", "全部文件夹");
        // Waits until the marker count in the hint matches the whole store.
        waitFor("all", () -> hint(a).startsWith("标点 " + rows("line_markers").size() + " "));
        tool(a, "文件");
        pick("文件", "导出 GPX");
        String gpx = shared("lines_map.gpx", "application/gpx+xml");
        // In the GPX the quote in the notes is written as &quot;.
        assertTrue(gpx.contains("<wpt lat=\"23.300000\" lon=\"113.500000\"><name>井,1</name><desc>说&quot;明&quot;</desc></wpt>"));
        // split with limit -1 keeps trailing pieces, so the count of <trk> tags is pieces minus
        // one; two tracks give three pieces.
        assertEquals(rows("line_tracks").size(), gpx.split("<trk>", -1).length - 1);

        // The exported CSV imports back into the same folder.
        importFile(a, "追加到现有数据", "back.csv", csv);
        toast("导入完成（2 条）");
        long wells = rows("line_markers").stream().filter(m -> m.optString("name").equals("井,1")
                && m.optInt("folder_id") == folder && m.optString("notes").equals("说\"明\"")).count();
        // The original marker plus the imported one; the import placed it in the existing folder
        // of that name instead of making a new one.
        assertEquals(2, wells);
        assertEquals(2, rows("line_tracks").stream().filter(t -> t.optInt("folder_id") == folder).count());
    }

    @Test
    public void importKmlAppends_gpxReplaces_badFilesAreRefused() throws Exception {
        Map<String, List<JSONObject>> before = new HashMap<>();
        // rows() returns copies, so these snapshots survive the replace-import clearing the
        // tables.
        for (String t : List.of("line_folders", "line_markers", "line_tracks", "line_attachments")) before.put(t, rows(t));
        try {
            ModuleActivity a = open("admin");
            // KML coordinates are "lng,lat[,alt]"; the Folder's name becomes a line-map folder for
            // its placemarks.
            importFile(a, "追加到现有数据", "survey.kml", "<?xml version=\"1.0\"?><kml><Document><Folder><name>勘察K</name>"
                    + "<Placemark><name>K点</name><description>kml 备注</description><Point><coordinates>113.40,23.20,0"
                    + "</coordinates></Point></Placemark><Placemark><name>K线</name><LineString><coordinates>"
                    + "113.40,23.20 113.41,23.21 113.42,23.20</coordinates></LineString></Placemark></Folder></Document></kml>");
            toast("导入完成（2 条）");
            JSONObject k = find("line_markers", "K点");
            assertEquals("勘察K", row("line_folders", k.getInt("folder_id")).getString("name"));
                assertEquals("kml 备注", k.getString("notes"));
            assertEquals(3, find("line_tracks", "K线").getJSONArray("points").length());
            waitFor("reloaded", () -> marker(map(a), "K点") != null);

            importFile(a, "追加到现有数据", "names.csv", "名称,备注\n甲,乙\n");
            // A CSV without coordinate columns is refused, and the reason shows in the hint as
            // well as in a toast.
            toast("CSV 缺少经纬度列");
            assertEquals("CSV 缺少经纬度列", hint(a));

            // Replace clears the whole map first, after a second question.
            tool(a, "文件");
            pick("文件", "导入文件（csv/kml/gpx/ovobj）");
            pick("导入方式", "清空后导入");
            AlertDialog sure = dialog("将删除线路地图全部标点、线路和文件夹，再导入所选文件。确定？");
            // Replacing asks a second question before the file picker opens.
            assertEquals("确定清空并选文件", sure.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
            press(sure, DialogInterface.BUTTON_POSITIVE);
            pickFile(a, uri("walk.gpx", ("<gpx><wpt lat=\"23.5\" lon=\"113.6\"><name>G点</name><desc>gpx 备注</desc></wpt>"
                    + "<trk><name>G线</name><trkseg><trkpt lat=\"23.5\" lon=\"113.6\"/><trkpt lat=\"23.51\" lon=\"113.61\"/>"
                    + "</trkseg></trk></gpx>").getBytes(StandardCharsets.UTF_8)));
            toast("导入完成（2 条）");
            waitFor("replaced", () -> hint(a).equals("标点 1 · 折线 1" + LOADED));
            assertEquals("G点", rows("line_markers").get(0).getString("name"));
            assertEquals("G线", rows("line_tracks").get(0).getString("name"));
            // The GPX holds no folders, so after the clear the folder table stays empty.
            assertTrue(rows("line_folders").isEmpty());
        } finally {
            synchronized (backend.store()) {
                // Restores the four tables so tests that run later see the seed data again.
                backend.store().tables.putAll(before);
            }
        }
    }

    @Test
    public void rightsFollowTheRole() throws Exception {
        // Placed in folder 1; its count shows up in the lead's folder hint below.
        int id = insert("line_markers", new JSONObject().put("name", "人井 R").put("notes", "").put("lat", 23.142)
                .put("lng", 113.332).put("folder_id", 1));
        // A technical lead edits but neither deletes nor imports; the server refuses a marker delete too.
        ModuleActivity lead = open("techlead");
        click(lead, R.id.mapSearch);
        pick("文件夹", "天河主干");
        // 3 markers here against 2 in the first test: the marker inserted into folder 1 counts as
        // well.
        waitFor("folder", () -> hint(lead).equals("标点 3 · 折线 1" + LOADED));
        click(lead, R.id.mapSearch);
        pick("文件夹", "🗑 删除当前文件夹");
        // Folder delete and import are refused in the app with a toast, before any request.
        toast("无删除权限");
        tool(lead, "文件");
        pick("文件", "导入文件（csv/kml/gpx/ovobj）");
        toast("无导入权限");
        markerMenu(lead, "人井 R", "删除标点");
        // The marker delete reaches the server, which refuses it; the row is still stored.
        press(dialog("删除标点"), DialogInterface.BUTTON_POSITIVE);
        toast("无删除权限");
        assertNotNull(row("line_markers", id));
        assertNotNull(row("line_folders", 1));
        synchronized (backend.store()) {
            // The lead could not delete it, so it is removed straight from the store.
            backend.store().table("line_markers").remove(backend.store().find("line_markers", id));
        }

        // A technician only looks: a long press is refused here, a drawn line by the server, and the draft stays.
        ModuleActivity tech = open("tech");
        map(tech).performMapLongClick(new LatLng(23.15, 113.35));
        toast("无编辑权限");
        click(tech, R.id.btnMyLoc);
        map(tech).performMapClick(new LatLng(23.16, 113.36));
        map(tech).performMapClick(new LatLng(23.17, 113.37));
        click(tech, R.id.btnMyLoc);
        press(dialog("保存折线"), DialogInterface.BUTTON_POSITIVE);
        toast("无编辑权限");
        // The refused save leaves the draft open: the chip still reads 完成折线 and the point markers
        // stay.
        assertEquals("完成折线", text(tech, R.id.btnMyLoc));
        assertNotNull(marker(map(tech), "点2"));
        // No stored line starts at the technician's first point.
        assertTrue(rows("line_tracks").stream().noneMatch(t -> t.optJSONArray("points").optJSONObject(0)
                .optDouble("lat") == 23.16));
    }

    // ---- helpers

    /** Logs in and opens the line map from the menu, as the workbench does; waits for the first paint. */
    private static ModuleActivity open(String user) throws Exception {
        // Queued activities, the API client and the process are all reset, so each test starts
        // logged out with nothing from an earlier one.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        com.evvalia.oa.net.ApiClient.clear();
        newProcess();
        MainActivity main = loginAs(user);
        Nav.openMenu(main, "lines_map", "线路地图");
        ModuleActivity a = follow(ModuleActivity.class);
        assertEquals("线路地图", text(a, R.id.topBar));
        // The hint starts with 标点 only after the first paint of the store's data.
        waitFor("map loaded", () -> hint(a).startsWith("标点 "));
        return a;
    }

    /** The drawn line (23.20 → 23.21 → 23.22) as painted from the store: blue, 12 px. */
    private static Polyline line(AMap map) {
        // Matched by its 12 px width, three points and the exact first and last latitudes, which
        // tells it apart from the seeded lines.
        return map.getPolylines().stream().filter(p -> p.getWidth() == 12f && p.getPoints().size() == 3
                && p.getPoints().get(0).latitude == 23.20 && p.getPoints().get(2).latitude == 23.22).findFirst().orElse(null);
    }

    /** Taps the marker and, unless item is null, an entry of its menu; returns the menu's entries. */
    private static List<String> markerMenu(Activity a, String title, String item) {
        // performMarkerClick returns true once the map's listener handled the click.
        assertTrue(map(a).performMarkerClick(marker(map(a), title)));
        List<String> items = items(dialog(title));
        if (item != null) pick(title, item);
        return items;
    }

    /** Taps the hint row (the tools menu) and one of its groups. */
    private static void tool(Activity a, String group) {
        // Tapping the hint row opens the 地图工具 menu, from which a group is picked.
        click(a, R.id.mapHint);
        pick("地图工具", group);
    }

    private static void importFile(Activity a, String mode, String name, String content) throws Exception {
        tool(a, "文件");
        pick("文件", "导入文件（csv/kml/gpx/ovobj）");
        pick("导入方式", mode);
        // Each import goes through the same path: the tools menu, the file group, an import mode,
        // then the picker's answer.
        pickFile(a, uri(name, content.getBytes(StandardCharsets.UTF_8)));
    }

    /** The file picker (another program) returns the chosen file. */
    private static void pickFile(Activity a, Uri uri) {
        // Takes the activity's pending picker request, which must be a GET_CONTENT for any type.
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("*/*", picker.getType());
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next started activity with that action; others started before it are passed over. */
    private static Intent started(String action) {
        // A one-element array lets the lambda hand back the matching intent.
        Intent[] hit = new Intent[1];
        waitFor(action, () -> {
            // The started-activity queue is drained, so intents with other actions before the
            // match are dropped.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (action.equals(i.getAction())) {
                    hit[0] = i;
                    return true;
                }
            }
            return false;
        });
        return hit[0];
    }

    /** Follows the share chooser to the file it offers and reads it. */
    private static String shared(String name, String mime) throws Exception {
        // The export is offered through a chooser that wraps the SEND intent as its extra.
        Intent send = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(mime, send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared file's Uri path ends with the file name, and the file is read through the
        // content resolver.
        assertTrue(uri.getPath().endsWith("/" + name));
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static int newFolder(Activity a, String name) throws Exception {
        click(a, R.id.mapSearch);
        pick("文件夹", "＋ 新建文件夹");
        AlertDialog d = dialog("新建文件夹");
        fill(d, "文件夹名称", name);
        press(d, DialogInterface.BUTTON_POSITIVE);
        toast("已创建");
        // The new folder becomes the chosen one, so the folder chip's text ends with its name.
        waitFor("folder view", () -> text(a, R.id.mapSearch).endsWith(name));
        return find("line_folders", name).getInt("id");
    }

    private static int insert(String table, JSONObject row) throws Exception {
        synchronized (backend.store()) {
            // The id is the one the store assigns to the inserted row.
            return backend.store().insert(table, row).getInt("id");
        }
    }

    private static List<JSONObject> rows(String table) {
        synchronized (backend.store()) {
            // Copied under the lock, so callers can iterate while the app writes to the store.
            return new ArrayList<>(backend.store().table(table));
        }
    }

    private static JSONObject row(String table, int id) {
        // Returns null when no row has that id, which the delete checks rely on.
        return rows(table).stream().filter(o -> o.optInt("id") == id).findFirst().orElse(null);
    }

    private static JSONObject find(String table, String name) {
        JSONObject hit = rows(table).stream().filter(o -> name.equals(o.optString("name"))).findFirst().orElse(null);
        // Fails with the name and table when no row matches, rather than returning null.
        assertNotNull(name + " in " + table, hit);
        return hit;
    }
}
