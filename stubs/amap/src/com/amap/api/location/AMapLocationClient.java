/*
 * Stand-in for com.amap.api.location.AMapLocationClient of the AMap location SDK, which cannot run on
 * the JVM. This stand-in keeps the privacy consent the app hands over at start. Only the members the
 * app calls are here.
 */
package com.amap.api.location;

import android.content.Context;

public class AMapLocationClient {
    /** Consent state as the app set it; the SDK needs consent before a client is made. */
    static boolean privacyShown;
    static boolean privacyContained;
    static boolean privacyAgreed;

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
        privacyContained = isContains;
        privacyShown = isShow;
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
        privacyAgreed = isAgree;
    }
}
