package io.openim.android.demo.services;

import android.content.Context;
import android.content.SharedPreferences;

/** The two background delivery switches of the notification settings screen. */
public final class BackgroundDeliverySettings {
    private static final String PREFS = "background_delivery";
    private static final String KEY_KEEP_ALIVE = "keep_alive_service";
    private static final String KEY_BACKGROUND_CONNECTION = "background_connection";

    private BackgroundDeliverySettings() {
    }

    /** Off by default: a kept-alive service costs battery. */
    public static boolean isKeepAliveServiceEnabled(Context context) {
        return prefs(context).getBoolean(KEY_KEEP_ALIVE, false);
    }

    public static void setKeepAliveServiceEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_KEEP_ALIVE, enabled).apply();
    }

    /** On by default: a push may reconnect the IM session in the background. */
    public static boolean isBackgroundConnectionEnabled(Context context) {
        return prefs(context).getBoolean(KEY_BACKGROUND_CONNECTION, true);
    }

    public static void setBackgroundConnectionEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_BACKGROUND_CONNECTION, enabled).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
