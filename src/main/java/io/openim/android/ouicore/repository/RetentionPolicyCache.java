/*
 * Caches the signed-in account's retention policies by peer and refreshes them from a Loader, one
 * read at a time. bind ties the cache to a user and token; on any change it calls clear, which
 * bumps a generation so callbacks from earlier reads are ignored. refresh does nothing while
 * unbound, while a read is running or during back-off. Otherwise it arms a 12-second timeout
 * through the Scheduler and merges the loaded snapshot with newer cached versions and with
 * policies remembered after the read began. After a success the next refresh waits 30 seconds,
 * after a failure 60.
 */
package io.openim.android.ouicore.repository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;

public final class RetentionPolicyCache {
    public interface Loader {
        /**
         * fresh tells the loader whether the cache still waits for this read.
         */
        void load(BooleanSupplier fresh, RetentionPolicySync.Callback callback);
    }

    public interface Scheduler {
        void after(long delay, Runnable task);
    }

    public interface Clock {
        long now();
    }

    private final Clock clock;
    private final Scheduler scheduler;
    private String actor = "";
    private String session = "";
    /**
     * Bumped by clear; a read started under an older generation is discarded.
     */
    private long generation;
    /**
     * Counter for local writes; writes maps each peer to the revision of its last remember call.
     */
    private long revision;
    /**
     * Clock time before which refresh does nothing.
     */
    private long retryAfter;
    /**
     * Marker of the read in flight, or null; it is compared by identity, so a late callback cannot
     * end a newer read.
     */
    private Object running;
    private Map<String, RetentionPolicy> policies = new HashMap<>();
    private final Map<String, Long> writes = new HashMap<>();

    public RetentionPolicyCache(Clock clock, Scheduler scheduler) {
        this.clock = clock;
        this.scheduler = scheduler;
    }

    /**
     * The same user and token is a no-op, and anything else drops all cached state first. A null
     * id or token is stored as empty, which blocks refresh.
     */
    public synchronized void bind(String userID, String token) {
        if (
            Objects.equals(actor, userID) &&
            Objects.equals(session, token)
        ) return;
        clear();
        actor = Objects.toString(userID, "");
        session = Objects.toString(token, "");
    }

    public synchronized void clear() {
        ++generation;
        session = actor = "";
        running = null;
        retryAfter = 0;
        policies.clear();
        writes.clear();
    }

    public synchronized RetentionPolicy get(String peerUserID) {
        return policies.get(peerUserID);
    }

    /**
     * Ignored when unbound, when the peer is the user's own id, or when the cached copy is newer.
     */
    public synchronized void remember(RetentionPolicy policy) {
        if (
            actor.isEmpty() ||
            actor.equals(policy.peerUserID)
        ) return;
        if (
            newer(policies.get(policy.peerUserID), policy)
        ) return;
        policies.put(policy.peerUserID, policy);
        writes.put(policy.peerUserID, ++revision);
    }

    /**
     * A change event about peerUserID at version: true when the cached policy is older or
     * missing, and then the back-off is lifted so that the next refresh reads it at once.
     */
    public synchronized boolean stale(String peerUserID, long version) {
        RetentionPolicy current = policies.get(peerUserID);
        if (
            actor.isEmpty() ||
            actor.equals(peerUserID) ||
            current != null && current.version >= version
        ) return false;
        retryAfter = 0;
        return true;
    }

    /**
     * The higher version wins; at equal versions the later serverTime wins, and a full tie keeps
     * the candidate.
     */
    private static boolean newer(RetentionPolicy current, RetentionPolicy candidate) {
        return current != null &&
            (
                current.version > candidate.version ||
                current.version == candidate.version && current.serverTime > candidate.serverTime
            );
    }

    public synchronized void refresh(Loader loader) {
        if (
            actor.isEmpty() ||
            session.isEmpty() ||
            running != null ||
            clock.now() < retryAfter
        ) return;
        // Lets the callbacks tell whether they still belong to this read, and which local writes
        // came after it started.
        final long captured = generation;
        final long sourceRevision = revision;
        final Object marker = new Object();
        running = marker;
        RetentionPolicySync.Callback callback = new RetentionPolicySync.Callback() {
            private boolean current() {
                return captured == generation && running == marker;
            }

            @Override
            public void success(List<RetentionPolicy> data) {
                synchronized (RetentionPolicyCache.this) {
                    if (
                        !current()
                    ) return;
                    // A snapshot that lists the user as a peer, or lists a peer twice, fails the
                    // whole read, and the cached map stays as it was.
                    Map<String, RetentionPolicy> next = new HashMap<>();
                    for (RetentionPolicy policy : data) {
                        if (
                            actor.equals(policy.peerUserID) ||
                            next.containsKey(policy.peerUserID)
                        ) {
                            failure("Ambiguous snapshot");
                            return;
                        }
                        RetentionPolicy existing = policies.get(policy.peerUserID);
                        next.put(policy.peerUserID, newer(existing, policy) ? existing : policy);
                    }
                    // Keep policies written locally after this refresh started.
                    for (String peer : policies.keySet()) {
                        if (
                            writes.getOrDefault(peer, 0L) > sourceRevision
                        ) next.put(peer, policies.get(peer));
                    }
                    policies = next;
                    // Peers missing from the new map lose their write records.
                    writes.keySet().retainAll(next.keySet());
                    running = null;
                    retryAfter = clock.now() + 30_000;
                }
            }

            @Override
            public void failure(String message) {
                synchronized (RetentionPolicyCache.this) {
                    if (
                        !current()
                    ) return;
                    running = null;
                    retryAfter = clock.now() + 60_000;
                }
            }
        };
        // The timeout is always scheduled. Once a success or failure has cleared running,
        // current() is false and the timeout does nothing.
        scheduler.after(12_000, () -> callback.failure("Timeout"));
        try {
            loader.load(() -> {
                synchronized (RetentionPolicyCache.this) {
                    return captured == generation && running == marker;
                }
            }, callback);
        } catch (RuntimeException ignored) {
            // A loader that throws synchronously counts as a failed read.
            callback.failure("Read failed");
        }
    }
}
