/*
 * Part of the stand-in for the AMap map SDK (com.amap.api.*), a map renderer with native code that
 * cannot run on the JVM. Written from the app's calls: a line that AMap.addPolyline put on the map.
 * A polyline is one object: the click listener gets the very instance addPolyline returned.
 */
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Polyline {
    private final List<LatLng> points;
    private final float width;
    private final int color;
    private final float zIndex;
    private boolean removed;

    /** Made by AMap.addPolyline from the options as they are at that moment. */
    public Polyline(PolylineOptions options) {
        this.points = Collections.unmodifiableList(new ArrayList<>(options.getPoints()));
        this.width = options.getWidth();
        this.color = options.getColor();
        this.zIndex = options.getZIndex();
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }

    public float getZIndex() {
        return zIndex;
    }

    /** Takes the line off its map. */
    public void remove() {
        removed = true;
    }

    /** Stand-in accessor: true once remove() (or AMap.clear()) took the line off its map. */
    public boolean isRemoved() {
        return removed;
    }
}
