/*
 * Turns a latitude/longitude pair into a formatted address through an HTTP reverse-geocoding call,
 * and keeps results in a process-wide cache keyed by coordinates rounded to five decimals.
 * resolveAsync answers from the cache when it can. Otherwise the first caller for a key registers
 * a callback list in PENDING_CALLBACKS and starts one background thread, and later callers for the
 * same key only append to that list. The thread caches a non-empty result, removes the list and
 * hands the address to every queued callback. Every callback runs through the main-looper Handler,
 * including the immediate null and cache-hit answers.
 */
package io.openim.android.ouicore.utils;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class AMapReverseGeocodeHelper {
    private static final OkHttpClient HTTP_CLIENT = new OkHttpClient();
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Only non-empty addresses are stored, so a failed lookup is tried again on the next request,
     * and entries are never evicted.
     */
    private static final Map<String, String> ADDRESS_CACHE = new ConcurrentHashMap<>();
    /**
     * A key is present only while a request for it is in flight, and its list holds the callers
     * waiting on that request; every access synchronizes on this map so that get-then-put stays
     * atomic.
     */
    private static final Map<String, List<Callback>> PENDING_CALLBACKS = new ConcurrentHashMap<>();

    public interface Callback {
        void onResolved(@Nullable String address);
    }

    private AMapReverseGeocodeHelper() {
    }

    public static boolean hasWebKey() {
        return AMapConfig.hasWebKey();
    }

    /**
     * Locale.US keeps the decimal point from turning into a comma; for example, 39.908823,
     * 116.39747 gives "39.90882:116.39747", so points closer than about 0.00001 degrees share one
     * cache entry.
     */
    public static String buildCacheKey(double latitude, double longitude) {
        return String.format(Locale.US, "%.5f:%.5f", latitude, longitude);
    }

    @Nullable
    public static String getCachedAddress(double latitude, double longitude) {
        // The pair (0, 0) counts as "no coordinate" and returns null without looking at the cache.
        if (!AMapConfig.hasWebKey() || (latitude == 0d && longitude == 0d)) {
            return null;
        }
        return ADDRESS_CACHE.get(buildCacheKey(latitude, longitude));
    }

    /**
     * 逆地理编码；有缓存时直接在主线程回调，
     * 否则仅发起一次 HTTP 并在主线程回调，同坐标的重复请求会合并。
     */
    public static void resolveAsync(double latitude, double longitude, @Nullable Callback callback) {
        // Only both values being exactly zero counts as missing; (0, 116.4) is still resolved.
        boolean hasCoord = latitude != 0d || longitude != 0d;
        if (!AMapConfig.hasWebKey() || !hasCoord) {
            if (callback != null) {
                // Even an immediate answer is posted, so a caller is never called back
                // synchronously from inside resolveAsync.
                MAIN_HANDLER.post(() -> callback.onResolved(null));
            }
            return;
        }

        String cacheKey = buildCacheKey(latitude, longitude);
        String cached = ADDRESS_CACHE.get(cacheKey);
        if (!TextUtils.isEmpty(cached)) {
            if (callback != null) {
                MAIN_HANDLER.post(() -> callback.onResolved(cached));
            }
            return;
        }

        boolean startRequest;
        // Checking and registering under one lock means two concurrent callers for the same key
        // cannot both start a request.
        synchronized (PENDING_CALLBACKS) {
            List<Callback> callbacks = PENDING_CALLBACKS.get(cacheKey);
            if (callbacks == null) {
                callbacks = new ArrayList<>();
                PENDING_CALLBACKS.put(cacheKey, callbacks);
                startRequest = true;
            } else {
                startRequest = false;
            }
            // A null callback still registers the key, so the request runs and fills the cache
            // without anyone being notified.
            if (callback != null) {
                callbacks.add(callback);
            }
        }
        if (!startRequest) {
            return;
        }

        new Thread(() -> {
            String address = requestAddress(latitude, longitude);
            if (!TextUtils.isEmpty(address)) {
                // The cache is filled before the pending list is removed, so a caller arriving in
                // between hits the cache instead of starting a duplicate request.
                ADDRESS_CACHE.put(cacheKey, address);
            }
            List<Callback> callbacks;
            synchronized (PENDING_CALLBACKS) {
                // After removal, a new caller for this key starts a fresh request if nothing was
                // cached.
                callbacks = PENDING_CALLBACKS.remove(cacheKey);
            }
            // The list is empty when every caller passed a null callback.
            if (callbacks == null || callbacks.isEmpty()) {
                return;
            }
            MAIN_HANDLER.post(() -> {
                for (Callback pending : callbacks) {
                    // Each callback is isolated so that one throwing does not stop the rest from
                    // being told.
                    try {
                        pending.onResolved(address);
                    } catch (Exception ignored) {
                    }
                }
            });
        }).start();
    }

    @Nullable
    private static String requestAddress(double latitude, double longitude) {
        try {
            // The service expects longitude first, with six decimals: latitude 39.9, longitude
            // 116.4 becomes "116.400000,39.900000".
            String location = String.format(Locale.US, "%.6f,%.6f", longitude, latitude);
            String url = new Uri.Builder()
                    .scheme("https")
                    .authority("restapi.amap.com")
                    .appendPath("v3")
                    .appendPath("geocode")
                    .appendPath("regeo")
                    .appendQueryParameter("key", "YOUR_AMAP_WEB_KEY")
                    .appendQueryParameter("location", location)
                    .appendQueryParameter("extensions", "base")
                    .appendQueryParameter("radius", "200")
                    .appendQueryParameter("roadlevel", "0")
                    .build()
                    .toString();

            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();
            // try-with-resources closes the response and its body on every path.
            try (Response response = HTTP_CLIENT.newCall(request).execute()) {
                if (!response.isSuccessful() || response.body() == null) {
                    return null;
                }
                JSONObject json = JSONObject.parseObject(response.body().string());
                if (json == null) {
                    return null;
                }
                JSONObject regeo = json.getJSONObject("regeocode");
                // Null when the response has no regeocode object; callers then receive null.
                return regeo == null ? null : regeo.getString("formatted_address");
            }
        } catch (Exception e) {
            // Any network or parsing failure is logged and becomes null, the same result as a
            // missing address.
            L.e(e.getMessage());
            return null;
        }
    }
}
