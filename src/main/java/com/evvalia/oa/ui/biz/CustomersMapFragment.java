/*
 * Shows customers as labelled pins on a map and lets the user act on one by tapping it. load()
 * fetches every point once from customers.map_points into allPoints. After that, each edit in the
 * search box runs filtered() and then paint(), which replaces the markers and refits the camera.
 * Every marker carries its source JSONObject, so a tap opens showPointActions for that customer.
 * The map and its markers belong to the current view: onDestroyView clears them, and mapSavedState
 * carries map state across a view rebuilt on the same fragment instance.
 */
package com.evvalia.oa.ui.biz;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.evvalia.oa.ModuleActivity;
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
 * 客户地图版 —— 数据来自 customers.map_points。
 * 点击标点可弹出：导航 / 拨打电话 / 查看详情。
 */
public class CustomersMapFragment extends Fragment {

    /**
     * Network callbacks can arrive off the main thread; every view update from load() is posted
     * through this handler first.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Request code for the location permission prompt; onRequestPermissionsResult reacts only to
     * results carrying it.
     */
    private static final int REQ_LOC = 2101;

    private MapView mapView;
    private AMap aMap;
    private EditText search;
    private TextView hint;
    /**
     * Bundle kept from the last onSaveInstanceState, so a view recreated on this same instance can
     * restore its map from it.
     */
    private Bundle mapSavedState;

    /**
     * Full, unfiltered result of the last successful load; filtered() always reads from here and
     * never from the markers.
     */
    private final List<JSONObject> allPoints = new ArrayList<>();
    /**
     * Markers currently on the map, each tagged with its point; paint() removes all of them before
     * adding new ones.
     */
    private final List<Marker> markers = new ArrayList<>();

