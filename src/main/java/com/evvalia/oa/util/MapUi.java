package com.evvalia.oa.util;

import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;

/** 地图页共用：默认样式、图层切换、解绑与销毁。 */
public final class MapUi {
    private static final int[] TYPES = {AMap.MAP_TYPE_NORMAL, AMap.MAP_TYPE_SATELLITE, AMap.MAP_TYPE_NIGHT};
    private static final String[] NAMES = {"标准", "卫星", "夜间"};

    private MapUi() {
    }

    /** The standard look every map screen starts with: the normal base map. */
    public static void applyDefault(AMap aMap) {
        if (aMap == null) return;
        aMap.setMapType(AMap.MAP_TYPE_NORMAL);
    }

    /** Each tap on the chip switches normal → satellite → night → normal; the chip names the current one. */
    public static void bindLayerToggle(TextView chip, AMap aMap) {
        if (chip == null || aMap == null) return;
        chip.setText(label(aMap.getMapType()));
        chip.setOnClickListener(v -> {
            int next = TYPES[(index(aMap.getMapType()) + 1) % TYPES.length];
            aMap.setMapType(next);
            chip.setText(label(next));
        });
    }

    /** Drops the screen's listeners and the location layer; the view lives on until destroyMap. */
    public static void detachMap(MapView mapView, AMap aMap) {
        AMap map = aMap != null ? aMap : mapView != null ? mapView.getMap() : null;
        if (map == null) return;
        try {
            map.setOnMarkerClickListener(null);
            map.setOnMapClickListener(null);
            map.setOnMapLongClickListener(null);
            map.setOnPolylineClickListener(null);
            map.setMyLocationEnabled(false);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Destroys the map view. finalTeardown tells whether the screen goes away for good; the SDK
     * needs onDestroy for every map view whose fragment is destroyed, so it is called either way.
     */
    public static void destroyMap(MapView mapView, boolean finalTeardown) {
        if (mapView == null) return;
        try {
            mapView.onDestroy();
        } catch (Throwable ignored) {
        }
    }

    private static int index(int type) {
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i] == type) return i;
        }
        return 0;
    }

    private static String label(int type) {
        return "图层：" + NAMES[index(type)];
    }
}
