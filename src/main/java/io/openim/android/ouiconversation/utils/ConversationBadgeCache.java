package io.openim.android.ouiconversation.utils;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Peer user {@code ex} strings of single chats (they carry the official badge), keyed by user ID
 * and scoped to one logged-in account: switching the account drops everything.
 * <p>
 * It also paces the fetches: {@link #begin} hands out at most one batch per user at a time, only
 * for users not resolved yet, and a failed fetch is retried after a growing delay
 * ({@link #retryDelay}). Results of a request begun under another account are ignored.
 */
public class ConversationBadgeCache {
    /** Most users in one getUsersInfo batch. */
    static final int MAX_BATCH = 100;
    static final long FIRST_RETRY_DELAY_MS = 2_000L;
    static final long MAX_RETRY_DELAY_MS = 60_000L;

    /** One batch handed out by {@link #begin}; {@code userIDs} go to the SDK as they are. */
    public static final class Request {
        public final List<String> userIDs;
        final String account;

        Request(String account, List<String> userIDs) {
            this.account = account;
            this.userIDs = Collections.unmodifiableList(userIDs);
        }
    }

    private String account;
    private final Map<String, String> exByUser = new HashMap<>();
    /** Users whose fetch succeeded (a user unknown to the server counts as resolved, ex null). */
    private final Set<String> resolved = new HashSet<>();
    private final Set<String> inFlight = new HashSet<>();
    private final Map<String, Integer> failures = new HashMap<>();
    private final Map<String, Long> retryAt = new HashMap<>();

    /**
     * Binds the cache to the given user ID (null when logged out). A different account clears
     * every entry and every pending state.
     */
    public synchronized void setAccount(String account) {
        if (Objects.equals(this.account, account)) return;
        this.account = account;
        exByUser.clear();
        resolved.clear();
        inFlight.clear();
        failures.clear();
        retryAt.clear();
    }

    public synchronized String get(String userID) {
        if (userID == null) return null;
        return exByUser.get(userID);
    }

    /** Stores a known ex for the user (for example an update pushed while the list is shown). */
    public synchronized void put(String userID, String ex) {
        if (TextUtils.isEmpty(userID)) return;
        exByUser.put(userID, ex);
        resolved.add(userID);
        failures.remove(userID);
        retryAt.remove(userID);
    }

    /**
     * Starts a fetch for the users that are due now: not resolved, not being fetched and past
     * their retry time. Returns null when none is due or no account is set.
     */
    public synchronized Request begin(List<String> userIDs, long now) {
        if (account == null || userIDs == null || userIDs.isEmpty()) return null;
        List<String> due = new ArrayList<>();
        for (String userID : userIDs) {
            if (TextUtils.isEmpty(userID) || due.contains(userID)) continue;
            if (!isDue(userID, now)) continue;
            due.add(userID);
            if (due.size() >= MAX_BATCH) break;
        }
        if (due.isEmpty()) return null;
        inFlight.addAll(due);
        return new Request(account, due);
    }

    /**
     * Applies a finished request. With {@code error == 0} every requested user counts as
     * resolved, with the ex found in {@code resolvedEx} (absent = none). Otherwise each user is
     * retried later with a doubled delay. Returns whether any cached ex changed.
     */
    public synchronized boolean complete(Request request, Map<String, String> resolvedEx,
                                         int error, long now) {
        if (request == null || !Objects.equals(request.account, account)) return false;
        boolean changed = false;
        for (String userID : request.userIDs) {
            inFlight.remove(userID);
            if (error == 0) {
                String ex = resolvedEx == null ? null : resolvedEx.get(userID);
                if (!Objects.equals(exByUser.get(userID), ex)) changed = true;
                exByUser.put(userID, ex);
                resolved.add(userID);
                failures.remove(userID);
                retryAt.remove(userID);
            } else {
                int count = failures.getOrDefault(userID, 0) + 1;
                failures.put(userID, count);
                retryAt.put(userID, now + backoff(count));
            }
        }
        return changed;
    }

    /**
     * Milliseconds until one of the given users is due again, 0 if one is due now, and -1 when
     * none needs a fetch (all resolved or being fetched).
     */
    public synchronized long retryDelay(List<String> userIDs, long now) {
        if (account == null || userIDs == null) return -1;
        long min = -1;
        for (String userID : userIDs) {
            if (TextUtils.isEmpty(userID) || resolved.contains(userID)
                    || inFlight.contains(userID)) continue;
            Long at = retryAt.get(userID);
            long delay = at == null ? 0 : Math.max(0, at - now);
            if (min < 0 || delay < min) min = delay;
        }
        return min;
    }

    private boolean isDue(String userID, long now) {
        if (resolved.contains(userID) || inFlight.contains(userID)) return false;
        Long at = retryAt.get(userID);
        return at == null || at <= now;
    }

    private static long backoff(int failureCount) {
        long delay = FIRST_RETRY_DELAY_MS << Math.min(failureCount - 1, 5);
        return Math.min(delay, MAX_RETRY_DELAY_MS);
    }
}
