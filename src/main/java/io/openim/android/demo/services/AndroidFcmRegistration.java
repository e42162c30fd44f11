package io.openim.android.demo.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.utils.L;
import io.openim.android.sdk.OpenIMClient;

/**
 * State of the FCM delivery path beside the vendor channels: who is signed in, which brand policy
 * applies, whether registration is suspended for a logout, the FCM token of a primary brand, and the
 * digest of the vendor token a call-companion brand has synced. A primary brand's FCM token is bound
 * through the vendor token upload under the policy's provider ID (for example
 * "fcm_samsung_v1:<token>"), so sign-out removes it with the vendor tokens.
 */
public final class AndroidFcmRegistration {
    private static final String TAG = "AndroidFcm";
    private static final String PREFS = "android_fcm_registration";
    private static final String KEY_SUSPENDED_SESSION = "suspended_session";
    private static final String KEY_TOKEN = "fcm_token";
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
        // Registration stays off for a session whose logout is in progress.
        if (TextUtils.equals(VendorPushHelper.currentSession(),
                prefs.getString(KEY_SUSPENDED_SESSION, null))) return;
        prefs.edit().putString(KEY_LAST_REASON, reason == null ? "" : reason).apply();
        if (!AndroidFcmPolicy.isPrimaryBrand(deviceBrand())) return;
        Context appContext = context.getApplicationContext();
        // A token FCM has already issued is bound at once; the fetch renews it.
        bind(appContext, prefs.getString(KEY_TOKEN, null), "fcm_cached");
        try {
            messaging(appContext).getToken()
                    .addOnSuccessListener(token -> bind(appContext, token, "fcm_fetch"))
                    .addOnFailureListener(error -> L.w(TAG, "FCM token fetch failed reason="
                            + reason + " error=" + error.getClass().getSimpleName()));
        } catch (RuntimeException error) {
            L.w(TAG, "FCM unavailable reason=" + reason + " error="
                    + error.getClass().getSimpleName());
        }
    }

    /** A new FCM token, handed over by the app's FCM service. */
    public static void onNewToken(Context context, String token) {
        if (context == null || TextUtils.isEmpty(token)) return;
        prefs(context).edit().putString(KEY_TOKEN, token).apply();
        bind(context.getApplicationContext(), token, "fcm_new_token");
    }

    /** Stops registration for the current session (logout on this device). */
    public static void suspend(Context context) {
        if (context == null) return;
        String session = VendorPushHelper.currentSession();
        SharedPreferences.Editor editor = prefs(context).edit()
                .remove(KEY_COMPANION_USER)
                .remove(KEY_COMPANION_DIGEST);
        if (!TextUtils.isEmpty(session)) editor.putString(KEY_SUSPENDED_SESSION, session);
        editor.apply();
    }

    /** Unbinds the current user before the server-side token is cleared. */
    public static void unbind(Context context) {
        suspend(context);
    }

    public static void resumeAfterFailedLogout(Context context) {
        if (context == null) return;
        prefs(context).edit().remove(KEY_SUSPENDED_SESSION).apply();
    }

    /** Remembers the digest of the synced vendor token when this brand is a call companion. */
    public static void onVendorSynced(Context context) {
        if (context == null) return;
        String userId = currentUser();
        if (TextUtils.isEmpty(userId)) return;
        String digest = AndroidFcmPolicy.vendorDigest(VendorPushHelper.syncedToken(context, userId));
        SharedPreferences.Editor editor = prefs(context).edit().remove(KEY_SUSPENDED_SESSION);
        if (AndroidFcmPolicy.isCallCompanion(deviceBrand()) && !TextUtils.isEmpty(digest)) {
            editor.putString(KEY_COMPANION_USER, userId).putString(KEY_COMPANION_DIGEST, digest);
        }
        editor.apply();
    }

    /**
     * Hands the token to the vendor token upload under this primary brand's provider ID; the
     * upload waits for a signed-in session that is not suspended.
     */
    private static void bind(Context context, String token, String source) {
        String provider = AndroidFcmPolicy.primaryProvider(deviceBrand());
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(provider)) return;
        VendorPushHelper.onVendorToken(context, provider, token, source);
    }

    /** FirebaseMessaging, with FirebaseApp set up first from placeholder settings. */
    private static FirebaseMessaging messaging(Context context) {
        if (FirebaseApp.getApps(context).isEmpty()) {
            FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                    .setApplicationId("YOUR_FIREBASE_APP_ID")
                    .setApiKey("YOUR_FIREBASE_API_KEY")
                    .setProjectId("YOUR_FIREBASE_PROJECT_ID")
                    .setGcmSenderId("YOUR_FIREBASE_SENDER_ID")
                    .build());
        }
        return FirebaseMessaging.getInstance();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
