/*
 * Part of the stand-in for the AMap map SDK (com.amap.api.*), a map renderer with native code that
 * cannot run on the JVM. Written from the app's calls: a marker icon, either the default pin in a hue
 * or a bitmap the app drew. Nothing is drawn here.
 */
package com.amap.api.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final float hue;
    private final Bitmap bitmap;

    BitmapDescriptor(float hue, Bitmap bitmap) {
        this.hue = hue;
        this.bitmap = bitmap;
    }

    /** The bitmap given to fromBitmap, or null for a default pin. */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /** Stand-in accessor for a run: the hue of a default pin (0..360), NaN for a bitmap icon. */
    public float getHue() {
        return hue;
    }
}
