package io.openim.android.demo.services;

import android.content.Context;
import android.text.TextUtils;

/**
 * Tracks whether the vivo push channel, which carries VoIP call pushes, is registered for the
 * signed-in user. available() is the push check to hand to VivoSystemCalls.initialize.
 */
public final class VivoVoipRegistration {
    private static final String VIVO_PREFIX = "vivo:";
    private static volatile String registeredUser;
    private static volatile String registeredToken;

    private VivoVoipRegistration() {
    }

    /**
     * Remembers a synced vivo token for the current user. Other vendors' tokens carry no VoIP
     * channel and need nothing, so they report success as well; only a missing user fails.
     */
    static boolean ensure(Context context, String token) {
        if (context == null || TextUtils.isEmpty(token)) return false;
        String userId = AndroidFcmRegistration.currentUser();
        if (TextUtils.isEmpty(userId)) return false;
        if (!token.startsWith(VIVO_PREFIX)) {
            clear();
            return true;
        }
        synchronized (VivoVoipRegistration.class) {
            registeredUser = userId;
            registeredToken = token;
        }
        return true;
    }

    static synchronized void clear() {
        registeredUser = null;
        registeredToken = null;
    }

    /** True while a vivo token is registered for the user signed in now. */
    public static boolean available() {
        String userId = AndroidFcmRegistration.currentUser();
        return !TextUtils.isEmpty(registeredToken) && !TextUtils.isEmpty(userId)
                && userId.equals(registeredUser);
    }
}
