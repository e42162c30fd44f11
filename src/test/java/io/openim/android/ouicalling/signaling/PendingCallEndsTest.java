package io.openim.android.ouicalling.signaling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Durable hang-up queue: capacity, one entry per room, attempts, TTL and backoff. */
public class PendingCallEndsTest {
    private long now = 1_000_000L;
    private String user = "me";
    private List<PendingCallEnds.Entry> stored = new ArrayList<>();
    private final List<PendingCallEnds.Result> sends = new ArrayList<>();
    private boolean senderThrows;

    private PendingCallEnds queue() {
        return new PendingCallEnds(new PendingCallEnds.Store() {
            @Override public List<PendingCallEnds.Entry> load() { return stored; }
            @Override public void save(List<PendingCallEnds.Entry> entries) { stored = entries; }
        }, () -> now, () -> user, (entry, result) -> {
            sends.add(result);
            if (senderThrows) throw new IllegalStateException("offline");
        });
    }

    @Test
    public void retainRefusesBadEnvelopesAndKeepsOneEntryPerRoomUpToCapacity() {
        PendingCallEnds queue = queue();
        assertNull(queue.retain("other", "r", "p", "x"));
        assertNull(queue.retain("me", "r", "me", "x"));
        assertNull(queue.retain("me", "r", "p", ""));
        assertNull(queue.retain("me", "r", "p", new String(new char[8193])));
        String first = queue.retain("me", "r0", "p", "a");
        assertEquals(first, queue.retain("me", "r0", "p", "b"));
        assertEquals("a", stored.get(0).payload);
        for (int i = 1; i < PendingCallEnds.CAPACITY; i++) queue.retain("me", "r" + i, "p", "x");
        assertNull(queue.retain("me", "full", "p", "x"));
        queue.acknowledge(first);
        assertTrue(queue.retain("me", "full", "p", "x") != null);
        assertEquals(PendingCallEnds.CAPACITY, stored.size());
    }

    @Test
    public void firstQueuedSendWaitsForHoldThenTimeoutOrConnection() {
        PendingCallEnds queue = queue();
        queue.retain("me", "r", "p", "x", 8_000L); // hold clamped to 5 s
        now += 4_999L;
        queue.pump(true);
        assertEquals(0, sends.size());
        now += 1L;
        queue.pump(true);
        assertEquals(1, sends.size());

        queue.retain("me", "r2", "p", "x");
        now += 29_999L;
        queue.pump(false); // r: within its 30 s attempt window; r2: not yet due
        assertEquals(1, sends.size());
        now += 1L;
        queue.pump(false);
        assertEquals(3, sends.size()); // r2 due, r treated as lost and re-sent
    }

    @Test
    public void failuresBackOffAndOnlyTheCurrentAttemptsResultCounts() {
        PendingCallEnds queue = queue();
        String id = queue.retain("me", "r", "p", "x");
        queue.retry(id);
        queue.retry(id); // never preempts the attempt in flight
        assertEquals(1, sends.size());
        sends.get(0).done(false);
        now += 1_999L;
        queue.pump(false);
        assertEquals(1, sends.size());
        now += 1L;
        queue.pump(false);
        assertEquals(2, sends.size());
        now += 30_000L;
        queue.pump(false); // attempt 2 timed out: attempt 3 starts
        sends.get(1).done(true); // late result of the lost attempt is ignored
        assertTrue(queue.hasPending());
        sends.get(2).done(true);
        assertFalse(queue.hasPending());
        assertTrue(stored.isEmpty());
    }

    @Test
    public void backoffCapsAtOneMinuteAndEntryIsDroppedAfterEightAttempts() {
        PendingCallEnds queue = queue();
        String id = queue.retain("me", "r", "p", "x");
        senderThrows = true; // a throwing sender counts as a failed attempt
        for (int i = 0; i < 6; i++) queue.retry(id);
        assertEquals(6, sends.size());
        now += 59_999L;
        queue.pump(false);
        assertEquals(6, sends.size());
        now += 1L;
        queue.pump(false);
        queue.retry(id);
        assertEquals(PendingCallEnds.MAX_ATTEMPTS, sends.size());
        queue.retry(id);
        assertEquals(PendingCallEnds.MAX_ATTEMPTS, sends.size());
        assertFalse(queue.hasPending());
    }

    @Test
    public void restoredEntriesAreDueNowUntilTheirTtlEnds() {
        PendingCallEnds.Entry live = new PendingCallEnds.Entry("me", "r", "p", "x", now - 1_000L);
        live.attempts = 3;
        PendingCallEnds.Entry expired =
                new PendingCallEnds.Entry("me", "old", "p", "x", now - PendingCallEnds.TTL_MS);
        PendingCallEnds.Entry overused = new PendingCallEnds.Entry("me", "o", "p", "x", now);
        overused.attempts = PendingCallEnds.MAX_ATTEMPTS + 1;
        PendingCallEnds.Entry otherUser = new PendingCallEnds.Entry("you", "y", "p", "x", now);
        stored = new ArrayList<>(Arrays.asList(live, expired, overused, otherUser));
        PendingCallEnds queue = queue();
        queue.pump(false); // only the signed-in user's entries are sent
        assertEquals(1, sends.size());
        assertEquals(2, stored.size());
        assertEquals(4, stored.get(0).attempts);
        now += PendingCallEnds.TTL_MS - 1L;
        assertTrue(queue.hasPending()); // "you" entry is one millisecond short of its TTL
        now += 1L;
        assertFalse(queue.hasPending());
    }
}
