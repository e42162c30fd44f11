/*
 * Keeps a bounded queue of end-of-call messages per user and room, mirrored to a Store after each
 * change and resent until delivered, expired or out of attempts. pump() sends entries that are due
 * through the Sender and marks each one in flight with a fresh generation number, so results from
 * superseded attempts are ignored. A failure or a thrown send sets an exponential backoff, and an
 * attempt with no result within the send timeout is abandoned and tried again. Clock, account and
 * store are injected, and prune() runs at the start of most operations to drop entries that are
 * expired or malformed.
 */
package io.openim.android.ouicalling.signaling;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Durable, bounded queue of end-of-call messages awaiting delivery.
 */
final class PendingCallEnds {
    /**
     * retain() refuses new entries at this size, and extra journal entries beyond it are dropped
     * on load.
     */
    static final int CAPACITY = 16;
    static final int MAX_ATTEMPTS = 8;
    /**
     * Measured from creation; valid() rejects older entries, so even an entry in flight is pruned
     * after five minutes.
     */
    static final long TTL_MS = 5 * 60_000L;
    /**
     * How long an attempt may stay in flight before pump() abandons it, and also the initial due
     * offset of a new entry.
     */
    static final long SEND_TIMEOUT_MS = 30_000L;

    interface Clock { long now(); }
    interface Account { String user(); }
    interface Store {
        List<Entry> load();
        void save(List<Entry> entries);
    }

    /**
     * Serialized by Gson; fields marked transient, such as flight, are skipped, so every load
     * starts with no attempt outstanding.
     */
    static final class Entry {
        String id;
        String user;
        String room;
        String peer;
        String payload;
        long created;
        long lastAttempt;
        /**
         * While an attempt is in flight this is the send timeout; while idle it is the earliest
         * time for the next attempt.
         */
        long due;
        int attempts;
        /**
         * Creation time plus the requested first-attempt delay, capped at five seconds.
         */
        long notBefore;
        /**
         * Zero means idle; otherwise it holds the generation of the outstanding attempt.
         */
        transient long flight;

        Entry() {
        }

        Entry(String user, String room, String peer, String payload, long created) {
            // A random UUID with the dashes removed gives 32 hex characters.
            this.id = UUID.randomUUID().toString().replace("-", "");
            this.user = user;
            this.room = room;
            this.peer = peer;
            this.payload = payload;
            this.created = created;
            this.lastAttempt = created;
            // With due set 30 seconds ahead, an idle entry is not sent by a plain pump until then;
            // a connecting pump, or retry(), can send it sooner.
            this.due = created + SEND_TIMEOUT_MS;
        }
    }

    interface Result {
        void done(boolean accepted);
    }

    interface Sender {
        /** Reports through the result whether the entry was delivered. */
        void send(Entry entry, Result result);
    }

    private final List<Entry> entries = new ArrayList<>();
    private final Store store;
    private final Clock clock;
    private final Account account;
    private final Sender sender;
    /**
     * Counts attempts in memory only; a restart resets it, and load clears flight to match.
     */
    private long attemptGeneration;

    PendingCallEnds(Store store, Clock clock, Account account, Sender sender) {
        this.store = store;
        this.clock = clock;
        this.account = account;
        this.sender = sender;
        List<Entry> loaded = store.load();
        if (loaded != null) {
            for (Entry entry : loaded) {
                if (valid(entry) && entries.size() < CAPACITY) {
                    entry.flight = 0L;
                    // Reloaded entries become due at once, subject only to notBefore.
                    entry.due = clock.now();
                    entries.add(entry);
                }
            }
        }
        prune();
    }

    String retain(String user, String room, String peer, String payload) {
        return retain(user, room, peer, payload, 0L);
    }

    /**
     * Returns the existing id when this user already has an entry for the room, keeping the first
     * payload; returns null for bad fields, a different signed-in account, or a full queue.
     */
    String retain(String user, String room, String peer, String payload, long firstAttemptAfterMs) {
        prune();
        if (empty(user) || !user.equals(account.user()) || empty(room) || empty(peer) ||
                user.equals(peer) || empty(payload) || payload.length() > 8192)
            return null;
        for (Entry entry : entries) {
            if (entry.user.equals(user) && entry.room.equals(room))
                return entry.id;
        }
        if (entries.size() >= CAPACITY)
            return null;
        Entry entry = new Entry(user, room, peer, payload, clock.now());
        // The delay is clamped to 0 to 5,000 ms: 8,000 becomes 5,000 and -1 becomes 0.
        entry.notBefore = entry.created + Math.max(0L, Math.min(5_000L, firstAttemptAfterMs));
        entries.add(entry);
        save();
        return entry.id;
    }

