/*
 * Part of the stand-in for the AMap map SDK (com.amap.api.*), a map renderer with native code that
 * cannot run on the JVM. Written from the app's calls: geodesy helpers.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

public final class AMapUtils {
    /** Mean earth radius of WGS-84, metres. */
    private static final double EARTH_RADIUS_M = 6371008.8d;

    private AMapUtils() {
    }

    /** Great-circle (haversine) distance between two points, metres. */
    public static float calculateLineDistance(LatLng a, LatLng b) {
        double phi1 = Math.toRadians(a.latitude);
        double phi2 = Math.toRadians(b.latitude);
        double dPhi = phi2 - phi1;
        double dLam = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dPhi / 2) * Math.sin(dPhi / 2)
                + Math.cos(phi1) * Math.cos(phi2) * Math.sin(dLam / 2) * Math.sin(dLam / 2);
        return (float) (2 * EARTH_RADIUS_M * Math.asin(Math.min(1d, Math.sqrt(h))));
    }
}
