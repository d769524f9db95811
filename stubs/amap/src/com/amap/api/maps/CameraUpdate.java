/*
 * Part of the stand-in for the AMap map SDK (com.amap.api.*), a map renderer with native code that
 * cannot run on the JVM. Written from the app's calls: a camera move made by CameraUpdateFactory and
 * carried out by AMap.moveCamera.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdate {
    /** Centre, or NaN zoom to keep the zoom; null target keeps the centre. */
    final LatLng target;
    final float zoom;
    /** A box to fit into the view with padding pixels on each side; null for the other kinds. */
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }
}
