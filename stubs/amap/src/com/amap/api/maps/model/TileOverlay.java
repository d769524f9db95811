/*
 * Part of the stand-in for the AMap map SDK (com.amap.api.*), a map renderer with native code that
 * cannot run on the JVM. Written from the app's calls: a tile layer that AMap.addTileOverlay put over
 * the map.
 */
package com.amap.api.maps.model;

public final class TileOverlay {
    private final TileOverlayOptions options;
    private boolean removed;

    /** Made by AMap.addTileOverlay. */
    public TileOverlay(TileOverlayOptions options) {
        this.options = options;
    }

    /** Takes the layer off its map. */
    public void remove() {
        removed = true;
    }

    /** Stand-in accessor for a run: the provider the tiles would come from, to ask it for a tile URL. */
    public TileProvider getTileProvider() {
        return options.getTileProvider();
    }

    /** Stand-in accessor: true once remove() (or AMap.clear()) took the layer off its map. */
    public boolean isRemoved() {
        return removed;
    }
}
