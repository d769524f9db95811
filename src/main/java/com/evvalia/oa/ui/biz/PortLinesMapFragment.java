/*
 * Shows splitter boxes as map markers and, when the line toggle is on, cable tracks as polylines,
 * then lets the user work on a tapped box through dialogs built entirely in code. One fiber of
 * state comes from a single port_lines.map_data request, which fills allPoints, allTracks and the
 * canEditPorts flag; paintMarkers and paintLines redraw from those lists, and every search
 * keystroke re-filters the markers. Tapping a marker leads to the port list, and from there to
 * port editing, box level changes, the per-cable core table and the site splice sketch, each
 * fetched fresh from the server. Each ApiClient reply is re-posted to the main thread through
 * MAIN, and most handlers return early once the fragment is no longer added. The MapView is passed
 * the fragment's create, resume, pause, save and destroy calls.
 */
package com.evvalia.oa.ui.biz;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.PolylineOptions;
import com.evvalia.oa.R;
import com.evvalia.oa.net.ApiClient;
import com.evvalia.oa.util.MapUi;
import com.evvalia.oa.util.PhoneNav;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 地图 + 多管光缆：点选分光箱查看端口绑定客户；勾选后绘制真实路径线路。
 */
public class PortLinesMapFragment extends Fragment {
    /**
     * Takes no arguments and sets no Bundle, so all data shown comes from the map_data request
     * that onViewCreated starts.
     */
    public static PortLinesMapFragment create() {
        return new PortLinesMapFragment();
    }

    /**
     * A main-looper handler shared by every instance; each ApiClient callback below posts through
     * it before touching views or the cached lists.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * The request code for the fine-location prompt, which onRequestPermissionsResult matches
     * before it calls enableMyLocation again.
     */
    private static final int REQ_LOC = 2118;

    private TextView hint;
    private MapView mapView;
    private EditText search;
    private AMap aMap;
    /**
     * The map state captured in onSaveInstanceState. When the view is rebuilt on the same
     * instance, onViewCreated prefers it over the Bundle the system passes in.
     */
    private android.os.Bundle mapSavedState;
    /**
     * The raw box objects from the last map_data reply. Filtering and the hint counts read from
     * this list, and each marker holds a reference to one of these objects, so a change made to a
     * box here is seen by its marker too.
     */
    private final List<JSONObject> allPoints = new ArrayList<>();
    /**
     * The track objects from map_data. Each is read for a points array of lat/lng objects and an
     * optional color string.
     */
    private final List<JSONObject> allTracks = new ArrayList<>();
    /**
     * The markers now on the map. paintMarkers removes each one before it redraws, so repeated
     * filtering never stacks duplicates.
     */
    private final List<Marker> markers = new ArrayList<>();
    /**
     * The polylines now drawn. paintLines clears them on every call, including the call that
     * switches lines off.
     */
    private final List<com.amap.api.maps.model.Polyline> polylines = new ArrayList<>();
    /**
     * Set only when map_data returns can_edit_ports equal to 1. It gates the action buttons, the
     * port row click handlers, the splitter edit controls and the save, init and link buttons in
     * the dialogs.
     */
    private boolean canEditPorts = false;
    /**
     * The line toggle. While it is false, paintLines only removes the existing polylines and draws
     * nothing.
     */
    private boolean showLines = false;

    /**
     * Inflates the shared fragment_amap layout. onViewCreated then wires its mapHint, mapSearch,
     * btnMyLoc, btnLayer and btnMeasureDist views.
     */
    @Override public View onCreateView(LayoutInflater i, ViewGroup c, Bundle b) {
        return i.inflate(R.layout.fragment_amap, c, false);
    }

