package io.openim.android.ouicalling;

import android.text.TextUtils;

/**
 * Glare detection: an incoming invitation that crosses our own outgoing call to the same peer is
 * held (not shown) while the two sides settle which room wins.
 */
final class CallCollisionPolicy {
    /** Invitations that cross within this time of dialing count as a collision. */
    static final long COLLISION_WINDOW_MS = 5_000L;

    private CallCollisionPolicy() {
    }

    /**
     * Holds the incoming invitation when we are dialing (and not yet answered) the same peer in a
     * different room, and the outgoing call started at most COLLISION_WINDOW_MS ago (or its start
     * time is unknown).
     */
    static boolean shouldHoldIncoming(boolean outgoing, boolean outgoingAnswered,
                                      String outgoingRoomId, String outgoingPeerUserId,
                                      long outgoingStartedAtMs, String incomingRoomId,
                                      String incomingPeerUserId, long nowMs) {
        if (!outgoing || outgoingAnswered) return false;
        if (TextUtils.isEmpty(outgoingPeerUserId)
                || !TextUtils.equals(outgoingPeerUserId, incomingPeerUserId)) {
            return false;
        }
        if (TextUtils.isEmpty(incomingRoomId) || TextUtils.equals(outgoingRoomId, incomingRoomId)) {
            return false;
        }
        return outgoingStartedAtMs <= 0
                || Math.max(0L, nowMs - outgoingStartedAtMs) <= COLLISION_WINDOW_MS;
    }
}
