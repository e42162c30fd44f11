package io.openim.android.ouicore.im;

/**
 * Tracks the temporal validity of a conversation-list snapshot.
 */
public final class ConversationSnapshotGate {
    /**
     * Both counters only ever increase. An id handed out earlier never matches again after a later
     * begin, beginRead or clear.
     */
    private long generation;
    private long readGeneration;
    private boolean verificationPending;

    /**
     * Marks the snapshot requested now as the only one whose result can be applied.
     */
    public long begin(boolean pushTriggered) {
        // A new verifying snapshot supersedes any earlier one, while an
        // unverified snapshot is rejected as long as verification is pending.
        if (verificationPending && !pushTriggered) return -1;
        // A push-triggered snapshot also invalidates any local read still in flight.
        if (pushTriggered) readGeneration++;
        verificationPending = pushTriggered;
        return ++generation;
    }

    /**
     * Starts a local cache read.
     * Returns -1 while a verification is pending.
     */
    public long beginRead() {
        return verificationPending ? -1 : ++readGeneration;
    }

    /** Ends the pending verification if the given snapshot is still current. */
    public boolean complete(long id) {
        if (!isCurrent(id)) return false;
        verificationPending = false;
        return true;
    }

    /** Invalidates all in-flight snapshots and pending verification state. */
    public void clear() {
        generation++;
        readGeneration++;
        verificationPending = false;
    }

    public boolean isCurrent(long id) {
        // The -1 returned for rejected requests never counts as current.
        return id >= 0 && id == generation;
    }

    public boolean isCurrentRead(long id) {
        return id >= 0 && id == readGeneration;
    }
}
