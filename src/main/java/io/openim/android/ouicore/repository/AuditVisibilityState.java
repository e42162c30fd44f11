/*
 * Tracks whether audit reads are enabled for the current session, plus a generation counter.
 * Asynchronous reads capture the counter and check it with accepts before applying results. update
 * treats null as empty, keeps allowed false unless reviewer, token and base are all non-empty, and
 * bumps the generation on any change. invalidate bumps it unconditionally. Every method is
 * synchronized.
 */
package io.openim.android.ouicore.repository;

import java.util.Objects;

/** Current-session audit availability plus an asynchronous read generation. */
public final class AuditVisibilityState {
    private String reviewer = "";
    private String token = "";
    private String base = "";
    private boolean allowed;
    private boolean superAdmin;
    private boolean initialized;
    private long generation;

    /** Returns true when the visibility state changed. */
    public synchronized boolean update(String currentReviewer,
                                       String currentToken,
                                       String currentBase,
                                       boolean currentAllowed,
                                       boolean currentSuperAdmin) {
        String nextReviewer = text(currentReviewer);
        String nextToken = text(currentToken);
        String nextBase = text(currentBase);
        // For example, currentAllowed true with an empty base gives false.
        boolean nextAllowed = !nextReviewer.isEmpty() && !nextToken.isEmpty()
            && !nextBase.isEmpty() && currentAllowed;
        // Super-admin rights never outlive allowed.
        boolean nextSuperAdmin = nextAllowed && currentSuperAdmin;
        // The first call always counts as a change, even when every input is empty.
        boolean changed = !initialized
            || !Objects.equals(reviewer, nextReviewer)
            || !Objects.equals(token, nextToken)
            || !Objects.equals(base, nextBase)
            || allowed != nextAllowed
            || superAdmin != nextSuperAdmin;
        initialized = true;
        reviewer = nextReviewer;
        token = nextToken;
        base = nextBase;
        allowed = nextAllowed;
        superAdmin = nextSuperAdmin;
        // Bumping the generation makes reads started under the old state fail accepts.
        if (changed) generation++;
        return changed;
    }

    /**
     * Forces a new generation without a state change, so every outstanding read is rejected.
     */
    public synchronized long invalidate() { return ++generation; }

    public synchronized long generation() { return generation; }

    /**
     * False whenever reads are disabled, even when the generation matches.
     */
    public synchronized boolean accepts(long asyncGeneration) {
        return allowed && asyncGeneration == generation;
    }

    public synchronized boolean canSeeOtherMarks() { return allowed && superAdmin; }

    public synchronized boolean isAuditEnabled() { return allowed; }

    private static String text(String value) { return value == null ? "" : value; }
}