    public static CustomersMapFragment create() {
        return new CustomersMapFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_amap, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        hint = v.findViewById(R.id.mapHint);
        search = v.findViewById(R.id.mapSearch);
        search.setHint("筛姓名/电话/账号/地址");

        v.findViewById(R.id.btnMyLoc).setOnClickListener(x -> enableMyLocation(true));

        // A view rebuilt on this same instance brings a new MapView; the one it replaces is destroyed.
        MapUi.destroyMap(mapView, false);
        mapView = v.findViewById(R.id.mapView);
        // The kept bundle takes priority over savedInstanceState because it is newer when only the
        // view, not the fragment, was rebuilt.
        mapView.onCreate(mapSavedState != null ? mapSavedState : savedInstanceState);
        aMap = mapView.getMap();
        if (aMap != null) {
            MapUi.applyDefault(aMap);
            MapUi.bindLayerToggle(v.findViewById(R.id.btnLayer), aMap);
            aMap.setOnMarkerClickListener(marker -> {
                Object o = marker.getObject();
                if (o instanceof JSONObject) showPointActions((JSONObject) o);
                // Returning true marks the tap as handled, so the action dialog replaces the map's
                // own marker-click behaviour.
                return true;
            });
        }

        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Filtering runs on every edit against the in-memory points; no request is sent while
            // typing.
            @Override public void afterTextChanged(Editable s) { paint(filtered()); }
        });

        // Permission is checked before the fetch; the location layer is only turned on here if
        // permission is already granted, and otherwise after the user answers the prompt.
        ensureLocationPerm();
        load();
    }

    private void ensureLocationPerm() {
        // Only the fine permission is checked, but both fine and coarse are requested together.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_LOC);
        } else {
            enableMyLocation(false);
        }
    }

    /**
     * With showToast false this runs silently after a grant; the locate button passes true to
     * confirm the tap.
     */
    private void enableMyLocation(boolean showToast) {
        // Guards against taps or permission results that arrive after the view is gone or the
        // fragment is detached.
        if (aMap == null || !isAdded()) return;
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(requireContext(), "请先授予定位权限", Toast.LENGTH_SHORT).show();
            // Without permission this re-asks rather than failing silently, so each tap on the
            // locate button can prompt again.
            ensureLocationPerm();
            return;
        }
        try {
            MyLocationStyle myLocationStyle = new MyLocationStyle();
            myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATE);
            myLocationStyle.strokeColor(Color.parseColor("#331677ff"));
            myLocationStyle.radiusFillColor(Color.parseColor("#221677ff"));
            aMap.setMyLocationStyle(myLocationStyle);
            aMap.setMyLocationEnabled(true);
            if (showToast) Toast.makeText(requireContext(), "正在定位…", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(requireContext(), "定位不可用", Toast.LENGTH_SHORT).show();
        }
    }

    private void load() {
        hint.setText("加载标点中…");
        try {
            ApiClient.post("customers.map_points", new JSONObject(), new ApiClient.Listener() {
                @Override public void onOk(JSONObject data) {
                    MAIN.post(() -> {
                        // The fragment may have been detached while the request was in flight; the
                        // result is then dropped.
                        if (!isAdded()) return;
                        allPoints.clear();
                        JSONArray arr = data.optJSONArray("points");
                        if (arr != null) {
                            // Entries that are not JSON objects are skipped, so allPoints holds
                            // objects only.
                            for (int i = 0; i < arr.length(); i++) { JSONObject o = arr.optJSONObject(i); if (o != null) allPoints.add(o); }
                        }
                        // The current search text is applied at once, so a query typed before the
                        // data arrived still takes effect.
                        paint(filtered());
                    });
                }
                @Override public void onErr(String msg, int code) {
                    MAIN.post(() -> {
                        if (!isAdded()) return;
                        hint.setText(msg);
                        Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show();
                    });
                }
            });
        } catch (Exception e) { hint.setText("加载失败"); }
    }

    private List<JSONObject> filtered() {
        // The query is trimmed and lower-cased with Locale.ROOT, the same as the searched text, so
        // matching ignores case regardless of the device language.
        String q = search.getText() == null ? "" : search.getText().toString().trim().toLowerCase(Locale.ROOT);
        // An empty query returns a copy of every point, not the list itself, so paint() never
        // works on allPoints directly.
        if (q.isEmpty()) return new ArrayList<>(allPoints);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : allPoints) {
            // Name, phone, account, address and area are joined with spaces into one string, and
            // the query must appear as a substring of it; a missing field adds an empty string.
            String blob = (o.optString("name") + " " + o.optString("phone") + " "
                    + o.optString("account") + " " + o.optString("address") + " "
                    + o.optString("area")).toLowerCase(Locale.ROOT);
            if (blob.contains(q)) out.add(o);
        }
        return out;
    }

    private void paint(List<JSONObject> list) {
        if (aMap == null) return;
        for (Marker m : markers) m.remove();
        markers.clear();

        // The hint tells apart "nothing loaded" (allPoints empty) from "nothing matches the
        // query".
        if (list.isEmpty()) {
            hint.setText(allPoints.isEmpty() ? "暂无带坐标客户" : "无匹配标点");
            return;
        }

        LatLngBounds.Builder b = new LatLngBounds.Builder();
        for (JSONObject p : list) {
            double lat = p.optDouble("lat", 0), lng = p.optDouble("lng", 0);
            // Points with both coordinates within 1e-4 of zero get no marker and do not widen the
            // bounds.
            if (Math.abs(lat) < 1e-4 && Math.abs(lng) < 1e-4) continue;
            LatLng ll = new LatLng(lat, lng);
            Bitmap labelBitmap = buildLabelBitmap(requireContext(), p);
            BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(labelBitmap);
            MarkerOptions mo = new MarkerOptions()
                    .position(ll).anchor(0.08f, 0.5f).icon(icon);
            Marker m = aMap.addMarker(mo);
            if (m != null) {
                m.setObject(p);
                markers.add(m); b.include(ll);
            }
        }
        // The count is of markers actually added, so skipped zero points and failed additions are
        // left out.
        hint.setText("共 " + markers.size() + " 个标点");

        try {
            // One marker zooms to level 15 on it; two or more fit the camera to their bounds with
            // 80 px padding. Any camera failure is ignored and the markers stay as drawn.
            if (markers.size() == 1) {
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(markers.get(0).getPosition(), 15f));
            } else if (markers.size() > 1) {
                aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(b.build(), 80));
            }
        } catch (Exception ignore) {}
    }

    /**
     * Draws a pin image: a round dot on the left and, to its right, a rounded box with up to three
     * lines (name, then phone and account when present).
     */
    private static Bitmap buildLabelBitmap(Context context, JSONObject p) {
        float density = context.getResources().getDisplayMetrics().density;
        List<String> lines = new ArrayList<>();
        String name = p.optString("name", "客户").trim();
        if (name.isEmpty()) name = "客户";
        lines.add(name);

        String phone = p.optString("phone", "").trim();
        if (!phone.isEmpty()) lines.add(phone);

        String account = p.optString("account", "").trim();
        // When account is blank, broadband_account is used in its place; the line is shown only if
        // one of them is non-empty.
        if (account.isEmpty()) account = p.optString("broadband_account", "").trim();
        if (!account.isEmpty()) lines.add(account);

        Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        titlePaint.setColor(Color.parseColor("#CF5600"));
        titlePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        titlePaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12f,
                context.getResources().getDisplayMetrics()));

        Paint subPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        subPaint.setColor(Color.parseColor("#333333"));
        subPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11f,
                context.getResources().getDisplayMetrics()));

        // textW ends as the widest line in pixels; the first line is measured with the larger bold
        // paint and the rest with the smaller one.
        float textW = 0f;
        Paint[] paints = new Paint[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            Paint tp = (i == 0) ? titlePaint : subPaint;
            paints[i] = tp;
            textW = Math.max(textW, tp.measureText(lines.get(i)));
        }

        float padH = 6f * density;
        float padW = 8f * density;
        float lineGap = 2f * density;
        float dot = 12f * density;
        float boxLeft = dot + 6f * density;
        // Every line's height uses the title paint's font spacing, the taller of the two, so the
        // box fits all lines. At density 2 with two lines of spacing F, this is 2F + 24 + 4 px.
        float boxTextH = lines.size() * titlePaint.getFontSpacing()
                + padH * 2
                + Math.max(0, lines.size() - 1) * lineGap;
        // 文本宽度最多 160dp，超出部分截断加省略号
        float boxW = Math.min(textW, 160f * density) + padW * 2;
        // Example at density 2 with a widest line of 200 px: boxW = min(200, 320) + 32 = 232,
        // boxLeft = 24 + 12 = 36, so w = 36 + 232 + 4 = 272 px.
        float w = Math.round(boxLeft + boxW + 2f * density);
        // The height is at least the dot plus 4 dp, so a very short box still leaves room for the
        // dot.
        float h = Math.round(Math.max(dot + 4f * density, boxTextH + 2f * density));
        Bitmap bmp = Bitmap.createBitmap((int) w, (int) h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int verified = p.optInt("verified", 0);
        dotPaint.setColor(verified == 1 ? Color.parseColor("#1677FF") : Color.parseColor("#CF5600"));
        float cx = 1f * density + dot / 2f;
        // The dot is centred vertically, matching the 0.5 vertical anchor used in paint().
        float cy = h / 2f;
        canvas.drawCircle(cx, cy, dot / 2f, dotPaint);
        Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(2f * density);
        ring.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, dot / 2f - density, ring);

        // The box is centred vertically in the bitmap, so the dot lines up with the middle of the
        // text.
        float top = (h - boxTextH) / 2f;
        RectF r = new RectF(boxLeft, top, boxLeft + boxW, top + boxTextH);
        float corner = 8f * density;
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(Color.parseColor("#F5FFFFFF"));
        canvas.drawRoundRect(r, corner, corner, fill);
        Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(1f * density);
        stroke.setColor(Color.parseColor("#59F0984A"));
        canvas.drawRoundRect(r, corner, corner, stroke);

        float tx = boxLeft + padW;
        // Subtracting ascent, which is negative, moves the first baseline down so the top of the
        // text sits at the padding.
        float ty = top + padH - titlePaint.ascent();
        for (int i = 0; i < lines.size(); i++) {
            Paint tp = paints[i];
            String t = lines.get(i);
            if (tp.measureText(t) > boxW - padW * 2) {
                // Characters are dropped one at a time from the end until text plus ellipsis fits
                // the inner width, but at least one character is kept.
                while (t.length() > 1 && tp.measureText(t + "…") > boxW - padW * 2) {
                    t = t.substring(0, t.length() - 1);
                }
                t = t + "…";
            }
            canvas.drawText(t, tx, ty, tp);
            ty += titlePaint.getFontSpacing() + lineGap;
        }
        return bmp;
    }

    /**
     * The menu holds navigate always, call only with a non-blank phone, and details only with a
     * positive id; the address for navigation falls back to the name.
     */
    private void showPointActions(JSONObject p) {
        final String name = p.optString("name", "客户");
        final String phone = p.optString("phone", "");
        final double lat = p.optDouble("lat", 0), lng = p.optDouble("lng", 0);
        final int id = p.optInt("id", 0);
        final String address = p.optString("address", name);

        List<String> items = new ArrayList<>();
        items.add("导航前往");
        if (phone != null && !phone.trim().isEmpty()) items.add("拨打电话");
        if (id > 0) items.add("客户详情");
        String[] arr = items.toArray(new String[0]);

        new AlertDialog.Builder(requireContext())
                .setTitle(name)
                .setItems(arr, (d, which) -> {
                    // Because items appear only sometimes, a position does not map to a fixed
                    // action; the chosen label is compared as text instead.
                    String act = arr[which];
                    if ("导航前往".equals(act)) {
                        PhoneNav.navigate(requireContext(), lat, lng, address);
                    } else if ("拨打电话".equals(act)) {
                        PhoneNav.dial(requireContext(), phone);
                    } else if ("客户详情".equals(act) && id > 0) {
                        ModuleActivity.openDetail(requireContext(),
                                "customer_detail", "客户详情", id);
                    }
                })
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int code, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(code, permissions, grantResults);
        // Only a granted first result (the fine permission) turns on the location layer; a denial
        // changes nothing until the locate button is tapped.
        if (code == REQ_LOC && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            enableMyLocation(false);
        }
    }

    @Override public void onResume() { super.onResume(); if (mapView != null) mapView.onResume(); }
    @Override public void onPause() {
        // The location layer is switched off before the map pauses; it comes back only through
        // enableMyLocation.
        if (aMap != null) { try { aMap.setMyLocationEnabled(false); } catch (Throwable ignored) {} }
        if (mapView != null) mapView.onPause();
        super.onPause();
    }
    @Override public void onDestroyView() {
        MapUi.detachMap(mapView, aMap);
        // Markers belong to the detached map, and aMap is nulled so any late paint() call returns
        // early.
        markers.clear();
        aMap = null;
        super.onDestroyView();
    }
    @Override public void onDestroy() {
        // The flag tells destroyMap whether the fragment is going away for good: there is no
        // activity, the activity is finishing, or the fragment is being removed.
        boolean removing = getActivity() == null || getActivity().isFinishing() || isRemoving();
        MapUi.destroyMap(mapView, removing);
        mapView = null;
        super.onDestroy();
    }
    @Override
    public void onSaveInstanceState(@NonNull Bundle out) {
        super.onSaveInstanceState(out);
        if (mapView != null) {
            // The same bundle is kept in mapSavedState, so onViewCreated can restore from it if
            // only the view is rebuilt.
            try { mapView.onSaveInstanceState(out); mapSavedState = out; }
            catch (Throwable ignored) {}
        }
    }
}
