package io.openim.android.demo.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.utils.L;
import io.openim.android.sdk.OpenIMClient;

/**
 * State of the FCM-style delivery path beside the vendor channels: who is signed in, which brand
 * policy applies, whether registration is suspended for logout, and the digest of the vendor token
 * a call-companion brand has synced. This build has no FCM transport, so primary brands get no
 * token; refresh only records that.
 */
public final class AndroidFcmRegistration {
    private static final String TAG = "AndroidFcm";
    private static final String PREFS = "android_fcm_registration";
    private static final String KEY_SUSPENDED_USER = "suspended_user";
    private static final String KEY_COMPANION_USER = "companion_user";
    private static final String KEY_COMPANION_DIGEST = "companion_digest";
    private static final String KEY_LAST_REASON = "last_reason";

    private AndroidFcmRegistration() {
    }

    /** The signed-in user's ID, or null. */
    public static String currentUser() {
        BaseApp app = BaseApp.inst();
        if (app != null && app.loginCertificate != null
                && !TextUtils.isEmpty(app.loginCertificate.userID)) {
            return app.loginCertificate.userID;
        }
        try {
            String userId = OpenIMClient.getInstance().getLoginUserID();
            return TextUtils.isEmpty(userId) ? null : userId;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Supported delivery brand of this device (see AndroidFcmPolicy.brand), or empty. */
    public static String deviceBrand() {
        return AndroidFcmPolicy.brand(Build.MANUFACTURER, Build.MODEL);
    }

    public static void refresh(Context context, String reason) {
        if (context == null) return;
        String userId = currentUser();
        if (TextUtils.isEmpty(userId)) return;
        SharedPreferences prefs = prefs(context);
        // Registration stays off for a user whose logout is in progress.
        if (TextUtils.equals(userId, prefs.getString(KEY_SUSPENDED_USER, null))) return;
        prefs.edit().putString(KEY_LAST_REASON, reason == null ? "" : reason).apply();
        String brand = deviceBrand();
        if (AndroidFcmPolicy.isPrimaryBrand(brand)) {
            L.w(TAG, "no FCM transport in this build; provider "
                    + AndroidFcmPolicy.primaryProvider(brand) + " not registered reason=" + reason);
        }
    }

    /** Stops registration for the current user (logout on this device). */
    public static void suspend(Context context) {
        if (context == null) return;
        String userId = currentUser();
        SharedPreferences.Editor editor = prefs(context).edit()
                .remove(KEY_COMPANION_USER)
                .remove(KEY_COMPANION_DIGEST);
        if (!TextUtils.isEmpty(userId)) editor.putString(KEY_SUSPENDED_USER, userId);
        editor.apply();
    }

    /** Unbinds the current user before the server-side token is cleared. */
    public static void unbind(Context context) {
        suspend(context);
    }

    public static void resumeAfterFailedLogout(Context context) {
        if (context == null) return;
        prefs(context).edit().remove(KEY_SUSPENDED_USER).apply();
    }

    /** Remembers the digest of the synced vendor token when this brand is a call companion. */
    public static void onVendorSynced(Context context) {
        if (context == null) return;
        String userId = currentUser();
        if (TextUtils.isEmpty(userId)) return;
        String digest = AndroidFcmPolicy.vendorDigest(VendorPushHelper.syncedToken(context, userId));
        SharedPreferences.Editor editor = prefs(context).edit().remove(KEY_SUSPENDED_USER);
        if (AndroidFcmPolicy.isCallCompanion(deviceBrand()) && !TextUtils.isEmpty(digest)) {
            editor.putString(KEY_COMPANION_USER, userId).putString(KEY_COMPANION_DIGEST, digest);
        }
        editor.apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
