package com.evvalia.oa.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.evvalia.oa.PreviewState;
import com.evvalia.oa.net.ApiClient;

import org.json.JSONObject;

/**
 * 装维账号登录期间定时上报定位（tracks.report），行程轨迹（tracks.day）据此绘制。
 * 定位来自系统 LocationManager；没有精确定位权限时不上报。
 */
public final class TechTrackHelper {
    private static final long INTERVAL_MS = 60000;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Runnable TICK = TechTrackHelper::tick;
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private static Context appCtx;
    private static boolean running;
    private static boolean listening;
    /** The newest fix the listener delivered. */
    private static Location latest;
    /** Time of the last fix sent, so an unchanged fix is not sent twice. */
    private static long sentTime;

    private static final LocationListener LISTENER = new LocationListener() {
        @Override public void onLocationChanged(Location location) {
            latest = location;
        }
        // Abstract before API 30.
        @Override public void onStatusChanged(String provider, int status, Bundle extras) {
        }
        @Override public void onProviderEnabled(String provider) {
        }
        @Override public void onProviderDisabled(String provider) {
        }
    };

    private TechTrackHelper() {
    }

    /** Starts reporting when a token is saved and the logged-in account is a technician. */
    public static void start(Context context) {
        if (!ApiClient.hasToken() || PreviewState.user == null
                || !"technician".equals(PreviewState.user.optString("role", ""))) {
            return;
        }
        appCtx = context.getApplicationContext();
        running = true;
        MAIN.removeCallbacks(TICK);
        MAIN.post(TICK);
    }

    public static void stop() {
        running = false;
        MAIN.removeCallbacks(TICK);
        if (listening) {
            locationManager().removeUpdates(LISTENER);
            listening = false;
        }
        latest = null;
        sentTime = 0;
    }

    private static void tick() {
        if (!running) return;
        if (!ApiClient.hasToken()) {
            stop();
            return;
        }
        // Permission can be granted while running, so it is looked at on every tick.
        if (hasPermission()) {
            listen();
            Location fix = newest();
            if (fix != null && fix.getTime() != sentTime) report(fix);
        }
        MAIN.postDelayed(TICK, INTERVAL_MS);
    }

    private static void listen() {
        if (listening) return;
        LocationManager lm = locationManager();
        for (String p : PROVIDERS) {
            if (lm.getAllProviders().contains(p)) {
                lm.requestLocationUpdates(p, INTERVAL_MS, 0f, LISTENER, Looper.getMainLooper());
            }
        }
        listening = true;
    }

    /** The newest of the listener's fix and the providers' last known fixes. */
    private static Location newest() {
        LocationManager lm = locationManager();
        Location best = latest;
        for (String p : PROVIDERS) {
            if (!lm.getAllProviders().contains(p)) continue;
            Location l = lm.getLastKnownLocation(p);
            if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
        }
        return best;
    }

    private static void report(Location fix) {
        sentTime = fix.getTime();
        try {
            JSONObject p = new JSONObject();
            p.put("lat", fix.getLatitude());
            p.put("lng", fix.getLongitude());
            if (fix.hasAccuracy()) p.put("accuracy", fix.getAccuracy());
            ApiClient.post("tracks.report", p, new ApiClient.Listener() {
                @Override public void onOk(JSONObject data) {
                }
                @Override public void onErr(String msg, int code) {
                }
            });
        } catch (Exception ignored) {
        }
    }

    /** Fine location, which the GPS provider needs. */
    private static boolean hasPermission() {
        return ContextCompat.checkSelfPermission(appCtx, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private static LocationManager locationManager() {
        return (LocationManager) appCtx.getSystemService(Context.LOCATION_SERVICE);
    }
}
