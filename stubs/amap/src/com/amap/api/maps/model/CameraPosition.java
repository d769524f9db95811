/*
 * Part of the stand-in for the AMap map SDK (com.amap.api.*), a map renderer with native code that
 * cannot run on the JVM. Written from the app's calls: what AMap.getCameraPosition() reports, so a
 * run can read where a screen moved the camera.
 */
package com.amap.api.maps.model;

public final class CameraPosition {
    /** The point at the centre of the map view. */
    public final LatLng target;
    /** The zoom level, 3 (whole country) to 20 (street). */
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public String toString() {
        return "target=" + target + ", zoom=" + zoom;
    }
}
