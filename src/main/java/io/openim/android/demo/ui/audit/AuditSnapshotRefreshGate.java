/*
 * Decides whether a snapshot refresh may begin. Callers ask start before loading and call finish
 * afterwards. The gate tracks one run in progress, the time of the last successful completion, and
 * whether that run's result was made stale while it was running.
 */
package io.openim.android.demo.ui.audit;

/** Owns the audit-specific snapshot lifecycle (running, invalidation, freshness). */
final class AuditSnapshotRefreshGate {
    private final long freshnessMillis;
    /**
     * -1 means no successful snapshot is on record, which turns off the freshness skip.
     */
    private long completedAt = -1;
    private boolean running;
    private boolean invalidated;

    AuditSnapshotRefreshGate(long freshnessMillis) {
        this.freshnessMillis = freshnessMillis;
    }

    boolean start(long now, boolean force) {
        if (running) {
            // A forced request during a run marks that run's result stale instead of starting a
            // second run.
            invalidated |= force;
            return false;
        }
        // Example: with freshnessMillis 5000 and completedAt 1000, a non-forced start at 4000 is
        // refused and one at 6000 is allowed.
        if (!force && completedAt >= 0 && now - completedAt < freshnessMillis) {
            return false;
        }
        running = true;
        invalidated = false;
        return true;
    }

    boolean finish(long now, boolean success) {
        running = false;
        completedAt = success ? now : -1;
        // True tells the caller that the run it just finished was invalidated, so its result is
        // outdated.
        boolean stale = invalidated;
        invalidated = false;
        return stale;
    }

    void invalidate() {
        completedAt = -1;
        if (running) {
            invalidated = true;
        }
    }

    void reset() {
        running = false;
        invalidated = false;
        completedAt = -1;
    }
}
