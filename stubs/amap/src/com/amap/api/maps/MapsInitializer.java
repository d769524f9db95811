/*
 * Stand-in for com.amap.api.maps.MapsInitializer of the AMap map SDK. The real SDK is a map renderer
 * with native code that cannot run on the JVM; this stand-in keeps the privacy consent and the key
 * that the app hands over at start. Only the members the app calls are here.
 */
package com.amap.api.maps;

import android.content.Context;

public final class MapsInitializer {
    /** Consent state and key as the app set them; the SDK needs consent before any map is made. */
    static boolean privacyShown;
    static boolean privacyContained;
    static boolean privacyAgreed;
    static String apiKey;

    private MapsInitializer() {
    }

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
        privacyContained = isContains;
        privacyShown = isShow;
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
        privacyAgreed = isAgree;
    }

    public static void setApiKey(String key) {
        apiKey = key;
    }
}
