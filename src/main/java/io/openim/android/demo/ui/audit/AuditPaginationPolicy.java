package io.openim.android.demo.ui.audit;

import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Decides when the next page may load. Cursor keys already appended from are remembered, so a
 * server that answers the same cursor again blocks the list instead of looping. Specialized
 * groups load at most AUTO_PAGES pages on their own after each user action; "all" has no limit.
 */
final class AuditPaginationPolicy {
    private static final int AUTO_PAGES = 3;

    private final Set<String> appendedFrom = new HashSet<>();
    private String inFlight;
    private boolean failed;
    private boolean headFailed;
    private boolean blocked;
    private boolean snapshot;
    private int automaticPages;

    void reset() {
        appendedFrom.clear();
        inFlight = null;
        failed = false;
        headFailed = false;
        blocked = false;
        snapshot = false;
        automaticPages = 0;
    }

    /** Consents to an append from this cursor key, unless it is empty, running or already used. */
    boolean beginAppend(String key) {
        if (blocked) return false;
        if (TextUtils.isEmpty(key) || appendedFrom.contains(key)) {
            blocked = true;
            return false;
        }
        if (TextUtils.equals(inFlight, key)) return false;
        inFlight = key;
        return true;
    }

    void appendSucceeded(String requested, String next, boolean hasMore) {
        if (TextUtils.equals(inFlight, requested)) inFlight = null;
        if (!TextUtils.isEmpty(requested)) appendedFrom.add(requested);
        failed = false;
        headFailed = false;
        snapshot = true;
        blocked = hasMore && (TextUtils.isEmpty(next) || appendedFrom.contains(next));
    }

    /** A head page arrived; replaced tells whether the rows and cursor were replaced by it. */
    void headSucceeded(String next, boolean hasMore, boolean replaced) {
        if (replaced) {
            appendedFrom.clear();
            inFlight = null;
        }
        failed = false;
        headFailed = false;
        snapshot = true;
        blocked = hasMore && (TextUtils.isEmpty(next) || appendedFrom.contains(next));
    }

    void failed(boolean head) {
        failed = true;
        headFailed |= head || !snapshot;
        inFlight = null;
    }

    boolean failed() {
        return failed;
    }

    /** A user-asked retry: the failure and block are cleared; the budget starts over. */
    void retry() {
        failed = false;
        blocked = false;
        headFailed = false;
        automaticPages = 0;
    }

    /** Reads were suspended; an append in flight no longer counts. */
    void pause() {
        inFlight = null;
    }

    void userAction() {
        automaticPages = 0;
    }

    /** Whether an automatic load may start now; a specialized group spends one page of budget. */
    boolean canAutoLoad(boolean specialized, boolean scrollable, boolean nearEnd) {
        if (!hasAutomaticBudget() || scrollable && !nearEnd) return false;
        if (specialized) automaticPages++;
        return true;
    }

    boolean hasAutomaticBudget() {
        return !failed && !blocked && automaticPages < AUTO_PAGES;
    }

    boolean hasSnapshot() {
        return snapshot;
    }

    /** The next load must start from the first page: the head failed or the cursor is blocked. */
    boolean requiresHead() {
        return headFailed || blocked || !snapshot;
    }

    boolean blockedCursor() {
        return blocked;
    }
}
