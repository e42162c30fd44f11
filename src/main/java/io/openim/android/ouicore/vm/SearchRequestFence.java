/*
 * Gives each owner one current search request, so a reply can be checked against it by version,
 * session and keyword. Each begin draws a new version from one counter shared by all owners and
 * replaces that owner's entry. Owners are compared by identity, not equals. Every method locks the
 * instance, so the counter and map stay consistent across threads.
 */
package io.openim.android.ouicore.vm;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;

/** Tracks the latest search request per owner so stale replies can be ignored. */
final class SearchRequestFence {
    private final Map<Object, Request> requests = new IdentityHashMap<>();
    private int version;

    synchronized Request begin(Object owner, long session, String keyword, String conversationID) {
        Request request = new Request(++version, session, keyword, conversationID);
        requests.put(owner, request);
        return request;
    }

    synchronized Request get(Object owner) {
        return requests.get(owner);
    }

    synchronized boolean isCurrent(Object owner, int requestVersion, long session, String keyword,
                                   boolean destroyed, boolean closing) {
        // Rejects torn-down or closing callers and negative sessions before the map lookup. If
        // begin returned version 7 and a later begin returned 8, a reply tagged 7 fails here.
        if (destroyed || closing || session < 0) return false;
        Request request = requests.get(owner);
        return request != null && request.version == requestVersion && request.session == session
                && Objects.equals(request.keyword, keyword);
    }

    /**
     * After removal, get returns null and isCurrent is false for this owner until the next begin.
     */
    synchronized void invalidate(Object owner) {
        requests.remove(owner);
    }

    synchronized void clear() {
        requests.clear();
    }

    static final class Request {
        final int version;
        final long session;
        final String keyword;
        /**
         * Stored for callers; isCurrent does not compare it.
         */
        final String conversationID;

        Request(int version, long session, String keyword, String conversationID) {
            this.version = version;
            this.session = session;
            this.keyword = keyword;
            this.conversationID = conversationID;
        }
    }
}
