/*
 * Part of the stand-in for the AMap map SDK (com.amap.api.*), a map renderer with native code that
 * cannot run on the JVM. Written from the app's calls: how the location layer (AMap
 * setMyLocationEnabled) behaves. The type numbers are the SDK's: 0 show only, 1 locate once and move
 * the camera there, 2-4 keep the camera on each fix, 5-7 update the dot without moving the camera.
 */
package com.amap.api.maps.model;

public final class MyLocationStyle {
    public static final int LOCATION_TYPE_LOCATE = 1;

    /** The SDK's default type is 4 (follow the fixes, camera on the dot). */
    private int myLocationType = 4;
    private float strokeWidth = 1f;
    private int strokeColor = 0xFF3A8EE6;
    private int radiusFillColor = 0x1A3A8EE6;

    public MyLocationStyle() {
    }

    public MyLocationStyle myLocationType(int type) {
        this.myLocationType = type;
        return this;
    }

    /** Outline width of the accuracy circle. */
    public MyLocationStyle strokeWidth(float width) {
        this.strokeWidth = width;
        return this;
    }

    /** Outline colour of the accuracy circle. */
    public MyLocationStyle strokeColor(int color) {
        this.strokeColor = color;
        return this;
    }

    /** Fill colour of the accuracy circle. */
    public MyLocationStyle radiusFillColor(int color) {
        this.radiusFillColor = color;
        return this;
    }

    public int getMyLocationType() {
        return myLocationType;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getRadiusFillColor() {
        return radiusFillColor;
    }
}