    void acknowledge(String id) {
        if (id != null && entries.removeIf(e -> e.id.equals(id)))
            save();
    }

    void retireRoom(String user, String room) {
        if (entries.removeIf(e -> e.user.equals(user) && e.room.equals(room)))
            save();
    }

    /** Manual retry bypasses backoff but never preempts the active attempt or its timeout. */
    void retry(String id) {
        for (Entry entry : entries) {
            if (entry.id.equals(id) && entry.flight == 0L)
                entry.due = clock.now();
        }
        pump(false);
    }

    void pump(boolean connecting) {
        prune();
        long now = clock.now();
        // Iterating over a copy allows removal inside the loop, including by a result callback
        // that runs synchronously.
        for (Entry entry : new ArrayList<>(entries)) {
            if (!entry.user.equals(account.user()) || now < entry.notBefore)
                continue;
            if (entry.flight != 0L && now < entry.due)
                continue;
            // An attempt past its timeout is abandoned; its generation no longer matches, so a
            // late result is ignored, and because due has passed the entry is sent again in this
            // same pass.
            if (entry.flight != 0L) {
                entry.flight = 0L;
            }
            if (entry.attempts >= MAX_ATTEMPTS) {
                entries.remove(entry);
                save();
                continue;
            }
            // A connecting pump may send an idle entry early, but no sooner than two seconds after
            // its last attempt.
            if (now < entry.due && (!connecting || now - entry.lastAttempt < 2_000L))
                continue;
            long generation = ++attemptGeneration;
            entry.flight = generation;
            entry.attempts++;
            entry.lastAttempt = now;
            entry.due = now + SEND_TIMEOUT_MS;
            // Saving before the send keeps the attempt count if the process dies mid-send.
            save();
            try {
                sender.send(entry, accepted -> {
                    // Results for removed entries, or for a superseded attempt, are discarded.
                    if (!entries.contains(entry) || entry.flight != generation)
                        return;
                    entry.flight = 0L;
                    if (accepted) entries.remove(entry);
                    else entry.due = clock.now() + backoff(entry.attempts);
                    save();
                });
            } catch (RuntimeException ignored) {
                // A send that throws synchronously is treated as a failure unless a synchronous
                // callback has already settled this attempt.
                if (entries.contains(entry) && entry.flight == generation) {
                    entry.flight = 0L;
                    entry.due = now + backoff(entry.attempts);
                    save();
                }
            }
        }
    }

    boolean hasPending() {
        prune();
        return !entries.isEmpty();
    }

    /**
     * The delay doubles from two seconds per attempt: attempt 1 waits 2,000 ms, 3 waits 8,000 ms,
     * 5 waits 32,000 ms, and 6 or more would give 64,000 ms but are capped at 60,000 ms.
     */
    private static long backoff(int attempts) {
        return Math.min(60_000L, 2_000L << Math.min(5, Math.max(0, attempts - 1)));
    }

    private void prune() {
        if (entries.removeIf(entry -> !valid(entry)))
            save();
    }

    /**
     * notBefore must lie within five seconds of creation, matching the clamp in retain(); an entry
     * created later than the clock reads, or more than five minutes ago, is invalid.
     */
    private boolean valid(Entry e) {
        return e != null && !empty(e.id) && !empty(e.user) && !empty(e.room) && !empty(e.peer) &&
                !e.user.equals(e.peer) && !empty(e.payload) &&
                e.payload.length() <= 8192 && e.created > 0L &&
                e.attempts >= 0 && e.attempts <= MAX_ATTEMPTS &&
                e.notBefore >= 0L && e.notBefore <= e.created + 5_000L &&
                clock.now() >= e.created && clock.now() - e.created < TTL_MS;
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }

    private void save() {
        // A copy is handed over so the store never shares the live list.
        store.save(new ArrayList<>(entries));
    }
}
