/*
 * Part of the stand-in for the AMap map SDK (com.amap.api.*), a map renderer with native code that
 * cannot run on the JVM. Written from the app's calls: a marker that AMap.addMarker put on the map.
 */
package com.amap.api.maps.model;

public final class Marker {
    private final MarkerOptions options;
    private Object object;
    private boolean removed;
    private boolean infoWindowShown;

    /** Made by AMap.addMarker; the options are the ones the screen passed. */
    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public String getSnippet() {
        return options.getSnippet();
    }

    public MarkerOptions getOptions() {
        return options;
    }

    /** Any object the app hangs on the marker (the click listeners read it back). */
    public void setObject(Object object) {
        this.object = object;
    }

    public Object getObject() {
        return object;
    }

    /** Takes the marker off its map. */
    public void remove() {
        removed = true;
        infoWindowShown = false;
    }

    /** Stand-in accessor: true once remove() (or AMap.clear()) took the marker off its map. */
    public boolean isRemoved() {
        return removed;
    }

    public void showInfoWindow() {
        if (!removed) {
            infoWindowShown = true;
        }
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
