package io.openim.android.ouicore.utils;

import android.net.Uri;
import android.text.TextUtils;

import io.openim.android.ouicore.BuildConfig;

import java.util.Locale;

/**
 * The AMap keys of the build. A key still holding its "YOUR_…" placeholder counts as missing, and
 * every map feature then stays off.
 */
public class AMapConfig {
    private static final String STATIC_MAP_URL = "https://restapi.amap.com/v3/staticmap";

    /** A key for the AMap web services (reverse geocoding, static maps). */
    public static boolean hasWebKey() {
        return isKey(BuildConfig.AMAP_WEB_KEY);
    }

    /** A key for the AMap Android SDK (map views, location picking). */
    public static boolean hasAndroidKey() {
        return isKey(BuildConfig.AMAP_ANDROID_KEY);
    }

    /**
     * URL of a static map image centred on the point with a marker on it, width x height pixels;
     * "" without a web key.
     */
    public static String buildStaticMapUrl(double latitude, double longitude, int width, int height,
                                           int zoom) {
        if (!hasWebKey()) return "";
        String location = String.format(Locale.US, "%.6f,%.6f", longitude, latitude);
        return Uri.parse(STATIC_MAP_URL).buildUpon()
                .appendQueryParameter("location", location)
                .appendQueryParameter("zoom", String.valueOf(zoom))
                .appendQueryParameter("size", width + "*" + height)
                .appendQueryParameter("markers", "mid,,A:" + location)
                .appendQueryParameter("key", BuildConfig.AMAP_WEB_KEY)
                .build()
                .toString();
    }

    private static boolean isKey(String key) {
        return !TextUtils.isEmpty(key) && !key.startsWith("YOUR_");
    }
}
