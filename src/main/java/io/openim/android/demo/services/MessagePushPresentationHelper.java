package io.openim.android.demo.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import io.openim.android.ouicore.utils.NotificationUtil;

/**
 * Once a push token is registered, message pushes may arrive while the app is not running: the
 * notification channels must exist then. Remembers which user has offline message presentation on.
 */
final class MessagePushPresentationHelper {
    private static final String PREFS = "message_push_presentation";
    private static final String KEY_USER = "user";
    private static final String KEY_TOKEN = "token_binding";
    private static final String KEY_READY_AT = "ready_at";

    private MessagePushPresentationHelper() {
    }

    static void onPushTokenReady(Context context, String token) {
        if (context == null || TextUtils.isEmpty(token)) return;
        String userId = AndroidFcmRegistration.currentUser();
        if (TextUtils.isEmpty(userId)) return;
        NotificationUtil.ensureChannelsCreated();
        prefs(context).edit()
                .putString(KEY_USER, userId)
                .putString(KEY_TOKEN, PushRegistrationGate.binding(userId, token))
                .putLong(KEY_READY_AT, System.currentTimeMillis())
                .apply();
    }

    static void disableCurrentUser(Context context) {
        if (context == null) return;
        String userId = AndroidFcmRegistration.currentUser();
        if (TextUtils.equals(userId, prefs(context).getString(KEY_USER, null))) {
            clearLocalState(context);
        }
    }

    static void clearLocalState(Context context) {
        if (context == null) return;
        prefs(context).edit().clear().apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
