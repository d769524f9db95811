/*
 * Replays one user's movements for one day. It draws each recorded point as a marker and joins
 * them with a line in list order. The user id, day and display name come from the arguments set by
 * newInstance, and the day defaults to today when absent. load() posts user_id and day to
 * tracks.day, and the returned items go to paint(), which clears the map and redraws it in full.
 * Tapping a marker shows its title and sub text with an option to navigate there.
 */
package com.evvalia.oa.ui.biz;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.evvalia.oa.R;
import com.evvalia.oa.net.ApiClient;
import com.evvalia.oa.util.MapUi;
import com.evvalia.oa.util.PhoneNav;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 轨迹回放 —— 某用户某天的轨迹（tracks.day）polyline + 轨迹点 marker（起点绿、终点红）。
 * 点标记可弹出：导航 / 关闭。
 */
public class DayTracksMapFragment extends Fragment {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private MapView mapView;
    private AMap aMap;
    private TextView hint;

    private int userId;
    private String day;
    private String name;

    /**
     * The display name is used only in the hint text and as the navigation label; it is not sent
     * to the server.
     */
    public static DayTracksMapFragment newInstance(int userId, String day, String name) {
        DayTracksMapFragment f = new DayTracksMapFragment();
        Bundle b = new Bundle();
        b.putInt("user_id", userId);
        b.putString("day", day);
        b.putString("name", name);
        f.setArguments(b);
        return f;
    }

    @Nullable @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_amap, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        Bundle b = getArguments();
        // Missing arguments fall back to user id 0 and empty strings; an empty day is then
        // replaced below.
        userId = b != null ? b.getInt("user_id", 0) : 0;
        day = b != null ? b.getString("day", "") : "";
        name = b != null ? b.getString("name", "") : "";
        if (day == null || day.isEmpty()) {
            Calendar c = Calendar.getInstance();
            // Calendar months start at zero, hence the +1; Locale.US keeps the digits ASCII, and
            // the fields are zero-padded to four, two and two digits.
            day = String.format(Locale.US, "%04d-%02d-%02d",
                    c.get(Calendar.YEAR),
                    c.get(Calendar.MONTH) + 1,
                    c.get(Calendar.DAY_OF_MONTH));
        }
        if (name == null) name = "";

        hint = v.findViewById(R.id.mapHint);
        // 轨迹图不需要搜索 / 定位按钮
        v.findViewById(R.id.mapSearch).setVisibility(View.GONE);
        v.findViewById(R.id.btnMyLoc).setVisibility(View.GONE);

        // A view rebuilt on this same instance brings a new MapView; the one it replaces is destroyed.
        MapUi.destroyMap(mapView, false);
        mapView = v.findViewById(R.id.mapView);
        // Unlike the customers map, no state is kept across a view rebuilt on this instance; only
        // savedInstanceState is used.
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        if (aMap != null) {
            MapUi.applyDefault(aMap);
            MapUi.bindLayerToggle(v.findViewById(R.id.btnLayer), aMap);
            aMap.setOnMarkerClickListener(marker -> {
                Object o = marker.getObject();
                if (o instanceof JSONObject) {
                    JSONObject p = (JSONObject) o;
                    new AlertDialog.Builder(requireContext())
                            .setTitle(p.optString("title", "轨迹点"))
                            .setMessage(p.optString("sub", ""))
                            .setPositiveButton("导航", (d, w) -> PhoneNav.navigate(requireContext(),
                                    p.optDouble("lat"), p.optDouble("lng"), name))
                            .setNegativeButton("关闭", null)
                            .show();
                }
                return true;
            });
        }

        load();
    }

    private void load() {
        hint.setText("加载轨迹…");
        try {
            JSONObject body = new JSONObject();
            body.put("user_id", userId);
            body.put("day", day);
            ApiClient.post("tracks.day", body, new ApiClient.Listener() {
                @Override public void onOk(JSONObject data) {
                    // A missing items array becomes null, which paint() handles the same way as an
                    // empty one.
                    MAIN.post(() -> paint(data.optJSONArray("items")));
                }
                @Override public void onErr(String msg, int code) {
                    MAIN.post(() -> hint.setText(msg));
                }
            });
        } catch (Exception e) { hint.setText("加载失败"); }
    }

    private void paint(JSONArray items) {
        // Also covers results that arrive after the view is destroyed, since onDestroyView nulls
        // aMap.
        if (aMap == null || !isAdded()) return;
        // Clearing the whole map removes the previous polyline as well as its markers, so a repeat
        // call never stacks overlays.
        aMap.clear();
        if (items == null || items.length() == 0) {
            hint.setText(name + " · " + day + " · 无轨迹点");
            return;
        }
        LatLngBounds.Builder b = new LatLngBounds.Builder();
        PolylineOptions line = new PolylineOptions().width(10f).color(Color.parseColor("#CF5600"));
        int drawn = 0;
        LatLng firstLl = null;
        // The last entry that is drawn: entries skipped below are passed over from the end.
        int end = items.length() - 1;
        while (end > 0 && !drawable(items.optJSONObject(end))) end--;
        for (int i = 0; i < items.length(); i++) {
            JSONObject p = items.optJSONObject(i);
            if (!drawable(p)) continue;
            LatLng ll = new LatLng(p.optDouble("lat", 0), p.optDouble("lng", 0));
            if (firstLl == null) firstLl = ll;
            // Vertices are added in list order, so the line follows the order the server returns,
            // with skipped entries simply bridged over.
            line.add(ll); b.include(ll);
            // Hue follows the drawn points: 120 (green) for the first, 0 (red) for the last, and
            // 30 (orange) in between.
            float hue = (drawn == 0) ? 120f : (i == end ? 0f : 30f);
            Marker m = aMap.addMarker(new MarkerOptions()
                    .position(ll)
                    .title(p.optString("title", "点"))
                    .icon(BitmapDescriptorFactory.defaultMarker(hue)));
            if (m != null) m.setObject(p);
            drawn++;
        }
        // A polyline needs at least two vertices, so a single point gets only its marker.
        if (drawn >= 2) aMap.addPolyline(line);
        hint.setText(name + " · " + day + " · " + drawn + " 个点 · 点标记可导航");
        try {
            // One point zooms to level 15 around it; two or more fit the bounds with 80 px
            // padding. Camera errors are ignored and the drawing is kept.
            if (drawn == 1) {
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(firstLl, 15f));
            } else if (drawn > 1) {
                aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(b.build(), 80));
            }
        } catch (Exception ignore) {}
    }

    /**
     * Entries that are not objects, and points with both coordinates near zero, are skipped, so they
     * add neither a vertex nor a marker.
     */
    private static boolean drawable(JSONObject p) {
        return p != null && !(Math.abs(p.optDouble("lat", 0)) < 1e-4 && Math.abs(p.optDouble("lng", 0)) < 1e-4);
    }

    @Override public void onResume() { super.onResume(); if (mapView != null) mapView.onResume(); }
    /**
     * Unlike the customers map, this screen never turns on the location layer, so there is none to
     * switch off here.
     */
    @Override public void onPause() { if (mapView != null) mapView.onPause(); super.onPause(); }
    @Override public void onDestroyView() {
        MapUi.detachMap(mapView, aMap);
        aMap = null;
        super.onDestroyView();
    }
    @Override public void onDestroy() {
        // The flag is true when there is no activity, the activity is finishing, or the fragment
        // is being removed, meaning the map will not be reused.
        boolean removing = getActivity() == null || getActivity().isFinishing() || isRemoving();
        MapUi.destroyMap(mapView, removing);
        mapView = null;
        super.onDestroy();
    }
}