    /**
     * The order matters here. The MapView gets onCreate before getMap is used, and load runs last
     * so that its reply finds aMap and the search field already set.
     */
    @Override public void onViewCreated(View root, Bundle savedInstanceState) {
        hint = root.findViewById(R.id.mapHint);
        search = root.findViewById(R.id.mapSearch);
        search.setHint("筛箱号/区域");
        // A direct tap passes userTap=true, so a toast confirms that locating has started.
        root.findViewById(R.id.btnMyLoc).setOnClickListener(x -> enableMyLocation(true));

        TextView btnLayer = root.findViewById(R.id.btnLayer);
        final TextView btnLines = root.findViewById(R.id.btnMeasureDist);
        // The button is optional in the layout. Without it, lines stay hidden because showLines
        // starts false.
        if (btnLines != null) {
            btnLines.setVisibility(View.VISIBLE);
            // The measure-distance button is reused as the line toggle. Alpha 0.45 marks the off
            // state; a view rebuilt on this instance shows the state kept in showLines.
            btnLines.setText("线路");
            btnLines.setAlpha(showLines ? 1f : 0.45f);
            btnLines.setOnClickListener(x -> {
                showLines = !showLines;
                btnLines.setAlpha(showLines ? 1f : 0.45f);
                paintLines();
            });
        }

        mapView = root.findViewById(R.id.mapView);
        // 优先用上次 onSaveInstanceState 存下的状态，没有再用系统传入的
        mapView.onCreate(mapSavedState != null ? mapSavedState : savedInstanceState);
        // aMap may be null. paintMarkers and paintLines both return early in that case, so the
        // lists still load but nothing is drawn.
        aMap = mapView.getMap();
        if (aMap != null) {
            MapUi.applyDefault(aMap);
            MapUi.bindLayerToggle(btnLayer, aMap);
            // Each marker carries its box JSONObject through setObject. Returning true consumes
            // the tap and opens the port dialog; a marker without a JSONObject returns false and
            // keeps the default map behaviour.
            aMap.setOnMarkerClickListener(m -> {
                Object obj = m.getObject();
                if (obj instanceof JSONObject) { openBox((JSONObject) obj); return true; }
                return false;
            });
        }

        // Each edit triggers a full marker repaint, which also moves the camera to fit whatever
        // still matches.
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable e) { paintMarkers(); }
        });
        load();
    }

    /**
     * Fetches boxes and tracks in one request. The reply replaces both lists completely, so a
     * second call, as initPorts makes, refreshes the map without duplicate entries.
     */
    private void load() {
        hint.setText("加载中…");
        try {
            ApiClient.post("port_lines.map_data", new JSONObject(), new ApiClient.Listener() {
                @Override public void onOk(JSONObject data) {
                    MAIN.post(() -> {
                        // The reply can arrive after the fragment is detached. Returning here
                        // keeps the code from using views that no longer belong to it.
                        if (!isAdded()) return;
                        allPoints.clear();
                        allTracks.clear();
                        // Only the integer 1 enables editing. A missing key or any other value
                        // leaves every dialog read-only.
                        canEditPorts = data.optInt("can_edit_ports", 0) == 1;
                        JSONArray points = data.optJSONArray("points");
                        // Entries in points that are not objects are skipped instead of failing
                        // the whole load; the same holds for tracks below.
                        if (points != null) for (int i = 0; i < points.length(); i++) { JSONObject p = points.optJSONObject(i); if (p != null) allPoints.add(p); }
                        JSONArray tracks = data.optJSONArray("tracks");
                        if (tracks != null) for (int i = 0; i < tracks.length(); i++) { JSONObject t = tracks.optJSONObject(i); if (t != null) allTracks.add(t); }
                        // Markers are painted before lines. paintLines shows nothing unless the
                        // toggle is already on.
                        paintMarkers();
                        paintLines();
                    });
                }
                // The server message replaces the loading text. The lists keep whatever an earlier
                // load left in them.
                @Override public void onErr(String msg, int code) {
                    MAIN.post(() -> { if (isAdded()) hint.setText(msg); });
                }
            });
        } catch (Exception ignored) { hint.setText("加载失败"); }
    }

    /**
     * Returns a new list on each call, so callers may change or drop it. Matching is a
     * case-insensitive substring test over box_no, area and address joined with spaces, and
     * missing keys add empty text. For example, the query "a3" matches a box_no of "A3-01".
     */
    private List<JSONObject> filtered() {
        // The query is trimmed and lower-cased with Locale.ROOT, so matching does not depend on
        // the device language.
        String q = search.getText() == null ? "" : search.getText().toString().trim().toLowerCase(Locale.ROOT);
        // An empty query returns a copy of every point.
        if (q.isEmpty()) return new ArrayList<>(allPoints);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject p : allPoints) {
            String blob = (p.optString("box_no") + " " + p.optString("area") + " " + p.optString("address")).toLowerCase(Locale.ROOT);
            if (blob.contains(q)) out.add(p);
        }
        return out;
    }

    /**
     * Rebuilds all markers from the filtered points and moves the camera to fit them. It runs on
     * every search keystroke and after each load.
     */
    private void paintMarkers() {
        if (aMap == null) return;
        for (Marker m : markers) m.remove();
        markers.clear();
        List<JSONObject> pts = filtered();
        // When nothing matches, the hint tells an empty dataset apart from a query that filtered
        // everything out, and the camera stays where it was.
        if (pts.isEmpty()) {
            hint.setText(allPoints.isEmpty() ? "暂无分光箱" : "无匹配");
            return;
        }
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (JSONObject p : pts) {
            // Coordinates default to 0 when absent. A point within 0.0001 degrees of 0,0 on both
            // axes is treated as unplaced and skipped, so it neither gets a marker nor widens the
            // bounds.
            double lat = p.optDouble("lat", 0), lng = p.optDouble("lng", 0);
            if (Math.abs(lat) < 0.0001 && Math.abs(lng) < 0.0001) continue;
            LatLng ll = new LatLng(lat, lng);
            String title = p.optString("box_no", "箱");
            JSONObject ports = p.optJSONObject("ports");
            // The snippet shows free and total ports when a ports summary is present; for example,
            // free 3 and total 8 give "空闲 3/8". Without a summary it falls back to the area text.
            String snippet = ports != null ? "空闲 " + ports.optInt("free") + "/" + ports.optInt("total") : p.optString("area");
            MarkerOptions opt = new MarkerOptions().position(ll).title(title).snippet(snippet)
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE));
            Marker marker = aMap.addMarker(opt);
            // Only a marker that was actually added joins the bounds, which keeps the builder in
            // step with the markers list.
            if (marker != null) { marker.setObject(p); markers.add(marker); builder.include(ll); }
        }
        // The box count is the number of markers placed, not the number of points matched, so
        // skipped 0,0 points lower it. The line count is the size of the whole track list,
        // whatever the toggle state.
        hint.setText(markers.size() + " 箱 · " + allTracks.size() + " 线");
        try {
            // A single marker gets a fixed zoom of 15, because a one-point bounds has no extent.
            // Two or more markers are fitted with 80 pixels of padding. If every match was
            // skipped, markers is empty and neither branch moves the camera. An exception from the
            // camera move is ignored, so painting markers never fails because of it.
            if (markers.size() == 1) aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(markers.get(0).getPosition(), 15f));
            else if (markers.size() > 1) aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 80));
        } catch (Exception ignored) {}
    }

    /**
     * Always clears the previous polylines first. When the toggle is on, it then draws at most 60
     * tracks, each thinned to about 80 points.
     */
    private void paintLines() {
        if (aMap == null) return;
        for (com.amap.api.maps.model.Polyline p : polylines) p.remove();
        polylines.clear();
        if (!showLines) return;
        int shown = 0;
        for (JSONObject t : allTracks) {
            // The cap counts only polylines that were successfully added. Tracks skipped for
            // having too few points do not use up any of the 60.
            if (shown >= 60) break;
            JSONArray pts = t.optJSONArray("points");
            // A track needs at least two points to form a line.
            if (pts == null || pts.length() < 2) continue;
            List<LatLng> path = new ArrayList<>();
            int n = pts.length();
            // The down-sampling step. Tracks of up to 80 points keep every point; longer ones keep
            // every step-th point. For n=200, step is ceil(2.5)=3, which visits indices 0, 3, and
            // so on up to 198, giving 67 points before the endpoint check.
            int step = n <= 80 ? 1 : (int) Math.ceil(n / 80.0);
            for (int i = 0; i < n; i += step) {
                JSONObject p = pts.optJSONObject(i);
                if (p == null) continue;
                path.add(new LatLng(p.optDouble("lat"), p.optDouble("lng")));
            }
            // Sampling can skip the final point; in the n=200 example, index 199 is never visited.
            // The last point is therefore appended unless the sampled path already ends at the
            // same coordinates, so each line reaches its true endpoint.
            JSONObject last = pts.optJSONObject(n - 1);
            if (last != null && (path.isEmpty() || path.get(path.size() - 1).latitude != last.optDouble("lat")
                    || path.get(path.size() - 1).longitude != last.optDouble("lng"))) {
                path.add(new LatLng(last.optDouble("lat"), last.optDouble("lng")));
            }
            // Entries that were not objects can leave fewer than two points even after the
            // endpoint step, and such a track is skipped.
            if (path.size() < 2) continue;
            int color = Color.parseColor("#3388ff");
            // A track color is used only when it starts with '#' and parses. Any other value, or a
            // parse failure, keeps the default blue.
            try { String c = t.optString("color", "#3388ff"); if (c.startsWith("#")) color = Color.parseColor(c); } catch (Exception ignored) {}
            // A track counts toward the 60 cap only when addPolyline returns a polyline.
            com.amap.api.maps.model.Polyline pl = aMap.addPolyline(new PolylineOptions().addAll(path).width(6f).color(color).zIndex(10));
            if (pl != null) { polylines.add(pl); shown++; }
        }
    }

    /**
     * Fetches the port list for a box and opens showPortsDialog. It is also the refresh path after
     * a port save, a level change or a port init: each time it opens a new dialog with fresh data.
     */
    private void openBox(JSONObject box) {
        int boxId = box.optInt("id", 0);
        String boxNo = box.optString("box_no", "分光箱");
        // Coordinates are read before the request, so the error dialog can still offer navigation
        // to the box.
        double lat = box.optDouble("lat", 0), lng = box.optDouble("lng", 0);
        try {
            JSONObject body = new JSONObject();
            body.put("box_id", boxId);
            ApiClient.post("splitters.ports_list", body, new ApiClient.Listener() {
                @Override public void onOk(JSONObject data) {
                    MAIN.post(() -> { if (!isAdded()) return; showPortsDialog(box, data.optJSONArray("ports")); });
                }
                // On failure the user still gets a dialog titled with the box number, showing the
                // server message and a button that starts navigation.
                @Override public void onErr(String msg, int code) {
                    MAIN.post(() -> {
                        if (!isAdded()) return;
                        new AlertDialog.Builder(requireContext()).setTitle(boxNo).setMessage(msg)
                                .setPositiveButton("导航", (d, w) -> PhoneNav.navigate(requireContext(), lat, lng, boxNo))
                                .setNegativeButton("关闭", null).show();
                    });
                }
            });
        } catch (Exception e) { Toast.makeText(requireContext(), "加载端口失败", Toast.LENGTH_SHORT).show(); }
    }

    /**
     * Builds the port dialog in code. It shows a header with level, area and address, then edit
     * actions when allowed, then one row per port. The dialog is not kept, and each refresh opens
     * a new one.
     */
    private void showPortsDialog(JSONObject box, JSONArray ports) {
        final int boxId = box.optInt("id", 0);
        final String boxNo = box.optString("box_no", "分光箱");
        final double lat = box.optDouble("lat", 0), lng = box.optDouble("lng", 0);
        // A missing box_level counts as level 2, and any value other than 1 is labelled as level
        // two.
        final int boxLevel = box.optInt("box_level", 2);

        ScrollView scroll = new ScrollView(requireContext());
        LinearLayout content = new LinearLayout(requireContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(16), dp(8), dp(16), dp(8));
        scroll.addView(content);

        TextView info = new TextView(requireContext());
        info.setText((boxLevel == 1 ? "一级" : "二级") + "\n" + box.optString("area") + "\n" + box.optString("address"));
        info.setTextSize(13);
        info.setTextColor(Color.parseColor("#666666"));
        content.addView(info);

        // The editing actions are the fiber panel, the splice sketch for this box as site type
        // "box", and two buttons that set the box level.
        if (canEditPorts) {
            LinearLayout actRow = new LinearLayout(requireContext());
            actRow.setOrientation(LinearLayout.HORIZONTAL);
            actRow.setPadding(0, dp(8), 0, dp(4));
            TextView btnFiber = new TextView(requireContext());
            btnFiber.setText("光缆/芯表");
            btnFiber.setTextColor(Color.parseColor("#1677ff"));
            btnFiber.setPadding(0, dp(4), dp(16), dp(4));
            btnFiber.setOnClickListener(v -> openFiberPanel(box));
            actRow.addView(btnFiber);

            TextView btnSplice = new TextView(requireContext());
            btnSplice.setText("纤芯示意");
            btnSplice.setTextColor(Color.parseColor("#1677ff"));
            btnSplice.setPadding(0, dp(4), dp(16), dp(4));
            btnSplice.setOnClickListener(v -> openSiteSplice("box", boxId, boxNo));
            actRow.addView(btnSplice);

            TextView btnL1 = new TextView(requireContext());
            btnL1.setText("标为一级");
            btnL1.setTextColor(Color.parseColor("#1677ff"));
            btnL1.setPadding(0, dp(4), dp(16), dp(4));
            // Marking a box as level one sends a parent id of 0.
            btnL1.setOnClickListener(v -> saveBoxLevel(box, 1, 0));
            actRow.addView(btnL1);

            TextView btnL2 = new TextView(requireContext());
            btnL2.setText("标为二级");
            btnL2.setTextColor(Color.parseColor("#1677ff"));
            btnL2.setPadding(0, dp(4), 0, dp(4));
            // Marking a box as level two keeps its current parent_box_id, or sends 0 when it has
            // none.
            btnL2.setOnClickListener(v -> saveBoxLevel(box, 2, box.optInt("parent_box_id", 0)));
            actRow.addView(btnL2);

            content.addView(actRow);
        }

        TextView title = new TextView(requireContext());
        title.setText("端口");
        title.setTextSize(15);
        title.setPadding(0, dp(8), 0, dp(4));
        content.addView(title);

        if (ports == null || ports.length() == 0) {
            TextView empty = new TextView(requireContext());
            empty.setText("暂无端口");
            empty.setPadding(0, dp(12), 0, dp(8));
            content.addView(empty);
        } else {
            for (int i = 0; i < ports.length(); i++) {
                JSONObject port = ports.optJSONObject(i);
                if (port == null) continue;
                TextView row = new TextView(requireContext());
                // Row text is the port number and status label, falling back to the raw status,
                // then an optional label after a dot. For example, port_no 3 with status_label S
                // and label L gives "3  S · L". The customer and notes follow on separate lines.
                String text = port.optInt("port_no") + "  " + port.optString("status_label", port.optString("status"));
                if (!port.optString("label").isEmpty()) text += " · " + port.optString("label");
                // The customer name is shown only when customer_id is positive and the name is not
                // empty.
                if (port.optInt("customer_id") > 0 && !port.optString("customer_name").isEmpty()) {
                    text += "\n" + port.optString("customer_name");
                }
                if (!port.optString("notes").isEmpty()) text += "\n" + port.optString("notes");
                row.setText(text);
                row.setTextSize(14);
                row.setPadding(0, dp(8), 0, dp(8));
                // After a successful save, editPort runs openBox(box), which reloads the ports and
                // opens this dialog again with fresh data.
                if (canEditPorts) row.setOnClickListener(v -> editPort(boxId, port, () -> openBox(box)));
                content.addView(row);
            }
        }

        AlertDialog.Builder b = new AlertDialog.Builder(requireContext()).setTitle(boxNo).setView(scroll)
                .setPositiveButton("导航", (d, w) -> PhoneNav.navigate(requireContext(), lat, lng, boxNo))
                .setNegativeButton("关闭", null);
        // Calls initPorts for 8 ports. That call then reloads the map data and reopens the box.
        if (canEditPorts) b.setNeutralButton("初始化8口", (d, w) -> initPorts(boxId, 8, box));
        b.show();
    }

    /**
     * Sends the new level and parent. It then copies the server's returned values into the cached
     * box object, falling back to what was sent, and reopens the box. The object is the same one
     * held by allPoints and its marker, so the change shows there without a reload.
     */
    private void saveBoxLevel(JSONObject box, int level, int parentId) {
        try {
            JSONObject b = new JSONObject();
            b.put("box_id", box.optInt("id"));
            b.put("box_level", level);
            b.put("parent_box_id", parentId);
            ApiClient.post("fiber.box_level_save", b, new ApiClient.Listener() {
                @Override public void onOk(JSONObject data) {
                    MAIN.post(() -> {
                        if (!isAdded()) return;
                        try {
                            box.put("box_level", data.optInt("box_level", level));
                            box.put("parent_box_id", data.optInt("parent_box_id", parentId));
                        } catch (Exception ignored) {}
                        Toast.makeText(requireContext(), "已保存", Toast.LENGTH_SHORT).show();
                        openBox(box);
                    });
                }
                @Override public void onErr(String msg, int code) {
                    MAIN.post(() -> { if (isAdded()) Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show(); });
                }
            });
        } catch (Exception e) { Toast.makeText(requireContext(), "失败", Toast.LENGTH_SHORT).show(); }
    }

    /** 加载站点纤芯对接数据并弹出示意 */
    private void openSiteSplice(String siteType, int siteId, String title) {
        // site_type and site_id are passed through to showSiteSpliceDialog, so its buttons post
        // back to the same site.
        try {
            JSONObject body = new JSONObject();
            body.put("site_type", siteType);
            body.put("site_id", siteId);
            ApiClient.post("fiber.site_get", body, new ApiClient.Listener() {
                @Override public void onOk(JSONObject data) {
                    MAIN.post(() -> { if (!isAdded()) return; showSiteSpliceDialog(siteType, siteId, title, data); });
                }
                @Override public void onErr(String msg, int code) {
                    MAIN.post(() -> { if (isAdded()) Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show(); });
                }
            });
        } catch (Exception e) { Toast.makeText(requireContext(), "加载对接失败", Toast.LENGTH_SHORT).show(); }
    }

    /**
     * Builds an editable splice sketch. It holds the left inlet and right outlet core counts, a
     * color spinner per core on each side, and a working list of splitters. Nothing is sent until
     * the user presses save or sequential link, and both read the fields and spinners as they
     * stand at that moment.
     */
    private void showSiteSpliceDialog(String siteType, int siteId, String title, JSONObject data) {
        JSONArray palette = data.optJSONArray("color_palette");
        if (palette == null) palette = new JSONArray();
        final String[] colorNames;
        // Server palette entries are numbered by position, so a first entry named N shows as "1N".
        // Without a palette, a fixed list of 12 names is used.
        if (palette.length() > 0) {
            colorNames = new String[palette.length()];
            for (int i = 0; i < palette.length(); i++) {
                JSONObject item = palette.optJSONObject(i);
                colorNames[i] = (i + 1) + (item != null ? item.optString("name") : "");
            }
        } else {
            colorNames = new String[]{"1蓝","2橙","3绿","4棕","5灰","6白","7红","8黑","9黄","10紫","11粉","12青"};
        }
        // Each missing array becomes an empty one, so the later loops need no null checks.
        final JSONArray leftPorts = data.optJSONArray("left") != null ? data.optJSONArray("left") : new JSONArray();
        final JSONArray rightPorts = data.optJSONArray("right") != null ? data.optJSONArray("right") : new JSONArray();
        final JSONArray splitterCfgs = data.optJSONArray("splitters") != null ? data.optJSONArray("splitters") : new JSONArray();
        final JSONArray linkSrc = data.optJSONArray("links") != null ? data.optJSONArray("links") : new JSONArray();
        final List<Spinner> leftSpinners = new ArrayList<>();
        final List<Spinner> rightSpinners = new ArrayList<>();

        ScrollView scroll = new ScrollView(requireContext());
        LinearLayout box = new LinearLayout(requireContext());
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(16), dp(8), dp(16), dp(8));
        scroll.addView(box);

        EditText eLeft = new EditText(requireContext());
        eLeft.setHint("左进");
        eLeft.setInputType(InputType.TYPE_CLASS_NUMBER);
        // A stored left_count is used when present. Otherwise the count is the number of existing
        // left ports, or 12 when there are none, and Math.max keeps it at least 1.
        eLeft.setText(String.valueOf(data.optInt("left_count", Math.max(1, leftPorts.length() > 0 ? leftPorts.length() : 12))));
        box.addView(eLeft);

        EditText eRight = new EditText(requireContext());
        eRight.setHint("右出");
        eRight.setInputType(InputType.TYPE_CLASS_NUMBER);
        eRight.setText(String.valueOf(data.optInt("right_count", Math.max(1, rightPorts.length() > 0 ? rightPorts.length() : 12))));
        box.addView(eRight);

        // spliceBox holds the per-core spinner rows, which refreshSplice rebuilds. It sits above
        // the splitter section in the scroll content.
        final LinearLayout spliceBox = new LinearLayout(requireContext());
        spliceBox.setOrientation(LinearLayout.VERTICAL);
        box.addView(spliceBox);

        final TextView splitterTitle = new TextView(requireContext());
        splitterTitle.setText("分光器 " + splitterCfgs.length());
        splitterTitle.setPadding(0, dp(10), 0, dp(4));
        box.addView(splitterTitle);

        // The server splitters are copied as new objects through a toString round-trip, so adds
        // and deletes in this dialog change only this copy. If a copy fails, the loop stops and
        // the list keeps what was copied so far.
        final JSONArray splitters = new JSONArray();
        try {
            for (int i = 0; i < splitterCfgs.length(); i++) {
                JSONObject s = splitterCfgs.optJSONObject(i);
                if (s != null) splitters.put(new JSONObject(s.toString()));
            }
        } catch (Exception ignored) {}

        final LinearLayout splBox = new LinearLayout(requireContext());
        splBox.setOrientation(LinearLayout.VERTICAL);
        box.addView(splBox);

        // A one-element array lets the lambda refer to itself: each delete button calls
        // refreshSpl[0] to redraw the list after it removes its entry.
        final Runnable[] refreshSpl = new Runnable[1];
        refreshSpl[0] = () -> {
            splBox.removeAllViews();
            splitterTitle.setText("分光器 " + splitters.length());
            for (int si = 0; si < splitters.length(); si++) {
                JSONObject s = splitters.optJSONObject(si);
                if (s == null) continue;
                LinearLayout row = new LinearLayout(requireContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
                TextView lbl = new TextView(requireContext());
                // The label falls back to 1:ratio, with the ratio defaulting to 8.
                lbl.setText(s.optString("label", "1:" + s.optInt("ratio", 8)));
                lbl.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                row.addView(lbl);
                if (canEditPorts) {
                    // idx is the row's index at the time it was drawn. Every removal redraws the
                    // whole list, so the indices stay in step with the array.
                    final int idx = si;
                    TextView del = new TextView(requireContext());
                    del.setText("删除");
                    del.setTextColor(Color.parseColor("#ff4d4f"));
                    del.setOnClickListener(v -> {
                        splitters.remove(idx);
                        if (refreshSpl[0] != null) refreshSpl[0].run();
                    });
                    row.addView(del);
                }
                splBox.addView(row);
            }
        };
        refreshSpl[0].run();

        if (canEditPorts) {
            LinearLayout addSpl = new LinearLayout(requireContext());
            addSpl.setOrientation(LinearLayout.HORIZONTAL);
            final Spinner ratioSp = new Spinner(requireContext());
            // ratioLabels and ratios are parallel arrays. Selection 2 means 1:8 by default.
            String[] ratioLabels = {"1:2", "1:4", "1:8", "1:16", "1:32"};
            int[] ratios = {2, 4, 8, 16, 32};
            ratioSp.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_dropdown_item, ratioLabels));
            ratioSp.setSelection(2);
            addSpl.addView(ratioSp);
            TextView addBtn = new TextView(requireContext());
            addBtn.setText("加分光器");
            addBtn.setTextColor(Color.parseColor("#1677ff"));
            addBtn.setPadding(dp(12), dp(8), 0, dp(8));
            addBtn.setOnClickListener(v -> {
                try {
                    int pos = ratioSp.getSelectedItemPosition();
                    // A missing selection, position -1, falls back to 1:8, and Math.min keeps the
                    // index inside the array.
                    pos = pos < 0 ? 2 : pos;
                    int ratio = ratios[Math.min(pos, ratios.length - 1)];
                    JSONObject ns = new JSONObject();
                    // An id of 0 marks a splitter that is not yet stored, and sort_order is its
                    // position at the end of the list. The save handler keeps only links to
                    // splitters with a positive id, so a new splitter carries no links yet.
                    ns.put("id", 0);
                    ns.put("ratio", ratio);
                    ns.put("label", "1:" + ratio);
                    ns.put("sort_order", splitters.length());
                    splitters.put(ns);
                    if (refreshSpl[0] != null) refreshSpl[0].run();
                } catch (Exception ignored) {}
            });
            addSpl.addView(addBtn);
            box.addView(addSpl);
        }

        // Rebuilds both spinner columns from the count fields; it is run once, just below. The
        // spinner lists are cleared first, so they always match the rows on screen.
        final Runnable[] refreshSplice = new Runnable[1];
        refreshSplice[0] = () -> {
            spliceBox.removeAllViews();
            leftSpinners.clear();
            rightSpinners.clear();
            // Counts that do not parse fall back to 12, and all counts are clamped to 1..288. For
            // example, 0 becomes 1 and 400 becomes 288.
            int lc = 12, rc = 12;
            try { lc = Integer.parseInt(eLeft.getText().toString().trim()); } catch (Exception ignored) {}
            try { rc = Integer.parseInt(eRight.getText().toString().trim()); } catch (Exception ignored) {}
            if (lc < 1) lc = 1;
            if (lc > 288) lc = 288;
            if (rc < 1) rc = 1;
            if (rc > 288) rc = 288;

            TextView groupL = new TextView(requireContext());
            groupL.setText("左进");
            groupL.setPadding(0, dp(8), 0, dp(2));
            spliceBox.addView(groupL);
            for (int i = 1; i <= lc; i++) {
                // The default color cycles through the palette by core number, so with 12 names
                // core 13 gets index 0. A stored port with the same no overrides it, and the
                // result is taken modulo the palette size to keep the spinner index in range.
                int cur = (i - 1) % Math.max(1, colorNames.length);
                for (int j = 0; j < leftPorts.length(); j++) {
                    JSONObject p = leftPorts.optJSONObject(j);
                    if (p != null && p.optInt("no") == i) { cur = p.optInt("color", cur) % Math.max(1, colorNames.length); break; }
                }
                LinearLayout row = new LinearLayout(requireContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
                TextView lbl = new TextView(requireContext());
                lbl.setText("#" + i);
                lbl.setPadding(0, dp(10), dp(8), 0);
                row.addView(lbl);
                Spinner sp = new Spinner(requireContext());
                sp.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_dropdown_item, colorNames));
                sp.setSelection(cur);
                row.addView(sp);
                leftSpinners.add(sp);
                spliceBox.addView(row);
            }

            TextView groupR = new TextView(requireContext());
            groupR.setText("右出");
            groupR.setPadding(0, dp(8), 0, dp(2));
            spliceBox.addView(groupR);
            // The right side follows the same color rule, using rightPorts.
            for (int i = 1; i <= rc; i++) {
                int cur = (i - 1) % Math.max(1, colorNames.length);
                for (int j = 0; j < rightPorts.length(); j++) {
                    JSONObject p = rightPorts.optJSONObject(j);
                    if (p != null && p.optInt("no") == i) { cur = p.optInt("color", cur) % Math.max(1, colorNames.length); break; }
                }
                LinearLayout row = new LinearLayout(requireContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
                TextView lbl = new TextView(requireContext());
                lbl.setText("#" + i);
                lbl.setPadding(0, dp(10), dp(8), 0);
                row.addView(lbl);
                Spinner sp = new Spinner(requireContext());
                sp.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_dropdown_item, colorNames));
                sp.setSelection(cur);
                row.addView(sp);
                rightSpinners.add(sp);
                spliceBox.addView(row);
            }
        };
        refreshSplice[0].run();

        // Read-only users get only a close button. Editors also get sequential link and save.
        AlertDialog.Builder b = new AlertDialog.Builder(requireContext()).setTitle(title + " · 纤芯").setView(scroll)
                .setNegativeButton("关闭", null);
        if (canEditPorts) {
            // Asks the server to link the cores in order, then reopens this dialog with the reply
            // as its new data. Count fields that do not parse fall back to 12 and are not clamped
            // here, and core_count is the larger of the two sides.
            b.setNeutralButton("按序直连", (d, w) -> {
                try {
                    JSONObject body = new JSONObject();
                    body.put("site_type", siteType);
                    body.put("site_id", siteId);
                    int lc = 12, rc = 12;
                    try { lc = Integer.parseInt(eLeft.getText().toString().trim()); } catch (Exception ignored) {}
                    try { rc = Integer.parseInt(eRight.getText().toString().trim()); } catch (Exception ignored) {}
                    // inlet_count is taken from the loaded data and defaults to 2.
                    body.put("inlet_count", data.optInt("inlet_count", 2));
                    body.put("left_count", lc);
                    body.put("right_count", rc);
                    body.put("core_count", Math.max(lc, rc));
                    ApiClient.post("fiber.site_sequential", body, new ApiClient.Listener() {
                        @Override public void onOk(JSONObject d) {
                            MAIN.post(() -> {
                                if (!isAdded()) return;
                                Toast.makeText(requireContext(), "已按序直连", Toast.LENGTH_SHORT).show();
                                showSiteSpliceDialog(siteType, siteId, title, d);
                            });
                        }
                        @Override public void onErr(String m, int c) {
                            MAIN.post(() -> { if (isAdded()) Toast.makeText(requireContext(), m, Toast.LENGTH_SHORT).show(); });
                        }
                    });
                } catch (Exception e) { Toast.makeText(requireContext(), "失败", Toast.LENGTH_SHORT).show(); }
            });
            // Gathers the dialog state into one fiber.site_save request. It holds the colors per
            // side, the edited splitter list and the links whose ends are still valid.
            b.setPositiveButton("保存", (d, w) -> {
                try {
                    // Counts start as the number of spinners and are replaced by the typed values
                    // when they parse. They have a floor of 1 but no upper clamp here.
                    int leftCount = leftSpinners.size(), rightCount = rightSpinners.size();
                    try { leftCount = Integer.parseInt(eLeft.getText().toString().trim()); } catch (Exception ignored) {}
                    try { rightCount = Integer.parseInt(eRight.getText().toString().trim()); } catch (Exception ignored) {}
                    if (leftCount < 1) leftCount = 1;
                    if (rightCount < 1) rightCount = 1;

                    JSONArray leftArr = new JSONArray();
                    // Colors come from the spinners up to the typed count; if the count is larger,
                    // the while loop pads with cycling default colors. For example, 12 spinners
                    // and a count of 14 give ports 13 and 14 the colors 12%12=0 and 13%12=1.
                    for (int i = 0; i < leftSpinners.size() && i < leftCount; i++) {
                        JSONObject it = new JSONObject();
                        it.put("no", i + 1);
                        it.put("color", leftSpinners.get(i).getSelectedItemPosition());
                        leftArr.put(it);
                    }
                    while (leftArr.length() < leftCount) {
                        JSONObject it = new JSONObject();
                        it.put("no", leftArr.length() + 1);
                        it.put("color", leftArr.length() % Math.max(1, colorNames.length));
                        leftArr.put(it);
                    }
                    JSONArray rightArr = new JSONArray();
                    for (int i = 0; i < rightSpinners.size() && i < rightCount; i++) {
                        JSONObject it = new JSONObject();
                        it.put("no", i + 1);
                        it.put("color", rightSpinners.get(i).getSelectedItemPosition());
                        rightArr.put(it);
                    }
                    while (rightArr.length() < rightCount) {
                        JSONObject it = new JSONObject();
                        it.put("no", rightArr.length() + 1);
                        it.put("color", rightArr.length() % Math.max(1, colorNames.length));
                        rightArr.put(it);
                    }

                    // Only stored splitters, those with a positive id, can be link endpoints.
                    java.util.Set<Integer> splIds = new java.util.HashSet<>();
                    for (int i = 0; i < splitters.length(); i++) {
                        JSONObject s = splitters.optJSONObject(i);
                        if (s != null && s.optInt("id") > 0) splIds.add(s.optInt("id"));
                    }

                    JSONArray linksOut = new JSONArray();
                    // Links are read in either a nested from/to form or as flat from_* and to_*
                    // fields, and they are always written out flat. In the nested form, ref falls
                    // back to no.
                    for (int k = 0; k < linkSrc.length(); k++) {
                        JSONObject lk = linkSrc.optJSONObject(k);
                        if (lk == null) continue;
                        JSONObject from = lk.optJSONObject("from");
                        JSONObject to = lk.optJSONObject("to");
                        String fk = from != null ? from.optString("kind") : lk.optString("from_kind");
                        String tk = to != null ? to.optString("kind") : lk.optString("to_kind");
                        int fr = from != null ? from.optInt("ref", from.optInt("no")) : lk.optInt("from_ref");
                        int tr = to != null ? to.optInt("ref", to.optInt("no")) : lk.optInt("to_ref");
                        int fp = from != null ? from.optInt("port") : lk.optInt("from_port");
                        int tp = to != null ? to.optInt("port") : lk.optInt("to_port");
                        // Links with a left or right end outside the current counts are dropped,
                        // and so are splitter ends missing from splIds. For example, after the
                        // right side shrinks to 8, a link to right 10 is removed.
                        if ("left".equals(fk) && (fr < 1 || fr > leftCount)) continue;
                        if ("right".equals(fk) && (fr < 1 || fr > rightCount)) continue;
                        if ("left".equals(tk) && (tr < 1 || tr > leftCount)) continue;
                        if ("right".equals(tk) && (tr < 1 || tr > rightCount)) continue;
                        if ("splitter".equals(fk) && !splIds.contains(fr)) continue;
                        if ("splitter".equals(tk) && !splIds.contains(tr)) continue;
                        JSONObject item = new JSONObject();
                        item.put("from_kind", fk);
                        item.put("from_ref", fr);
                        item.put("from_port", fp);
                        item.put("to_kind", tk);
                        item.put("to_ref", tr);
                        item.put("to_port", tp);
                        linksOut.put(item);
                    }
                    // When no link survives and there are no splitters, a straight mapping is
                    // generated: left k to right k for k up to the smaller count. For example, 12
                    // left and 8 right give 8 links.
                    if (linksOut.length() == 0 && splitters.length() == 0) {
                        int n = Math.min(leftCount, rightCount);
                        for (int k = 1; k <= n; k++) {
                            JSONObject item = new JSONObject();
                            item.put("from_kind", "left");
                            item.put("from_ref", k);
                            item.put("from_port", 0);
                            item.put("to_kind", "right");
                            item.put("to_ref", k);
                            item.put("to_port", 0);
                            linksOut.put(item);
                        }
                    }

                    JSONObject body = new JSONObject();
                    body.put("site_type", siteType);
                    body.put("site_id", siteId);
                    body.put("inlet_count", data.optInt("inlet_count", 2));
                    body.put("left_count", leftCount);
                    body.put("right_count", rightCount);
                    body.put("core_count", Math.max(leftCount, rightCount));
                    body.put("left", leftArr);
                    body.put("right", rightArr);
                    body.put("splitters", splitters);
                    body.put("links", linksOut);
                    // A successful save only shows a toast. The positive button has already
                    // dismissed the dialog, and it is not reopened.
                    ApiClient.post("fiber.site_save", body, new ApiClient.Listener() {
                        @Override public void onOk(JSONObject res) {
                            MAIN.post(() -> { if (isAdded()) Toast.makeText(requireContext(), "已保存", Toast.LENGTH_SHORT).show(); });
                        }
                        @Override public void onErr(String m, int c) {
                            MAIN.post(() -> { if (isAdded()) Toast.makeText(requireContext(), m, Toast.LENGTH_SHORT).show(); });
                        }
                    });
                } catch (Exception e) { Toast.makeText(requireContext(), "保存失败", Toast.LENGTH_SHORT).show(); }
            });
        }
        b.create().show();
    }

    // ---------- 光缆 / 多管芯表（移动端极简） ----------
    private void openFiberPanel(JSONObject box) {
        // Loads the cables for a box and opens the summary dialog. It also serves as the refresh
        // path after a cable is created or cores are saved.
        final int boxId = box.optInt("id", 0);
        try {
            JSONObject body = new JSONObject();
            body.put("box_id", boxId);
            ApiClient.post("fiber.cables_list", body, new ApiClient.Listener() {
                @Override public void onOk(JSONObject data) {
                    MAIN.post(() -> { if (!isAdded()) return; showFiberDialog(box, data); });
                }
                @Override public void onErr(String msg, int code) {
                    MAIN.post(() -> { if (isAdded()) Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show(); });
                }
            });
        } catch (Exception e) { Toast.makeText(requireContext(), "加载光缆失败", Toast.LENGTH_SHORT).show(); }
    }

    /**
     * Shows cable totals, the uplinks to a primary box, an optional create-cable form and one
     * clickable row per cable. secondary_boxes is handed on to the core editor as the list of
     * boxes a core can feed.
     */
    private void showFiberDialog(JSONObject box, JSONObject data) {
        final int boxId = box.optInt("id", 0);
        JSONArray cables = data.optJSONArray("cables");
        JSONArray uplinks = data.optJSONArray("uplinks");
        JSONArray children = data.optJSONArray("secondary_boxes");
        if (children == null) children = new JSONArray();
        final JSONArray secBoxes = children;

        ScrollView scroll = new ScrollView(requireContext());
        LinearLayout content = new LinearLayout(requireContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(16), dp(8), dp(16), dp(8));
        scroll.addView(content);

        // Totals are summed over all cables for core_count, fused_count and fed_count. For
        // example, two cables with 12 and 24 cores give 36.
        int fused = 0, linked = 0, totalCores = 0;
        if (cables != null) for (int i = 0; i < cables.length(); i++) {
            JSONObject c = cables.optJSONObject(i);
            if (c == null) continue;
            totalCores += c.optInt("core_count", 0);
            fused += c.optInt("fused_count", 0);
            linked += c.optInt("fed_count", 0);
        }
        TextView stat = new TextView(requireContext());
        stat.setText(String.format(Locale.CHINA, "光缆 %d 条 · 芯 %d · 熔接 %d · 下联 %d",
                cables == null ? 0 : cables.length(), totalCores, fused, linked));
        stat.setTextSize(14);
        content.addView(stat);

        // Each uplink renders as primary box / cable · core, and uplinks are joined with a
        // full-width semicolon.
        if (uplinks != null && uplinks.length() > 0) {
            StringBuilder up = new StringBuilder();
            for (int i = 0; i < uplinks.length(); i++) {
                JSONObject u = uplinks.optJSONObject(i);
                if (u == null) continue;
                if (up.length() > 0) up.append("；");
                up.append(u.optString("primary_box_no", "一级箱"))
                        .append(" / ").append(u.optString("cable_name", "缆"))
                        .append(" · 芯").append(u.optInt("core_no"));
            }
            TextView upLine = new TextView(requireContext());
            upLine.setText(up.toString());
            upLine.setTextSize(12);
            upLine.setTextColor(Color.parseColor("#666666"));
            upLine.setPadding(0, dp(4), 0, dp(8));
            content.addView(upLine);
        }

        if (canEditPorts) {
            final EditText eName = new EditText(requireContext());
            eName.setHint("线路名");
            content.addView(eName);
            final EditText eTubes = new EditText(requireContext());
            eTubes.setHint("管数");
            eTubes.setInputType(InputType.TYPE_CLASS_NUMBER);
            eTubes.setText("1");
            content.addView(eTubes);
            final EditText ePerTube = new EditText(requireContext());
            ePerTube.setHint("每管芯数");
            ePerTube.setInputType(InputType.TYPE_CLASS_NUMBER);
            ePerTube.setText("12");
            content.addView(ePerTube);
            final EditText eCores = new EditText(requireContext());
            eCores.setHint("总芯数");
            eCores.setInputType(InputType.TYPE_CLASS_NUMBER);
            eCores.setText("12");
            content.addView(eCores);
            // Keeps the total equal to tubes times cores per tube, capped at 288; for example, 2
            // tubes of 12 set the total to 24. If either field is empty, zero or not a number, the
            // total stays as typed.
            android.text.TextWatcher sync = new android.text.TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
                @Override public void afterTextChanged(Editable s) {
                    try {
                        int tubes = Integer.parseInt(eTubes.getText().toString().trim());
                        int per = Integer.parseInt(ePerTube.getText().toString().trim());
                        if (tubes > 0 && per > 0) {
                            eCores.setText(String.valueOf(Math.min(288, tubes * per)));
                        }
                    } catch (Exception ignored) {}
                }
            };
            eTubes.addTextChangedListener(sync);
            ePerTube.addTextChangedListener(sync);

            TextView btnNew = new TextView(requireContext());
            btnNew.setText("新建光缆");
            btnNew.setTextColor(Color.parseColor("#1677ff"));
            btnNew.setPadding(0, dp(8), 0, dp(8));
            // Sends the form as a new cable starting at this box. Tube and per-tube values that do
            // not parse are sent as 0, and a total that does not parse is sent as 12.
            btnNew.setOnClickListener(v -> {
                try {
                    JSONObject b = new JSONObject();
                    b.put("from_box_id", boxId);
                    b.put("name", eName.getText().toString().trim());
                    int tubes = 0; try { tubes = Integer.parseInt(eTubes.getText().toString().trim()); } catch (Exception ignored) {}
                    int per = 0; try { per = Integer.parseInt(ePerTube.getText().toString().trim()); } catch (Exception ignored) {}
                    int cores = 12; try { cores = Integer.parseInt(eCores.getText().toString().trim()); } catch (Exception ignored) {}
                    b.put("tube_count", tubes);
                    b.put("cores_per_tube", per);
                    b.put("core_count", cores);
                    ApiClient.post("fiber.cable_save", b, new ApiClient.Listener() {
                        @Override public void onOk(JSONObject res) {
                            MAIN.post(() -> {
                                if (!isAdded()) return;
                                Toast.makeText(requireContext(), "已创建", Toast.LENGTH_SHORT).show();
                                // Opens a refreshed cable list first. Then, if the reply carries a
                                // positive id either under cable or at the top level, it opens the
                                // new cable's core table straight away.
                                openFiberPanel(box);
                                JSONObject created = res.optJSONObject("cable");
                                if (created == null) created = res;
                                if (created != null && created.optInt("id") > 0) {
                                    openFiberCores(box, created.optInt("id"), secBoxes);
                                }
                            });
                        }
                        @Override public void onErr(String m, int c) {
                            MAIN.post(() -> { if (isAdded()) Toast.makeText(requireContext(), m, Toast.LENGTH_SHORT).show(); });
                        }
                    });
                } catch (Exception e) { Toast.makeText(requireContext(), "失败", Toast.LENGTH_SHORT).show(); }
            });
            content.addView(btnNew);
        }

        // Each row shows the name or 缆#id, the tube label or the core count, then the fused and
        // fed counts.
        if (cables != null) for (int i = 0; i < cables.length(); i++) {
            JSONObject c = cables.optJSONObject(i);
            if (c == null) continue;
            TextView row = new TextView(requireContext());
            String tube = c.optString("tube_label");
            if (tube.isEmpty()) tube = c.optInt("core_count") + "芯";
            row.setText(c.optString("name", "缆#" + c.optInt("id")) + " · " + tube
                    + " · 熔接" + c.optInt("fused_count") + " · 下联" + c.optInt("fed_count"));
            row.setTextSize(14);
            row.setPadding(0, dp(8), 0, dp(8));
            final int cableId = c.optInt("id");
            // cableId is captured per row, so each click loads its own core table.
            row.setOnClickListener(v -> openFiberCores(box, cableId, secBoxes));
            content.addView(row);
        }

        new AlertDialog.Builder(requireContext()).setTitle(box.optString("box_no", "光缆")).setView(scroll)
                .setPositiveButton("关闭", null).show();
    }

    /**
     * Fetches the cores of one cable. The reply may wrap the cable under cable or be the cable
     * object itself.
     */
    private void openFiberCores(JSONObject box, int cableId, JSONArray children) {
        try {
            JSONObject body = new JSONObject();
            body.put("cable_id", cableId);
            ApiClient.post("fiber.cores_get", body, new ApiClient.Listener() {
                @Override public void onOk(JSONObject data) {
                    MAIN.post(() -> {
                        if (!isAdded()) return;
                        JSONObject cable = data.optJSONObject("cable");
                        if (cable == null) cable = data;
                        showFiberCoresDialog(box, cable, children);
                    });
                }
                @Override public void onErr(String msg, int code) {
                    MAIN.post(() -> { if (isAdded()) Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show(); });
                }
            });
        } catch (Exception e) { Toast.makeText(requireContext(), "加载芯表失败", Toast.LENGTH_SHORT).show(); }
    }

    /**
     * Builds one block per route: a colored core header, a splice status spinner, a secondary box
     * spinner and a notes field. The four lists below are filled in the same order, so index i in
     * each of them refers to the same core when saving.
     */
    private void showFiberCoresDialog(JSONObject box, JSONObject cable, JSONArray children) {
        JSONArray routeArr = cable.optJSONArray("routes");
        if (routeArr == null) routeArr = new JSONArray();
        if (children == null) children = new JSONArray();

        ScrollView scroll = new ScrollView(requireContext());
        LinearLayout content = new LinearLayout(requireContext());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(12), dp(8), dp(12), dp(8));
        scroll.addView(content);

        final List<Spinner> stSp = new ArrayList<>();
        final List<Spinner> childSp = new ArrayList<>();
        final List<EditText> noteEd = new ArrayList<>();
        final List<Integer> coreNos = new ArrayList<>();
        // stVal and stLabel are parallel arrays. An unknown splice_status leaves the spinner at
        // index 0, which is open.
        final String[] stVal = {"open", "fused", "reserved"};
        final String[] stLabel = {"未熔", "已熔", "预留"};
        List<String> childLabels = new ArrayList<>();
        List<Integer> childIds = new ArrayList<>();
        // Index 0 is a dash meaning no secondary box, with id 0. The boxes follow in order, so
        // childLabels and childIds stay aligned.
        childLabels.add("—");
        childIds.add(0);
        for (int i = 0; i < children.length(); i++) {
            JSONObject c = children.optJSONObject(i);
            if (c == null) continue;
            childIds.add(c.optInt("id"));
            childLabels.add(c.optString("box_no", "箱" + c.optInt("id")));
        }

        for (int i = 0; i < routeArr.length(); i++) {
            JSONObject r = routeArr.optJSONObject(i);
            if (r == null) continue;
            coreNos.add(r.optInt("core_no"));
            TextView line = new TextView(requireContext());
            String coreColor = r.optString("color");
            String tube = r.optInt("tube_no") > 0
                    ? " · 管" + r.optInt("tube_no") + r.optString("tube_color") : "";
            line.setText("芯 " + r.optInt("core_no") + (coreColor.isEmpty() ? "" : " " + coreColor) + tube);
            line.setTextSize(14);
            line.setPadding(dp(8), dp(8), dp(8), dp(4));
            try {
                String bg = r.optString("color_hex");
                // A color_hex of at least 7 characters that starts with '#' paints the header, and
                // color_fg sets the text color, defaulting to white. Bad values are ignored and
                // leave the default look.
                if (bg.startsWith("#") && bg.length() >= 7) {
                    line.setBackgroundColor(Color.parseColor(bg));
                    String fg = r.optString("color_fg", "#ffffff");
                    if (fg.startsWith("#")) line.setTextColor(Color.parseColor(fg));
                }
            } catch (Exception ignored) {}
            content.addView(line);

            Spinner sp = new Spinner(requireContext());
            sp.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_dropdown_item, stLabel));
            String sv = r.optString("splice_status", "open");
            for (int k = 0; k < stVal.length; k++) if (stVal[k].equals(sv)) sp.setSelection(k);
            content.addView(sp);
            stSp.add(sp);

            Spinner spC = new Spinner(requireContext());
            spC.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_dropdown_item, childLabels));
            int cur = r.optInt("secondary_box_id", 0);
            // Selects the box whose id matches secondary_box_id, or keeps the dash when none
            // matches.
            for (int k = 0; k < childIds.size(); k++) if (childIds.get(k) == cur) { spC.setSelection(k); break; }
            content.addView(spC);
            childSp.add(spC);

            EditText eNotes = new EditText(requireContext());
            eNotes.setHint("备注");
            eNotes.setText(r.optString("notes"));
            content.addView(eNotes);
            noteEd.add(eNotes);
        }

        // A copy of childIds that the save handler uses to turn a spinner position back into a box
        // id.
        final JSONArray childIdsArr = new JSONArray();
        for (Integer id : childIds) childIdsArr.put(id);

        AlertDialog.Builder b = new AlertDialog.Builder(requireContext())
                .setTitle(cable.optString("name", "芯表")).setView(scroll)
                .setNegativeButton("关闭", null);
        if (canEditPorts) {
            b.setPositiveButton("保存", (d, w) -> {
                try {
                    JSONArray payload = new JSONArray();
                    for (int i = 0; i < coreNos.size(); i++) {
                        JSONObject core = new JSONObject();
                        core.put("core_no", coreNos.get(i));
                        // Every route shown is written back with its status, the chosen box id (0
                        // when the index is out of range) and trimmed notes, so the request lists
                        // all displayed cores.
                        core.put("splice_status", stVal[stSp.get(i).getSelectedItemPosition()]);
                        int idx = childSp.get(i).getSelectedItemPosition();
                        core.put("secondary_box_id", idx >= 0 && idx < childIdsArr.length() ? childIdsArr.optInt(idx) : 0);
                        core.put("notes", noteEd.get(i).getText().toString().trim());
                        payload.put(core);
                    }
                    JSONObject body = new JSONObject();
                    body.put("cable_id", cable.optInt("id"));
                    body.put("cores", payload);
                    ApiClient.post("fiber.cores_save", body, new ApiClient.Listener() {
                        @Override public void onOk(JSONObject res) {
                            MAIN.post(() -> {
                                if (!isAdded()) return;
                                Toast.makeText(requireContext(), "已保存", Toast.LENGTH_SHORT).show();
                                // After saving, the cable list is reopened so that its fused and
                                // fed totals refresh.
                                openFiberPanel(box);
                            });
                        }
                        @Override public void onErr(String m, int c) {
                            MAIN.post(() -> { if (isAdded()) Toast.makeText(requireContext(), m, Toast.LENGTH_SHORT).show(); });
                        }
                    });
                } catch (Exception e) { Toast.makeText(requireContext(), "保存失败", Toast.LENGTH_SHORT).show(); }
            });
        }
        b.show();
    }

    /**
     * Asks the server to create count ports for the box. It then reloads the map data, so the
     * marker snippets refresh, and reopens the box with the new ports.
     */
    private void initPorts(int boxId, int count, JSONObject box) {
        try {
            JSONObject body = new JSONObject();
            body.put("box_id", boxId);
            body.put("count", count);
            ApiClient.post("splitters.ports_init", body, new ApiClient.Listener() {
                @Override public void onOk(JSONObject data) {
                    MAIN.post(() -> {
                        if (!isAdded()) return;
                        Toast.makeText(requireContext(), "已初始化", Toast.LENGTH_SHORT).show();
                        load();
                        openBox(box);
                    });
                }
                @Override public void onErr(String msg, int code) {
                    MAIN.post(() -> { if (isAdded()) Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show(); });
                }
            });
        } catch (Exception e) { Toast.makeText(requireContext(), "失败", Toast.LENGTH_SHORT).show(); }
    }

    /**
     * Edits one port in a form dialog: status, label, notes and an optional customer found by
     * search. onDone runs after a successful save or unbind.
     */
    private void editPort(int boxId, JSONObject port, Runnable onDone) {
        LinearLayout form = new LinearLayout(requireContext());
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(20), dp(8), dp(20), dp(4));

        TextView stLbl = new TextView(requireContext());
        stLbl.setText("状态");
        form.addView(stLbl);
        String[] stVal = {"free", "used", "fault", "reserved"};
        String[] stLabel = {"空闲", "占用", "故障", "预留"};
        // A one-element array so the picker and search callbacks can change the chosen status. It
        // starts at the port's current status, or at 0, free, when the status is unknown.
        final int[] picked = {0};
        String curSt = port.optString("status", "free");
        for (int i = 0; i < stVal.length; i++) if (stVal[i].equals(curSt)) picked[0] = i;
        TextView stPicker = new TextView(requireContext());
        stPicker.setText(stLabel[picked[0]]);
        stPicker.setTextSize(16);
        stPicker.setPadding(0, dp(4), 0, dp(8));
        // The status picker is a second list dialog. Choosing an item updates both the index and
        // the shown label.
        stPicker.setOnClickListener(v -> new AlertDialog.Builder(requireContext())
                .setItems(stLabel, (d, w) -> { picked[0] = w; stPicker.setText(stLabel[w]); }).show());
        form.addView(stPicker);

        final EditText eLabel = new EditText(requireContext());
        eLabel.setHint("标签"); eLabel.setText(port.optString("label"));
        form.addView(eLabel);
        final EditText eNotes = new EditText(requireContext());
        eNotes.setHint("备注"); eNotes.setText(port.optString("notes"));
        eNotes.setMinLines(2);
        form.addView(eNotes);

        // Holds the bound customer id, where 0 means none. Picking a search hit replaces it.
        final int[] custId = {port.optInt("customer_id", 0)};
        TextView custLbl = new TextView(requireContext());
        String custName = port.optString("customer_name");
        custLbl.setText(custId[0] > 0 && !custName.isEmpty() ? "客户：" + custName : "客户：未绑定");
        custLbl.setPadding(0, dp(8), 0, dp(4));
        form.addView(custLbl);
        final EditText eCustQ = new EditText(requireContext());
        eCustQ.setHint("搜客户姓名/电话");
        form.addView(eCustQ);
        final LinearLayout custHits = new LinearLayout(requireContext());
        custHits.setOrientation(LinearLayout.VERTICAL);
        form.addView(custHits);

        // Each edit clears the old hits and sends a search for the trimmed text. Empty text sends
        // nothing.
        eCustQ.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                String q = s == null ? "" : s.toString().trim();
                custHits.removeAllViews();
                if (q.isEmpty()) return;
                try {
                    JSONObject b = new JSONObject();
                    b.put("q", q);
                    ApiClient.post("splitters.customer_search", b, new ApiClient.Listener() {
                        @Override public void onOk(JSONObject data) {
                            MAIN.post(() -> {
                                // A reply for an older query than the text now in the field is dropped.
                                if (!isAdded() || !q.equals(eCustQ.getText().toString().trim())) return;
                                custHits.removeAllViews();
                                JSONArray items = data.optJSONArray("items");
                                if (items == null) return;
                                // Each response for the current text clears the list and shows at
                                // most 8 hits.
                                for (int i = 0; i < items.length() && i < 8; i++) {
                                    final JSONObject c = items.optJSONObject(i);
                                    if (c == null) continue;
                                    TextView row = new TextView(requireContext());
                                    row.setText((c.optString("name") + " " + c.optString("phone")).trim());
                                    row.setPadding(0, dp(6), 0, dp(6));
                                    // Picking a customer binds it, clears the search field and
                                    // list, and turns a free status into used.
                                    row.setOnClickListener(v -> {
                                        custId[0] = c.optInt("id");
                                        custLbl.setText("客户：" + c.optString("name"));
                                        custHits.removeAllViews();
                                        eCustQ.setText("");
                                        if (picked[0] == 0) { picked[0] = 1; stPicker.setText(stLabel[1]); }
                                    });
                                    custHits.addView(row);
                                }
                            });
                        }
                        // A failed search leaves the hit list empty.
                        @Override public void onErr(String msg, int code) { /* ignore */ }
                    });
                } catch (Exception ignored) {}
            }
        });

        new AlertDialog.Builder(requireContext()).setTitle("记录端口 " + port.optInt("port_no")).setView(form)
                .setPositiveButton("保存", (d, w) -> {
                    try {
                        // The status is reconciled with the binding. A bound customer cannot be
                        // saved as free, and used without a customer is saved as free; fault and
                        // reserved pass through unchanged.
                        String chosen = stVal[picked[0]];
                        if (custId[0] > 0 && "free".equals(chosen)) chosen = "used";
                        if (custId[0] <= 0 && "used".equals(chosen)) chosen = "free";
                        JSONObject b = new JSONObject();
                        b.put("box_id", boxId);
                        b.put("id", port.optInt("id"));
                        b.put("port_no", port.optInt("port_no"));
                        b.put("status", chosen);
                        b.put("label", eLabel.getText() == null ? "" : eLabel.getText().toString().trim());
                        b.put("customer_id", custId[0]);
                        b.put("notes", eNotes.getText() != null ? eNotes.getText().toString().trim() : "");
                        ApiClient.post("splitters.ports_save", b, new ApiClient.Listener() {
                            @Override public void onOk(JSONObject data) {
                                MAIN.post(() -> { if (!isAdded()) return; Toast.makeText(requireContext(), "已保存", Toast.LENGTH_SHORT).show();
                                    if (onDone != null) onDone.run(); });
                            }
                            @Override public void onErr(String msg, int code) {
                                MAIN.post(() -> { if (isAdded()) Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show(); });
                            }
                        });
                    } catch (Exception e) { Toast.makeText(requireContext(), "保存失败", Toast.LENGTH_SHORT).show(); }
                })
                .setNeutralButton("解绑客户", (d, w) -> {
                    // Unbinding saves at once with status free and customer 0, keeping the typed
                    // label and notes, whatever status was picked.
                    custId[0] = 0;
                    try {
                        JSONObject b = new JSONObject();
                        b.put("box_id", boxId);
                        b.put("id", port.optInt("id"));
                        b.put("port_no", port.optInt("port_no"));
                        b.put("status", "free");
                        b.put("label", eLabel.getText() == null ? "" : eLabel.getText().toString().trim());
                        b.put("customer_id", 0);
                        b.put("notes", eNotes.getText() != null ? eNotes.getText().toString().trim() : "");
                        ApiClient.post("splitters.ports_save", b, new ApiClient.Listener() {
                            @Override public void onOk(JSONObject data) {
                                MAIN.post(() -> { if (onDone != null) onDone.run(); });
                            }
                            @Override public void onErr(String msg, int code) {
                                MAIN.post(() -> { if (isAdded()) Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show(); });
                            }
                        });
                    } catch (Exception ignored) {}
                })
                .setNegativeButton("取消", null).show();
    }

    /**
     * Asks for fine location first when it is not granted. The permission result calls back with
     * userTap=false, so the toast appears only for a direct tap.
     */
    private void enableMyLocation(boolean userTap) {
        if (aMap == null || getContext() == null) return;
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQ_LOC);
            return;
        }
        try {
            MyLocationStyle style = new MyLocationStyle();
            // Uses location type 5, with no stroke and a fully transparent radius fill.
            style.myLocationType(5);
            style.strokeWidth(0f);
            style.radiusFillColor(0x00000000);
            aMap.setMyLocationStyle(style);
            aMap.setMyLocationEnabled(true);
            if (userTap) Toast.makeText(requireContext(), "正在定位…", Toast.LENGTH_SHORT).show();
        } catch (Exception e) { Toast.makeText(requireContext(), "定位不可用", Toast.LENGTH_SHORT).show(); }
    }

    /**
     * Converts dp to pixels with the screen density. For example, 16dp at density 2.75 gives 44px.
     */
    private int dp(int dp) { return Math.round(dp * getResources().getDisplayMetrics().density); }

    @Override public void onRequestPermissionsResult(int rc, @NonNull String[] perms, @NonNull int[] grants) {
        super.onRequestPermissionsResult(rc, perms, grants);
        // Only a grant for REQ_LOC calls enableMyLocation again; a denial does nothing.
        if (rc == REQ_LOC && grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) enableMyLocation(false);
    }

    /**
     * The MapView is passed resume and pause. It is null after onDestroyView, hence the checks.
     */
    @Override public void onResume() { super.onResume(); if (mapView != null) mapView.onResume(); }

    @Override public void onPause() { if (mapView != null) mapView.onPause(); super.onPause(); }

    @Override public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) mapView.onSaveInstanceState(outState);
        // The bundle is kept after the map writes into it, so a later onViewCreated on this
        // instance can restore the map from it.
        mapSavedState = outState;
    }

    @Override public void onDestroyView() {
        // The map is destroyed before the view is torn down. aMap is set to null so that any later
        // paint call returns early.
        if (mapView != null) { MapUi.destroyMap(mapView, true); mapView = null; aMap = null; }
        super.onDestroyView();
    }
}
