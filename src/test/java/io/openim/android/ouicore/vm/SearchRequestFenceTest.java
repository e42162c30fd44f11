package io.openim.android.ouicore.vm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Only the newest search of an owner, in its session and for its keyword, may show results. */
public class SearchRequestFenceTest {
    private final SearchRequestFence fence = new SearchRequestFence();

    @Test
    public void onlyTheLatestRequestOfAnOwnerIsCurrent() {
        Object owner = new Object();
        SearchRequestFence.Request old = fence.begin(owner, 1L, "al", "c1");
        SearchRequestFence.Request latest = fence.begin(owner, 1L, "alice", "c1");
        assertFalse(fence.isCurrent(owner, old.version, 1L, "al", false, false));
        assertTrue(fence.isCurrent(owner, latest.version, 1L, "alice", false, false));
        assertFalse(fence.isCurrent(owner, latest.version, 2L, "alice", false, false));
        assertFalse(fence.isCurrent(owner, latest.version, 1L, "al", false, false));
    }

    @Test
    public void ownersAreSeparateByIdentityNotEquality() {
        String first = new String("owner");
        String second = new String("owner");
        SearchRequestFence.Request request = fence.begin(first, 1L, "k", null);
        fence.begin(second, 1L, "k", null);
        assertTrue(fence.isCurrent(first, request.version, 1L, "k", false, false));
        fence.invalidate(second);
        assertTrue(fence.isCurrent(first, request.version, 1L, "k", false, false));
        fence.invalidate(first);
        assertFalse(fence.isCurrent(first, request.version, 1L, "k", false, false));
    }

    @Test
    public void closedScreensAndNegativeSessionsAreNeverCurrent() {
        Object owner = new Object();
        SearchRequestFence.Request request = fence.begin(owner, -1L, null, null);
        assertFalse(fence.isCurrent(owner, request.version, -1L, null, false, false));
        request = fence.begin(owner, 4L, null, null);
        assertTrue(fence.isCurrent(owner, request.version, 4L, null, false, false));
        assertFalse(fence.isCurrent(owner, request.version, 4L, null, true, false));
        assertFalse(fence.isCurrent(owner, request.version, 4L, null, false, true));
        fence.clear();
        assertFalse(fence.isCurrent(owner, request.version, 4L, null, false, false));
    }
}
