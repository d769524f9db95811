/*
 * Displays map points on an AMap map, filters them by search text and lets the user create or edit
 * points. load posts "splitters.map_points" and keeps the full list in allPoints. Search edits and
 * loads both run filtered(), a case-insensitive substring match over box number, title, area and
 * address, and then paint, which replaces every marker and fits the camera. Tapping a marker
 * offers navigation or editing, and a long press opens a creation dialog at the pressed
 * coordinate. Both dialogs post "splitters.save" and then reload. The MapView is driven through
 * the fragment lifecycle: it is detached when the view is torn down but destroyed only in
 * onDestroy or when a new view replaces it, and my-location is switched on after permission is
 * granted and off on pause.
 */
package com.evvalia.oa.ui.biz;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.evvalia.oa.R;
import com.evvalia.oa.net.ApiClient;
import com.evvalia.oa.util.MapUi;
import com.evvalia.oa.util.PhoneNav;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplittersMapFragment extends Fragment {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Request code for the location permission prompt, matched in onRequestPermissionsResult.
     */
    private static final int REQ_LOC = 2102;

    private MapView mapView;
    private AMap aMap;
    private EditText search;
    private TextView hint;
    /**
     * Full result of the last successful load, the source for every filter pass.
     */
    private final List<JSONObject> allPoints = new ArrayList<>();
    /**
     * Markers currently on the map, each tagged with its point JSON via setObject; paint removes
     * and refills them.
     */
    private final List<Marker> markers = new ArrayList<>();
    /**
     * The bundle last passed to onSaveInstanceState, kept on the instance so a rebuilt view can
     * restore map state even when no saved state is passed in.
     */
    private android.os.Bundle mapSavedState;

    public static SplittersMapFragment create() {
        return new SplittersMapFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_amap, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        hint = view.findViewById(R.id.mapHint);
        search = view.findViewById(R.id.mapSearch);
        search.setHint("筛编号/区域/地址");
        // The button passes true so the user sees a toast when locating starts.
        view.findViewById(R.id.btnMyLoc).setOnClickListener(v -> enableMyLocation(true));
        // A view rebuilt on this same instance brings a new MapView; the one it replaces is destroyed.
        MapUi.destroyMap(mapView, false);
        mapView = view.findViewById(R.id.mapView);
        mapView.onCreate(mapSavedState != null ? mapSavedState : savedInstanceState);
        aMap = mapView.getMap();
        // When no map is available, no listeners are set, and paint and enableMyLocation return
        // early.
        if (aMap != null) {
            MapUi.applyDefault(aMap);
            MapUi.bindLayerToggle(view.findViewById(R.id.btnLayer), aMap);
            aMap.setOnMarkerClickListener(marker -> {
                Object tag = marker.getObject();
                if (tag instanceof JSONObject) {
                    showPointActions((JSONObject) tag);
                }
                // Returning true marks the click as handled, so the map's own marker-click
                // handling does not run after the dialog opens.
                return true;
            });
            aMap.setOnMapLongClickListener(ll -> showCreateDialog(ll.latitude, ll.longitude));
        }
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each text change re-filters the loaded points and repaints the markers.
                paint(filtered());
            }
        });
        ensureLocationPerm();
        load();
    }

    /**
     * Only fine location is checked, but fine and coarse are both requested; the answer comes to
     * onRequestPermissionsResult, and when already granted location is enabled without a toast.
     */
    private void ensureLocationPerm() {
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) { 
            requestPermissions(new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQ_LOC); }
        else {
            enableMyLocation(false);
        }
    }

    private void enableMyLocation(boolean showToast) {
        if (aMap == null || !isAdded()) {
            return;
        }
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(requireContext(), "请先授予定位权限", Toast.LENGTH_SHORT).show();
            // Without permission this re-requests it rather than calling enableMyLocation again,
            // so it cannot loop.
            ensureLocationPerm();
            return;
        }
        try {
            MyLocationStyle style = new MyLocationStyle();
            style.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATE);
            style.strokeColor(Color.parseColor("#331677ff"));
            style.radiusFillColor(Color.parseColor("#221677ff"));
            aMap.setMyLocationStyle(style);
            aMap.setMyLocationEnabled(true);
            if (showToast) {
                Toast.makeText(requireContext(), "正在定位…", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Any failure while setting up the location layer is reported with a toast instead of
            // crashing.
            Toast.makeText(requireContext(), "定位不可用", Toast.LENGTH_SHORT).show();
        }
    }

    private void load() {
        hint.setText("加载分光箱中…");
        try {
            ApiClient.post("splitters.map_points", new JSONObject(), new ApiClient.Listener() {
                @Override
                public void onOk(JSONObject data) {
                    MAIN.post(() -> {
                        if (!isAdded()) {
                            return;
                        }
                        // The list is replaced wholesale. Non-object entries are skipped, and a
                        // missing "points" array leaves it empty, which paint reports as having no
                        // coordinates.
                        allPoints.clear();
                        JSONArray arr = data.optJSONArray("points");
                        if (arr != null) {
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject p = arr.optJSONObject(i);
                                if (p != null) {
                                    allPoints.add(p);
                                }
                            }
                        }
                        // The current search text is applied, so a query typed during loading
                        // still filters the new data.
                        paint(filtered());
                    });
                }

                @Override
                public void onErr(String message, int code) {
                    MAIN.post(() -> {
                        if (!isAdded()) {
                            return;
                        }
                        hint.setText(message);
                        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
                    });
                }
            });
        } catch (Exception e) {
            hint.setText("加载失败");
        }
    }

    private List<JSONObject> filtered() {
        String q = search.getText() == null ? "" : search.getText().toString().trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) {
            // An empty query returns a copy of all points, so paint never holds the live list.
            return new ArrayList<>(allPoints);
        }
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject p : allPoints) {
            // Missing keys contribute empty text; e.g. box_no "A12" with area "East" gives a blob
            // containing "a12" and "east", so the query "A1" matches.
            String blob = (p.optString("box_no") + " " + p.optString("title") + " "
                    + p.optString("area") + " " + p.optString("address")).toLowerCase(Locale.ROOT);
            if (blob.contains(q)) {
                out.add(p);
            }
        }
        return out;
    }

    private void paint(List<JSONObject> points) {
        if (aMap == null) {
            return;
        }
        for (Marker m : markers) {
            m.remove();
        }
        markers.clear();
        // The hint tells "nothing loaded" apart from "nothing matches the search".
        if (points.isEmpty()) {
            hint.setText(allPoints.isEmpty() ? "暂无分光箱坐标" : "无匹配标点");
            return;
        }
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        for (JSONObject p : points) {
            double lat = p.optDouble("lat", 0);
            double lng = p.optDouble("lng", 0);
            // Points with both coordinates within 1e-4 of zero are skipped, which covers points
            // whose lat and lng are missing and default to 0.
            if (Math.abs(lat) < 1e-4 && Math.abs(lng) < 1e-4) {
                continue;
            }
            LatLng pos = new LatLng(lat, lng);
            String title = p.optString("box_no", p.optString("title", "分光箱"));
            MarkerOptions opt = new MarkerOptions()
                    .position(pos)
                    .title(title)
                    .snippet(p.optString("area") + "\n" + p.optString("address"))
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET));
            Marker m = aMap.addMarker(opt);
            // A point whose marker could not be added is neither tracked nor included in the
            // bounds.
            if (m != null) {
                m.setObject(p);
                markers.add(m);
                bounds.include(pos);
            }
        }
        // The count is the number of markers actually placed, which can be lower than the number
        // of matching points.
        hint.setText("共 " + markers.size() + " 个分光箱 · 点标记可导航/编辑 · 长按新建");
        try {
            // One marker centers at zoom 15; several fit the bounds with 80 px padding; if every
            // point was skipped, the camera stays where it is. Camera errors are ignored so the
            // markers remain.
            if (markers.size() == 1) {
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(markers.get(0).getPosition(), 15f));
            } else if (markers.size() > 1) {
                aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 80));
            }
        } catch (Exception ignored) {
        }
    }

    private void showPointActions(JSONObject p) {
        String title = p.optString("box_no", p.optString("title", "分光箱"));
        double lat = p.optDouble("lat", 0), lng = p.optDouble("lng", 0);
        // Navigation falls back to the title as its label when the point has no address.
        String addr = p.optString("address", title);
        String msg = "编号：" + title + "\n区域：" + p.optString("area", "") + "\n地址：" + addr;
        new AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton("导航", (d, w) -> PhoneNav.navigate(requireContext(), lat, lng, addr))
                .setNeutralButton("编辑", (d, w) -> showEditDialog(p))
                .setNegativeButton("关闭", null)
                .show();
    }

    private void showCreateDialog(double lat, double lng) {
        showSaveDialog(0, "", "", "", "", lat, lng);
    }

    private void showEditDialog(JSONObject p) {
        // Editing reuses the point's stored coordinates, so saving never moves a marker; only a
        // long press picks a new position.
        showSaveDialog(p.optInt("id", 0), p.optString("box_no", p.optString("title", "")),
                p.optString("area", ""), p.optString("address", ""), p.optString("remark", ""),
                p.optDouble("lat", 0), p.optDouble("lng", 0));
    }

    private void showSaveDialog(int id, String boxNo, String area, String addr, String remark, double lat, double lng) {
        LinearLayout form = new LinearLayout(requireContext());
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(20), dp(8), dp(20), dp(4));
        EditText eBoxNo = edit(form, "箱号", boxNo);
        EditText eArea = edit(form, "区域（路径）", area);
        EditText eAddr = edit(form, "地址", addr);
        EditText eRemark = edit(form, "备注", remark);
        new AlertDialog.Builder(requireContext())
                .setTitle(id > 0 ? "编辑分光箱" : "新建分光箱")
                .setView(form)
                .setPositiveButton("保存", (d, w) -> {
                    try {
                        JSONObject body = new JSONObject();
                        // The id is sent only for an existing point, so a create request carries
                        // no id at all.
                        if (id > 0) {
                            body.put("id", id);
                        }
                        body.put("box_no", text(eBoxNo));
                        body.put("area", text(eArea));
                        body.put("address", text(eAddr));
                        body.put("remark", text(eRemark));
                        // The same coordinates are sent under both key pairs.
                        body.put("lat", lat);
                        body.put("lng", lng);
                        body.put("loc_lat", lat);
                        body.put("loc_lng", lng);
                        ApiClient.post("splitters.save", body, new ApiClient.Listener() {
                            @Override
                            public void onOk(JSONObject data) {
                                MAIN.post(() -> {
                                    if (!isAdded()) {
                                        return;
                                    }
                                    Toast.makeText(requireContext(), "已保存", Toast.LENGTH_SHORT).show();
                                    // Reloading rebuilds every marker and reapplies the current
                                    // filter.
                                    load();
                                });
                            }

                            @Override
                            public void onErr(String message, int code) {
                                MAIN.post(() -> { if (isAdded()) Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show(); });
                            }
                        });
                    } catch (Exception e) {
                        // Reached only if building the JSON body or posting fails synchronously.
                        Toast.makeText(requireContext(), "保存失败", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Each field is appended to the form as it is created, so the call order sets the field order.
     */
    private EditText edit(LinearLayout form, String hint, String value) {
        EditText e = new EditText(requireContext());
        e.setHint(hint);
        e.setText(value);
        e.setTextSize(15);
        e.setPadding(dp(8), dp(10), dp(8), dp(10));
        form.addView(e);
        return e;
    }

    private String text(EditText e) {
        return e.getText() == null ? "" : e.getText().toString().trim();
    }

    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result, fine location (the first permission requested), decides whether
        // location is enabled.
        if (requestCode == REQ_LOC && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            enableMyLocation(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onPause() {
        if (aMap != null) {
            try {
                // My-location is switched off while the fragment is paused; onResume does not turn
                // it back on, but the location button does.
                aMap.setMyLocationEnabled(false);
            } catch (Throwable ignored) {
            }
        }
        if (mapView != null) {
            mapView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The map is only detached here, because the MapView is destroyed later. The markers
        // belonged to the old map, and a null aMap makes paint and enableMyLocation no-ops until a
        // new view arrives.
        MapUi.detachMap(mapView, aMap);
        markers.clear();
        aMap = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The current MapView is destroyed here, so it outlives view teardown.
        MapUi.destroyMap(mapView, true);
        mapView = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(@NonNull android.os.Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null) {
            try {
                mapView.onSaveInstanceState(outState);
                // The outState bundle itself is kept for the next onCreate of a rebuilt map view.
                mapSavedState = outState;
            } catch (Throwable ignored) {
            }
        }
    }
}
