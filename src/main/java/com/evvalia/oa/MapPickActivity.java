/*
 * Lets the user pick a point on an AMap map and returns it. The chosen point lives in picked and
 * its marker. pick sets both, from a map tap, the given point or the saved state, and confirm
 * returns only once there is one. The MapView's lifecycle methods are called from the activity's
 * own. Location permission goes through a launcher registered in onCreate, and a grant leads
 * straight back into locateMe.
 */
package com.evvalia.oa;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;

import java.util.Locale;

/**
 * 地图选点：点地图选一个点，确定后以 double 附加值 "lat"/"lng" 带回（RESULT_OK），取消为 RESULT_CANCELED。
 * 传入的点有效时先选中它并居中；否则按当前位置居中。
 */
public class MapPickActivity extends AppCompatActivity {

    /**
     * Used both to frame the given point and when waiting for the current location.
     */
    private static final float PICK_ZOOM = 16f;

    /** lat/lng may be null (no point yet); they are put only when both are given. */
    public static Intent intent(Context context, Double lat, Double lng, String title) {
        Intent intent = new Intent(context, MapPickActivity.class);
        if (lat != null && lng != null) {
            intent.putExtra("lat", lat.doubleValue());
            intent.putExtra("lng", lng.doubleValue());
        }
        intent.putExtra("title", title);
        return intent;
    }

    private MapView mapView;
    private AMap aMap;
    private TextView coordText;
    private Marker pickMarker;
    /**
     * Null until a point is picked; confirm refuses while it is null, and onSaveInstanceState
     * keeps it across recreation.
     */
    private LatLng picked;
    private ActivityResultLauncher<String> locationPerm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_pick);
        // Registered in onCreate, since a launcher must be registered before the activity starts;
        // locateMe at the end of onCreate may already launch it.
        locationPerm = registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
            if (granted) {
                locateMe();
            } else {
                Toast.makeText(this, "未获得定位权限，请在地图上点选位置", Toast.LENGTH_SHORT).show();
            }
        });

        String title = getIntent().getStringExtra("title");
        ((TextView) findViewById(R.id.pickTitle)).setText(title == null || title.isEmpty() ? "地图选点" : title);
        coordText = findViewById(R.id.coordText);
        findViewById(R.id.btnOk).setOnClickListener(v -> confirm());
        findViewById(R.id.btnCancel).setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        findViewById(R.id.btnMyLoc).setOnClickListener(v -> locateMe());

        mapView = findViewById(R.id.mapView);
        // The map restores its own camera from the saved state.
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        aMap.setOnMapClickListener(this::pick);

        // A restored pick wins over the intent's point; the camera is left to the map's own
        // restore and the current location is not asked for again.
        if (savedInstanceState != null && savedInstanceState.containsKey("picked_lat")) {
            pick(new LatLng(savedInstanceState.getDouble("picked_lat"), savedInstanceState.getDouble("picked_lng")));
            return;
        }
        LatLng given = givenPoint();
        if (given != null) {
            // The given point counts as picked, so OK confirms it unchanged.
            pick(given);
            // The camera moves after pick so that the marker is centred at PICK_ZOOM.
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(given, PICK_ZOOM));
        } else {
            coordText.setText("点按地图选取位置");
            // Sets only the zoom; the centre moves once the location layer finds the device.
            aMap.moveCamera(CameraUpdateFactory.zoomTo(PICK_ZOOM));
            locateMe();
        }
    }

    /** The point from the intent, or null when none came or it is NaN or (0, 0). */
    private LatLng givenPoint() {
        Intent in = getIntent();
        if (!in.hasExtra("lat") || !in.hasExtra("lng")) {
            return null;
        }
        double lat = in.getDoubleExtra("lat", 0);
        double lng = in.getDoubleExtra("lng", 0);
        // Both parts under 1e-4 degrees, about 11 m, count as no point: (0.00005, 0.00003) is
        // dropped while (0.00005, 12.5) is kept.
        if (Double.isNaN(lat) || Double.isNaN(lng) || (Math.abs(lat) < 1e-4 && Math.abs(lng) < 1e-4)) {
            return null;
        }
        return new LatLng(lat, lng);
    }

    /** Centres the map once on the current location through the map's location layer. */
    private void locateMe() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Asks and returns; on a grant the launcher's callback calls locateMe again.
            locationPerm.launch(Manifest.permission.ACCESS_FINE_LOCATION);
            return;
        }
        MyLocationStyle style = new MyLocationStyle();
        style.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATE);
        aMap.setMyLocationStyle(style);
        aMap.setMyLocationEnabled(true);
    }

    private void pick(LatLng point) {
        picked = point;
        // The previous marker is removed first, so the map shows one marker at most.
        if (pickMarker != null) {
            pickMarker.remove();
        }
        pickMarker = aMap.addMarker(new MarkerOptions().position(point).title("选定位置"));
        // Locale.US keeps the dot as decimal separator whatever the device language, e.g. "已选
        // 31.230416, 121.473701".
        coordText.setText(String.format(Locale.US, "已选 %.6f, %.6f", point.latitude, point.longitude));
    }

    private void confirm() {
        // Without a point the screen stays open and shows the prompt both in the coordinate line
        // and as a toast.
        if (picked == null) {
            coordText.setText("请在地图上点选位置");
            Toast.makeText(this, "请在地图上点选位置", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent data = new Intent();
        data.putExtra("lat", picked.latitude);
        data.putExtra("lng", picked.longitude);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        // The map is paused before the activity's own pause, and destroyed before its destroy.
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
        // Saved only when a point exists; onCreate checks for "picked_lat" before restoring.
        if (picked != null) {
            outState.putDouble("picked_lat", picked.latitude);
            outState.putDouble("picked_lng", picked.longitude);
        }
    }

    @Override
    protected void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }
}
