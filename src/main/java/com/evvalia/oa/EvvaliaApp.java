/*
 * Startup hook that runs crash capture, map and location privacy consent, the map key and network
 * setup in that order. Each step has its own catch, so one failing step does not stop the later
 * ones.
 */
package com.evvalia.oa;

import android.app.Application;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.maps.MapsInitializer;
import com.evvalia.oa.net.ApiClient;

/**
 * 启动时安装崩溃捕获、完成地图 SDK 的隐私同意与 Key 设置，并初始化网络层。
 */
public class EvvaliaApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // 安装崩溃捕获
        try { CrashCatcher.install(this); } catch (Throwable ignore) {}
        try {
            MapsInitializer.updatePrivacyShow(this, true, true);
            MapsInitializer.updatePrivacyAgree(this, true);
        } catch (Throwable ignore) {}
        // This is a separate try from the map calls, so a failure there still lets the location
        // client record consent.
        try {
            AMapLocationClient.updatePrivacyShow(this, true, true);
            AMapLocationClient.updatePrivacyAgree(this, true);
        } catch (Throwable ignore) {}
        // 设置地图 Key
        try { MapsInitializer.setApiKey("YOUR_AMAP_API_KEY"); } catch (Throwable ignore) {}
        // 初始化网络层
        try { ApiClient.init(this); } catch (Throwable ignore) {}
    }
}
