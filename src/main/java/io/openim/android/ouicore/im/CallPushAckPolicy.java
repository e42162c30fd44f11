package io.openim.android.ouicore.im;

import android.text.TextUtils;

/**
 * Whether a call push may be acknowledged as displayed. The push server asks for the
 * acknowledgement (ack version 1) and stops re-sending the push once it has it, so an
 * acknowledgement is sent only for a push in that protocol, with a usable push ID, that has not
 * expired yet.
 */
public final class CallPushAckPolicy {
    public static final int SUPPORTED_VERSION = 1;
    private static final int MAX_PUSH_ID_LENGTH = 128;

    private CallPushAckPolicy() {
    }

    /**
     * version is the push's ack version (0 when absent), expiresAt its expiry in seconds or
     * milliseconds (0 when absent, which is refused), now the current time in milliseconds.
     */
    public static boolean shouldAcknowledge(int version, String pushId, long expiresAt, long now) {
        if (version != SUPPORTED_VERSION || !validPushId(pushId)) return false;
        long expiry = expiresAt > 0 && expiresAt < 1_000_000_000_000L ? expiresAt * 1000L : expiresAt;
        return expiry > 0 && now < expiry;
    }

    static boolean validPushId(String pushId) {
        return !TextUtils.isEmpty(pushId) && pushId.length() <= MAX_PUSH_ID_LENGTH
                && pushId.matches("[A-Za-z0-9_.:\\-]+");
    }
}
