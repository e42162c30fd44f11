package io.openim.android.demo.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import io.openim.android.ouicore.im.CallPushAckPolicy;

/**
 * Keeps, per user, which registered push token has call-push acknowledgement on and at which
 * protocol version. The acknowledgements themselves are sent by CallPushAckReporter.
 */
final class CallingPushAckHelper {
    private static final String PREFS = "calling_push_ack";
    private static final String KEY_USER = "user";
    private static final String KEY_TOKEN = "token_binding";
    private static final String KEY_VERSION = "version";
    private static final String KEY_ENABLED = "enabled";

    private CallingPushAckHelper() {
    }

    /** Records the capability for the current user and token; false when there is no user. */
    static boolean ensureCapability(Context context, String token, boolean enabled) {
        if (context == null || TextUtils.isEmpty(token)) return false;
        String userId = AndroidFcmRegistration.currentUser();
        if (TextUtils.isEmpty(userId)) return false;
        String binding = PushRegistrationGate.binding(userId, token);
        SharedPreferences prefs = prefs(context);
        if (TextUtils.equals(userId, prefs.getString(KEY_USER, null))
                && TextUtils.equals(binding, prefs.getString(KEY_TOKEN, null))
                && prefs.getInt(KEY_VERSION, 0) == CallPushAckPolicy.SUPPORTED_VERSION
                && prefs.getBoolean(KEY_ENABLED, false) == enabled) {
            return true;
        }
        return prefs.edit()
                .putString(KEY_USER, userId)
                .putString(KEY_TOKEN, binding)
                .putInt(KEY_VERSION, CallPushAckPolicy.SUPPORTED_VERSION)
                .putBoolean(KEY_ENABLED, enabled)
                .commit();
    }

    static void disableCurrentUser(Context context) {
        if (context == null) return;
        String userId = AndroidFcmRegistration.currentUser();
        SharedPreferences prefs = prefs(context);
        if (TextUtils.isEmpty(userId) || !TextUtils.equals(userId, prefs.getString(KEY_USER, null))) {
            return;
        }
        prefs.edit().putBoolean(KEY_ENABLED, false).remove(KEY_TOKEN).apply();
    }

    static void clearLocalState(Context context) {
        if (context == null) return;
        prefs(context).edit().clear().apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
