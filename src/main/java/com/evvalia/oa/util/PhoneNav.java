package com.evvalia.oa.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 拨号、短信、外部地图导航。 */
public final class PhoneNav {
    /** A run of at least three digits, with an optional leading + and inner dashes. */
    private static final Pattern NUMBER = Pattern.compile("\\+?\\d[\\d-]+\\d");

    private PhoneNav() {
    }

    /** The dialer with the first number of a free-text phone field (no call is placed). */
    public static void dial(Context ctx, String phone) {
        start(ctx, new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", firstNumber(phone), null)), "无法打开拨号");
    }

    public static void sms(Context ctx, String phone) {
        start(ctx, new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", firstNumber(phone), null)), "无法打开短信");
    }

    /**
     * Navigation to the point in AMap; without AMap, any map app through a geo: URI. The
     * coordinates are AMap's own (GCJ-02), hence dev=0.
     */
    public static void navigate(Context ctx, double lat, double lng, String label) {
        if (Double.isNaN(lat) || Double.isNaN(lng) || (Math.abs(lat) < 0.0001 && Math.abs(lng) < 0.0001)) {
            Toast.makeText(ctx, "暂无有效位置", Toast.LENGTH_SHORT).show();
            return;
        }
        String name = label == null ? "" : label;
        Uri amap = Uri.parse(String.format(Locale.US,
                "androidamap://navi?sourceApplication=%s&poiname=%s&lat=%.6f&lon=%.6f&dev=0&style=2",
                Uri.encode(ctx.getPackageName()), Uri.encode(name), lat, lng));
        try {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, amap).setPackage("com.autonavi.minimap"));
        } catch (ActivityNotFoundException e) {
            Uri geo = Uri.parse(String.format(Locale.US, "geo:%.6f,%.6f?q=%.6f,%.6f(%s)",
                    lat, lng, lat, lng, Uri.encode(name)));
            start(ctx, new Intent(Intent.ACTION_VIEW, geo), "未找到可用的地图应用");
        }
    }

    /** The first phone-like number in the text, or "" (never null). */
    public static String firstNumber(String phone) {
        if (phone == null) return "";
        Matcher m = NUMBER.matcher(phone);
        return m.find() ? m.group() : "";
    }

    private static void start(Context ctx, Intent intent, String failMsg) {
        try {
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(ctx, failMsg, Toast.LENGTH_SHORT).show();
        }
    }
}
