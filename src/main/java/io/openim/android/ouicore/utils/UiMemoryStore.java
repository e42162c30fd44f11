/*
 * Reads and writes small typed UI values in one private preferences file, with each key scoped to
 * the logged-in user. Every accessor goes through key, which reads the login at call time. After a
 * login change, the same scope and name therefore reach a different entry. Writes use apply and
 * return before the disk write finishes.
 */
package io.openim.android.ouicore.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import io.openim.android.ouicore.base.BaseApp;

/// Stores per-login UI state in shared preferences, keyed by the current
/// user ID (or "guest" when no user is logged in).
public final class UiMemoryStore {
    private static final String PREFERENCES = "ui_memory";

    private UiMemoryStore() {
    }

    public static void putString(String scope, String name, String value) {
        // A null string is stored as an empty string, so a later getString returns "" rather than
        // defaultValue.
        preferences().edit().putString(key(scope, name), value == null ? "" : value).apply();
    }

    public static String getString(String scope, String name, String defaultValue) {
        return preferences().getString(key(scope, name), defaultValue);
    }

    public static void putInt(String scope, String name, int value) {
        preferences().edit().putInt(key(scope, name), value).apply();
    }

    public static int getInt(String scope, String name, int defaultValue) {
        return preferences().getInt(key(scope, name), defaultValue);
    }

    public static void putFloat(String scope, String name, float value) {
        preferences().edit().putFloat(key(scope, name), value).apply();
    }

    public static float getFloat(String scope, String name, float defaultValue) {
        return preferences().getFloat(key(scope, name), defaultValue);
    }

    public static void putBoolean(String scope, String name, boolean value) {
        preferences().edit().putBoolean(key(scope, name), value).apply();
    }

    public static boolean getBoolean(String scope, String name, boolean defaultValue) {
        return preferences().getBoolean(key(scope, name), defaultValue);
    }

    private static SharedPreferences preferences() {
        return BaseApp.inst().getApplicationContext()
            .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static String key(String scope, String name) {
        String userID = BaseApp.inst().loginCertificate == null
            ? ""
            : BaseApp.inst().loginCertificate.userID;
        // A missing certificate and an empty userID both fall back to the guest prefix. For
        // example, user u1, scope chat and name draft give u1:chat:draft, while no login gives
        // guest:chat:draft.
        String prefix = TextUtils.isEmpty(userID) ? "guest" : userID;
        return prefix + ":" + scope + ":" + name;
    }
}
