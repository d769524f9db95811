/*
 * Part of the stand-in for the AMap map SDK (com.amap.api.*), a map renderer with native code that
 * cannot run on the JVM. Written from the app's calls. Nothing is drawn and nothing goes over the
 * network: the map keeps the markers, lines, areas and tile layers a screen adds, its camera, map
 * type, location layer and listeners, so that a run can read what a screen put on the map and tap it
 * (performMapClick, performMapLongClick, performMarkerClick, performPolylineClick).
 * The camera uses the Web Mercator projection with 256-pixel tiles. The location layer reads
 * Android's LocationManager (GPS and network fixes) and takes their coordinates as they come.
 */
package com.amap.api.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.maps.model.TileOverlay;
import com.amap.api.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_NIGHT = 3;

    public interface OnMarkerClickListener {
        /** True when the click is handled; false lets the map show the marker's info window. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    /** A new map looks at Tian'anmen, Beijing, at zoom 10, as the SDK's does. */
    private static final LatLng DEFAULT_TARGET = new LatLng(39.90923, 116.397428);
    private static final float DEFAULT_ZOOM = 10f;
    private static final float MIN_ZOOM = 3f;
    private static final float MAX_ZOOM = 20f;
    /** At zoom z the world is TILE_PX * 2^z pixels wide. */
    private static final double TILE_PX = 256d;
    private static final double MAX_MERCATOR_LAT = 85.05112878d;
    private static final String[] LOCATION_PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private static final String STATE_LAT = "amap.camera.lat";
    private static final String STATE_LNG = "amap.camera.lng";
    private static final String STATE_ZOOM = "amap.camera.zoom";
    private static final String STATE_MAP_TYPE = "amap.map_type";

    private final MapView view;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<TileOverlay> tileOverlays = new ArrayList<>();

    private LatLng target = DEFAULT_TARGET;
    private float zoom = DEFAULT_ZOOM;
    /** A fit to a box asked for before the view had a size; done once it has one. */
    private CameraUpdate pendingFit;
    private int mapType = MAP_TYPE_NORMAL;

    private OnMarkerClickListener markerClickListener;
    private OnPolylineClickListener polylineClickListener;
    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;

    private MyLocationStyle myLocationStyle = new MyLocationStyle();
    private boolean myLocationEnabled;
    private boolean listening;
    private boolean centredOnFix;
    private Location myLocation;
    private final LocationListener locationListener = this::onLocationFix;

    AMap(MapView view) {
        this.view = view;
    }

    // ---- overlays ----

    public final Marker addMarker(MarkerOptions options) {
        Marker m = new Marker(options);
        markers.add(m);
        return m;
    }

    public final Polyline addPolyline(PolylineOptions options) {
        Polyline p = new Polyline(options);
        polylines.add(p);
        return p;
    }

    public final Polygon addPolygon(PolygonOptions options) {
        Polygon p = new Polygon(options);
        polygons.add(p);
        return p;
    }

    public final TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay t = new TileOverlay(options);
        tileOverlays.add(t);
        return t;
    }

    /** Takes every marker, line, area and tile layer off the map; the location layer stays. */
    public final void clear() {
        for (Marker m : markers) {
            m.remove();
        }
        for (Polyline p : polylines) {
            p.remove();
        }
        for (Polygon p : polygons) {
            p.remove();
        }
        for (TileOverlay t : tileOverlays) {
            t.remove();
        }
        markers.clear();
        polylines.clear();
        polygons.clear();
        tileOverlays.clear();
    }

    /** Stand-in accessor for a run: every marker on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        markers.removeIf(Marker::isRemoved);
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    /**
     * The markers inside the part of the map the view shows at the current camera; none before the
     * view has a size.
     */
    public List<Marker> getMapScreenMarkers() {
        List<Marker> out = new ArrayList<>();
        int w = view.getWidth();
        int h = view.getHeight();
        if (w == 0 || h == 0) {
            return out;
        }
        double world = TILE_PX * Math.pow(2, zoom);
        double cx = mercatorX(target.longitude) * world;
        double cy = mercatorY(target.latitude) * world;
        for (Marker m : getMarkers()) {
            LatLng p = m.getPosition();
            double dx = mercatorX(p.longitude) * world - cx;
            double dy = mercatorY(p.latitude) * world - cy;
            if (Math.abs(dx) <= w / 2d && Math.abs(dy) <= h / 2d) {
                out.add(m);
            }
        }
        return out;
    }

    /** Stand-in accessor for a run: every line on the map, in the order they were added. */
    public List<Polyline> getPolylines() {
        polylines.removeIf(Polyline::isRemoved);
        return Collections.unmodifiableList(new ArrayList<>(polylines));
    }

    /** Stand-in accessor for a run: every area on the map, in the order they were added. */
    public List<Polygon> getPolygons() {
        polygons.removeIf(Polygon::isRemoved);
        return Collections.unmodifiableList(new ArrayList<>(polygons));
    }

    /** Stand-in accessor for a run: every tile layer on the map, in the order they were added. */
    public List<TileOverlay> getTileOverlays() {
        tileOverlays.removeIf(TileOverlay::isRemoved);
        return Collections.unmodifiableList(new ArrayList<>(tileOverlays));
    }

    // ---- camera and map type ----

    public final void moveCamera(CameraUpdate update) {
        if (update.bounds != null) {
            if (view.getWidth() == 0 || view.getHeight() == 0) {
                pendingFit = update;
                return;
            }
            pendingFit = null;
            fit(update.bounds, update.padding);
            return;
        }
        pendingFit = null;
        if (update.target != null) {
            target = update.target;
        }
        if (!Float.isNaN(update.zoom)) {
            zoom = clampZoom(update.zoom);
        }
    }

    public final CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    public final void setMapType(int type) {
        mapType = type;
    }

    public final int getMapType() {
        return mapType;
    }

    /** The view got its size: a fit that waited for it is done now. */
    void onViewSized() {
        if (pendingFit != null && view.getWidth() > 0 && view.getHeight() > 0) {
            CameraUpdate u = pendingFit;
            pendingFit = null;
            fit(u.bounds, u.padding);
        }
    }

    private void fit(LatLngBounds b, int padding) {
        double w = Math.max(1, view.getWidth() - 2 * padding);
        double h = Math.max(1, view.getHeight() - 2 * padding);
        double x1 = mercatorX(b.southwest.longitude);
        double x2 = mercatorX(b.northeast.longitude);
        double y1 = mercatorY(b.northeast.latitude);
        double y2 = mercatorY(b.southwest.latitude);
        double zx = x2 > x1 ? log2(w / ((x2 - x1) * TILE_PX)) : MAX_ZOOM;
        double zy = y2 > y1 ? log2(h / ((y2 - y1) * TILE_PX)) : MAX_ZOOM;
        target = new LatLng(latitudeOf((y1 + y2) / 2),
                (b.southwest.longitude + b.northeast.longitude) / 2);
        zoom = clampZoom((float) Math.min(zx, zy));
    }

    private static float clampZoom(float z) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, z));
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }

    /** Longitude as a fraction (0..1) of the world's width. */
    private static double mercatorX(double lng) {
        return (lng + 180d) / 360d;
    }

    /** Latitude as a fraction (0 north .. 1 south) of the world's height. */
    private static double mercatorY(double lat) {
        double phi = Math.toRadians(Math.max(-MAX_MERCATOR_LAT, Math.min(MAX_MERCATOR_LAT, lat)));
        return 0.5d - Math.log(Math.tan(Math.PI / 4 + phi / 2)) / (2 * Math.PI);
    }

    private static double latitudeOf(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    void saveState(Bundle out) {
        out.putDouble(STATE_LAT, target.latitude);
        out.putDouble(STATE_LNG, target.longitude);
        out.putFloat(STATE_ZOOM, zoom);
        out.putInt(STATE_MAP_TYPE, mapType);
    }

    void restoreState(Bundle in) {
        if (in == null || !in.containsKey(STATE_LAT)) {
            return;
        }
        target = new LatLng(in.getDouble(STATE_LAT), in.getDouble(STATE_LNG));
        zoom = in.getFloat(STATE_ZOOM, DEFAULT_ZOOM);
        mapType = in.getInt(STATE_MAP_TYPE, MAP_TYPE_NORMAL);
    }

    // ---- listeners and taps ----

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public final void setOnPolylineClickListener(OnPolylineClickListener listener) {
        polylineClickListener = listener;
    }

    public final void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public final void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    /**
     * Stand-in's way for a run to tap the map at a point where no marker or line is: closes an open
     * info window and calls the map click listener, as a tap there would.
     */
    public void performMapClick(LatLng point) {
        for (Marker m : markers) {
            m.hideInfoWindow();
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(point);
        }
    }

    /** Stand-in's way for a run to long-press the map at a point: calls the long click listener. */
    public void performMapLongClick(LatLng point) {
        if (mapLongClickListener != null) {
            mapLongClickListener.onMapLongClick(point);
        }
    }

    /**
     * Stand-in's way for a run to tap a marker on this map: calls the marker click listener and, when
     * it does not handle the click, shows the marker's info window as the SDK does. Returns whether
     * the listener handled it; a marker that is not on the map gets no click.
     */
    public boolean performMarkerClick(Marker marker) {
        if (marker.isRemoved() || !markers.contains(marker)) {
            return false;
        }
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
            return true;
        }
        for (Marker m : markers) {
            if (m != marker) {
                m.hideInfoWindow();
            }
        }
        marker.showInfoWindow();
        return false;
    }

    /**
     * Stand-in's way for a run to tap a line on this map: calls the polyline click listener with that
     * very line. A line that is not on the map gets no click.
     */
    public void performPolylineClick(Polyline polyline) {
        if (polyline.isRemoved() || !polylines.contains(polyline)) {
            return;
        }
        if (polylineClickListener != null) {
            polylineClickListener.onPolylineClick(polyline);
        }
    }

    // ---- location layer ----

    public final void setMyLocationStyle(MyLocationStyle style) {
        myLocationStyle = style;
    }

    public final MyLocationStyle getMyLocationStyle() {
        return myLocationStyle;
    }

    /**
     * Turns the location layer on or off. On, it takes the newest last known GPS or network fix and
     * listens for new ones; with type 1 (locate) each switching on centres the camera on the first fix.
     * Without location permission, or with no fix yet, the layer shows nothing and the camera stays.
     */
    public final void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        if (!enabled) {
            stopListening();
            return;
        }
        centredOnFix = false;
        LocationManager lm = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return;
        }
        Location newest = null;
        for (String provider : LOCATION_PROVIDERS) {
            try {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (newest == null || l.getTime() > newest.getTime())) {
                    newest = l;
                }
            } catch (RuntimeException ignored) {
                // No permission or no such provider: that source gives nothing.
            }
        }
        if (!listening) {
            for (String provider : LOCATION_PROVIDERS) {
                try {
                    lm.requestLocationUpdates(provider, 0L, 0f, locationListener, Looper.getMainLooper());
                    listening = true;
                } catch (RuntimeException ignored) {
                    // No permission or no such provider: that source gives nothing.
                }
            }
        }
        if (newest != null) {
            onLocationFix(newest);
        }
    }

    public final boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** The last fix the location layer got, or null. */
    public final Location getMyLocation() {
        return myLocation;
    }

    private void onLocationFix(Location location) {
        if (!myLocationEnabled) {
            return;
        }
        myLocation = location;
        int type = myLocationStyle.getMyLocationType();
        boolean centre = (type == MyLocationStyle.LOCATION_TYPE_LOCATE && !centredOnFix)
                || (type >= 2 && type <= 4);
        centredOnFix = true;
        if (centre) {
            pendingFit = null;
            target = new LatLng(location.getLatitude(), location.getLongitude());
        }
    }

    private void stopListening() {
        if (!listening) {
            return;
        }
        listening = false;
        LocationManager lm = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        if (lm != null) {
            lm.removeUpdates(locationListener);
        }
    }

    /** The view is destroyed: the location layer stops listening. */
    void destroy() {
        myLocationEnabled = false;
        stopListening();
    }
}
