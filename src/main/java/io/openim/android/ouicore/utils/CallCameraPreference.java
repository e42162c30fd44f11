/*
 * Stores per-user call-camera flags in SharedPreferences under keys made of a prefix plus the user
 * ID, and runs every registered listener after each write. The current user comes from BaseApp's
 * login certificate. When there is none, the ID is empty and every read returns false without
 * touching preferences.
 */
package io.openim.android.ouicore.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import io.openim.android.ouicore.base.BaseApp;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public final class CallCameraPreference {
    private static final String PREFS = "call_camera_policy";
    private static final String KEY_ROLE_KNOWN = "role_known_";
    private static final String KEY_CUSTOMER = "customer_";
    private static final String KEY_CAMERA_ALLOWED = "camera_allowed_";
    /**
     * The set has no removal path, and adding the same Runnable twice keeps a single entry.
     */
    private static final Set<Runnable> LISTENERS = new CopyOnWriteArraySet<>();

    private CallCameraPreference() {}

    public static void updateCustomerServiceStatus(String userID, boolean customerService) {
        // preferences() dereferences BaseApp.inst(), so a missing app instance skips the write.
        if (TextUtils.isEmpty(userID) || BaseApp.inst() == null) return;
        // The role-known flag is written together with the role, so isCurrentRoleKnown can tell
        // "not customer service" apart from "never reported".
        preferences().edit()
                .putBoolean(KEY_ROLE_KNOWN + userID, true)
                .putBoolean(KEY_CUSTOMER + userID, customerService)
                .apply();
        // Listeners run synchronously on the caller's thread; values written with apply() are
        // already visible to reads in memory, so listeners see the new state.
        notifyChanged();
    }

    public static boolean isCurrentRoleKnown() {
        String userID = currentUserID();
        return !TextUtils.isEmpty(userID) && preferences().getBoolean(KEY_ROLE_KNOWN + userID, false);
    }

    public static boolean isCurrentUserCustomerService() {
        String userID = currentUserID();
        return !TextUtils.isEmpty(userID) && preferences().getBoolean(KEY_CUSTOMER + userID, false);
    }

    public static boolean isCameraAllowedForCurrentUser() {
        String userID = currentUserID();
        if (TextUtils.isEmpty(userID)) return false;
        // Users who are not customer service are always allowed; customer-service users default to
        // false until the flag is set, e.g. customer true with no camera key gives false.
        return !isCurrentUserCustomerService()
                || preferences().getBoolean(KEY_CAMERA_ALLOWED + userID, false);
    }

    public static void setCameraAllowedForCurrentUser(boolean allowed) {
        String userID = currentUserID();
        if (TextUtils.isEmpty(userID)) return;
        preferences().edit().putBoolean(KEY_CAMERA_ALLOWED + userID, allowed).apply();
        notifyChanged();
    }

    public static void addListener(Runnable listener) {
        if (listener != null) LISTENERS.add(listener);
    }

    private static void notifyChanged() {
        for (Runnable listener : LISTENERS) listener.run();
    }

    private static SharedPreferences preferences() {
        return BaseApp.inst().getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String currentUserID() {
        return BaseApp.inst() == null || BaseApp.inst().loginCertificate == null
                ? ""
                : value(BaseApp.inst().loginCertificate.userID);
    }

    private static String value(String value) {
        return value == null ? "" : value;
    }
}
