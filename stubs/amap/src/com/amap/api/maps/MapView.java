/*
 * Part of the stand-in for the AMap map SDK (com.amap.api.*), a map renderer with native code that
 * cannot run on the JVM. Written from the app's calls: the map's view, a plain FrameLayout that
 * layouts inflate. It draws nothing; its AMap keeps what the screen puts on the map.
 */
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final AMap map = new AMap(this);

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Restores the camera and map type that onSaveInstanceState kept, if the bundle has them. */
    public void onCreate(Bundle savedInstanceState) {
        map.restoreState(savedInstanceState);
    }

    public AMap getMap() {
        return map;
    }

    /** Nothing renders, so there is nothing to resume. */
    public void onResume() {
    }

    /** Nothing renders, so there is nothing to pause. */
    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
        map.saveState(outState);
    }

    /** No tiles are cached, so there is nothing to free. */
    public void onLowMemory() {
    }

    /** Stops the location layer. */
    public void onDestroy() {
        map.destroy();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        map.onViewSized();
    }
}
