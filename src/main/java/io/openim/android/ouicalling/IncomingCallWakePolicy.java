package io.openim.android.ouicalling;

import android.text.TextUtils;

/**
 * Decisions of the incoming-call ringing service: which room may take the ringer, when a verified
 * invitation may ring and when the "displayed" acknowledgement may be sent.
 */
final class IncomingCallWakePolicy {
    enum Decision {
        /** The room may take (or keep) the ringer. */
        START,
        /** Another room owns the ringer, or the room is ended or out of time. */
        REJECT
    }

    private IncomingCallWakePolicy() {
    }

    /**
     * Only one room rings at a time: a room is refused while a different one is active, when it
     * is already terminal, or when its answer window has run out.
     */
    static Decision decide(String roomId, String activeRoomId, boolean terminated,
                           long remainingMillis) {
        if (TextUtils.isEmpty(roomId) || terminated || remainingMillis <= 0) {
            return Decision.REJECT;
        }
        if (!TextUtils.isEmpty(activeRoomId) && !TextUtils.equals(roomId, activeRoomId)) {
            return Decision.REJECT;
        }
        return Decision.START;
    }

    /** Rings only a VALID invitation for the same login, still the active room, not ended and in time. */
    static boolean canRing(boolean valid, boolean sameLogin, boolean activeRoom,
                           boolean terminated, long remainingMillis) {
        return valid && sameLogin && activeRoom && !terminated && remainingMillis > 0;
    }

    /**
     * The call counts as displayed only when every condition holds: foreground started, the
     * invitation validated and no check pending, the room active and not terminal, the login
     * token unchanged, the alert ready and the call notification visible.
     */
    static boolean canAcknowledge(boolean foregroundStarted, boolean invitationValidated,
                                  boolean verificationPending, boolean activeRoom,
                                  boolean terminated, boolean sameAuth, boolean alertReady,
                                  boolean notificationVisible) {
        return foregroundStarted && invitationValidated && !verificationPending && activeRoom
                && !terminated && sameAuth && alertReady && notificationVisible;
    }
}
