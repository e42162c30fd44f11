package io.openim.android.demo.ui.audit;

/**
 * Tells whether a full read still running on page entry already covers this visit. A read started
 * while the page was visible covers the visit it started in; one started before the page was left
 * (or while hidden) needs a follow-up read on the next entry.
 */
final class AuditEntryRefreshGate {
    private int visit;
    private int readVisit = -1;

    /** A full read started; visible tells whether the page was on screen then. */
    void started(boolean visible) {
        readVisit = visible ? visit : -1;
    }

    /** The page was left; the next entry is a new visit. */
    void leave() {
        visit++;
    }

    boolean needsFollowup() {
        return readVisit != visit;
    }
}
