/*
 * Tracks one call through VERIFYING, RINGING, ANSWERING, ACTIVE and ENDED, keyed by room, owner
 * and credential. Outside code sets the flags and phase. current() checks that a later request
 * belongs to this session, and claimAnswer() lets at most one answer move it from RINGING to
 * ANSWERING.
 */
package io.openim.android.ouicalling;

/** Small state machine for one Vivo system-call session. */
final class VivoCallSession {
    enum Phase {
        VERIFYING,
        RINGING,
        ANSWERING,
        ACTIVE,
        ENDED
    }

    final String room;
    final String owner;
    final String credential;
    final long expiresAt;
    Phase phase = Phase.VERIFYING;
    boolean verified;
    boolean serviceReady;
    boolean actionClaimed;

    VivoCallSession(String room, String owner, String credential, long expiresAt) {
        this.room = room;
        this.owner = owner;
        this.credential = credential;
        this.expiresAt = expiresAt;
    }

    /**
     * Expiry only matters before answering. With expiresAt 1000 and now 1500, a RINGING session is
     * no longer current, but an ANSWERING or ACTIVE one still is.
     */
    boolean current(String nextOwner, String nextCredential, long now) {
        return phase != Phase.ENDED
                && owner.equals(nextOwner) && credential.equals(nextCredential)
                && (phase == Phase.ACTIVE || phase == Phase.ANSWERING || now < expiresAt);
    }

    boolean claimAnswer(String nextRoom, String nextOwner, String nextCredential, long now) {
        // actionClaimed is never reset here, so a second claim fails even if the phase is later
        // set back to RINGING.
        if (!room.equals(nextRoom) || !current(nextOwner, nextCredential, now) || !verified
                || phase != Phase.RINGING || actionClaimed) {
            return false;
        }
        actionClaimed = true;
        phase = Phase.ANSWERING;
        return true;
    }

    boolean terminalSignalEnds(int errCode) {
        // Because && binds tighter than ||, codes 202 to 204 end the session in any phase, while
        // 201 ends it only in VERIFYING or RINGING.
        return (errCode >= 202 && errCode <= 204) || errCode == 201
                && (phase == Phase.VERIFYING || phase == Phase.RINGING);
    }

    void end() {
        phase = Phase.ENDED;
    }
}
