package io.openim.android.ouicore.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Retired identities: chained resolution, full paged scans, generation fencing, cache safety. */
public class IdentityRetirementSyncTest {
    private List<IdentityRetirement> cache = new ArrayList<>();
    private boolean cacheBroken;
    private int saves;
    private final LinkedList<IdentityRetirementSync.Page> pages = new LinkedList<>();
    private final List<String> fetched = new ArrayList<>();
    private final List<Runnable> queued = new ArrayList<>();

    private static IdentityRetirement link(String id, String from, String to) {
        return new IdentityRetirement(id, "u" + from, "u" + to, from, to, 1L);
    }

    private IdentityRetirementSync sync(boolean direct) {
        return new IdentityRetirementSync(new IdentityRetirementSync.Store() {
            @Override public List<IdentityRetirement> load(String account) throws Exception {
                if (cacheBroken) throw new Exception("disk");
                return cache;
            }
            @Override public void save(String account, List<IdentityRetirement> records) {
                saves++; cache = records;
            }
        }, (token, after, limit) -> {
            fetched.add(token + "/" + after + "/" + limit);
            return pages.removeFirst();
        }, direct ? Runnable::run : queued::add, () -> { });
    }

    private static IdentityRetirementSync.Page page(boolean more, String next,
                                                    IdentityRetirement... r) {
        return new IdentityRetirementSync.Page(Arrays.asList(r), more, next);
    }

    @Test
    public void resolveFollowsChainsAndRejectsCycles() {
        cache = Arrays.asList(link("1", "A", "B"), link("2", "B", "C"), link("3", "X", "Y"),
                link("4", "Y", "X"));
        IdentityRetirementSync sync = sync(true);
        sync.activate("acc", "tok");
        assertEquals("C", sync.resolveConversation("A"));
        assertEquals("Q", sync.resolveConversation("Q"));
        assertNull(sync.resolveConversation("X"));
    }

    @Test
    public void scanReadsEveryPageFromTheStartAndSavesAsItGoes() {
        IdentityRetirementSync sync = sync(true);
        sync.activate("acc", "tok");
        pages.add(page(true, "c1", link("1", "A", "B")));
        pages.add(page(false, "", link("2", "C", "D")));
        AtomicInteger done = new AtomicInteger();
        sync.sync(done::incrementAndGet);
        assertEquals(Arrays.asList("tok//100", "tok/c1/100"), fetched);
        assertEquals(2, cache.size());
        assertEquals(1, done.get());
        pages.add(page(false, "", link("1", "A", "B"))); // a repeated delivery is accepted
        sync.sync();
        assertEquals("tok//100", fetched.get(2));
        assertNull(sync.lastError());
    }

    @Test
    public void scanStopsWhenPagingDoesNotAdvanceOrAPageConflicts() {
        IdentityRetirementSync sync = sync(true);
        sync.activate("acc", "tok");
        pages.add(page(true, "c1", link("1", "A", "B")));
        pages.add(page(true, "c1", link("2", "C", "D")));
        sync.sync();
        assertEquals("Retirement scan incomplete", sync.lastError());
        assertEquals(2, fetched.size());
        // Same retirement ID with other contents, or one old conversation with two targets.
        pages.add(page(false, "", link("5", "E", "F"),
                new IdentityRetirement("1", "uA", "uB", "A", "Z", 1L)));
        sync.sync();
        pages.add(page(false, "", link("6", "A", "Z")));
        sync.sync();
        assertEquals(2, sync.snapshot().size()); // the conflicting pages changed nothing
        assertEquals(2, saves);
    }

    @Test
    public void olderGenerationScansAreDiscardedAndTheirWaitersReleased() {
        IdentityRetirementSync sync = sync(false);
        sync.activate("acc", "tok");
        AtomicInteger done = new AtomicInteger();
        sync.sync(done::incrementAndGet);
        assertTrue(sync.isSyncing());
        sync.activate("acc", "tok2"); // token refresh: new generation, records kept
        assertEquals(1, done.get());
        queued.remove(0).run();
        assertTrue(fetched.isEmpty());
        pages.add(page(false, "", link("1", "A", "B")));
        sync.sync();
        queued.remove(0).run();
        assertEquals(Collections.singletonList("tok2//100"), fetched);
        sync.activate("", "");
        assertEquals(0, sync.snapshot().size());
        sync.sync(done::incrementAndGet); // nothing to fetch: completes at once
        assertEquals(2, done.get());
    }

    @Test
    public void unreadableCacheIsNeverOverwrittenByServerOnlyList() {
        cacheBroken = true;
        IdentityRetirementSync sync = sync(true);
        sync.activate("acc", "tok");
        assertEquals("Retirement cache unavailable", sync.lastError());
        pages.add(page(false, "", link("1", "A", "B")));
        sync.sync();
        assertEquals(0, saves);
        assertEquals("B", sync.resolveConversation("A"));
        assertEquals("Retirement scan incomplete", sync.lastError());
        cacheBroken = false;
        cache = Collections.singletonList(link("2", "C", "D"));
        pages.add(page(false, "", link("1", "A", "B")));
        sync.sync();
        assertEquals(1, saves);
        assertEquals(2, cache.size());
        assertNull(sync.lastError());
    }
}
