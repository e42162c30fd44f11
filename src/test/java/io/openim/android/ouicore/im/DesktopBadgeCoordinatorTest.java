package io.openim.android.ouicore.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** The unread badge: restored per owner, applied locally at once, synced remotely one at a time. */
public class DesktopBadgeCoordinatorTest {
    private final Map<String, Integer> saved = new HashMap<>();
    private final List<Integer> applied = new ArrayList<>();
    private final List<Runnable> scheduled = new ArrayList<>();
    private final List<String> syncs = new ArrayList<>();
    private final List<Consumer<Boolean>> finishes = new ArrayList<>();
    private boolean applyWorks = true;

    private final DesktopBadgeCoordinator badge = new DesktopBadgeCoordinator(
            new DesktopBadgeCoordinator.Runtime() {
                @Override public void save(String userID, int total) { saved.put(userID, total); }
                @Override public Integer restore(String userID) { return saved.get(userID); }
                @Override public boolean apply(int total) {
                    if (applyWorks) applied.add(total);
                    return applyWorks;
                }
                @Override public void schedule(Runnable task) { scheduled.add(task); }
                @Override public void cancel(Runnable task) { scheduled.remove(task); }
                @Override public void sync(String userID, String token, int total,
                                           Consumer<Boolean> finished) {
                    syncs.add(userID + "/" + token + "/" + total);
                    finishes.add(finished);
                }
            });

    private void runScheduled() {
        List<Runnable> tasks = new ArrayList<>(scheduled);
        scheduled.clear();
        tasks.forEach(Runnable::run);
    }

    @Test
    public void accountRestoresTheOwnersValueAndAnOwnerChangeShowsZero() {
        saved.put("u1", 5);
        saved.put("u3", -2);
        badge.account("u1", "t1");
        badge.account("u1", "t1"); // unchanged: nothing reapplied
        badge.account("u2", "t");
        badge.account("u3", "t"); // negative stored value ignored
        badge.account("", "");
        assertEquals(Arrays.asList(5, 0, 0, 0), applied);
        saved.put("u4", 9);
        badge.account("u4", ""); // no credential: nothing restored
        assertEquals(0, (int) applied.get(applied.size() - 1));
    }

    @Test
    public void onlyFreshResultsOfTheActiveSessionAreCommitted() {
        DesktopBadgeCoordinator.Session old = badge.account("u1", "t1");
        DesktopBadgeCoordinator.Session current = badge.account("u1", "t2");
        badge.complete(old, 4);
        badge.complete(current, -1);
        badge.complete(current, 4, () -> false);
        assertTrue(applied.isEmpty());
        assertTrue(saved.isEmpty());
        badge.complete(current, 4);
        badge.complete(current, 6);
        assertEquals(Arrays.asList(4, 6), applied);
        assertEquals(6, (int) saved.get("u1"));
        assertEquals(1, scheduled.size()); // at most one drain queued
    }

    @Test
    public void remoteSyncRunsOneAtATimeAndRepeatsOnlyForANewerValue() {
        DesktopBadgeCoordinator.Session session = badge.account("u1", "t1");
        badge.complete(session, 3);
        runScheduled();
        badge.complete(session, 4);
        runScheduled(); // a request is in flight: nothing sent
        assertEquals(Arrays.asList("u1/t1/3"), syncs);
        finishes.get(0).accept(true);
        runScheduled();
        assertEquals(Arrays.asList("u1/t1/3", "u1/t1/4"), syncs);
        finishes.get(1).accept(false); // failure with an unchanged value: not rescheduled
        assertTrue(scheduled.isEmpty());
        badge.complete(session, 4);
        runScheduled();
        finishes.get(2).accept(true);
        badge.complete(session, 4);
        runScheduled(); // remote already holds 4
        assertEquals(3, syncs.size());
    }

    @Test
    public void staleResultsStopRemoteSyncAndFailedLocalApplyIsRetried() {
        DesktopBadgeCoordinator.Session session = badge.account("u1", "t1");
        boolean[] fresh = {true};
        applyWorks = false;
        badge.complete(session, 2, () -> fresh[0]);
        fresh[0] = false;
        runScheduled();
        assertTrue(syncs.isEmpty());
        applyWorks = true;
        badge.reapplyLocal();
        assertEquals(Arrays.asList(2), applied);
    }
}
