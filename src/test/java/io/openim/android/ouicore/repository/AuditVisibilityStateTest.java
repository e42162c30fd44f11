package io.openim.android.ouicore.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Audit is available only with a full session, and reads from an older state are rejected. */
public class AuditVisibilityStateTest {
    private final AuditVisibilityState state = new AuditVisibilityState();

    @Test
    public void auditNeedsReviewerTokenBaseAndPermission() {
        assertTrue(state.update("r", "t", "https://audit", true, true));
        assertTrue(state.isAuditEnabled());
        assertTrue(state.canSeeOtherMarks());
        state.update("r", "", "https://audit", true, true);
        assertFalse(state.isAuditEnabled());
        assertFalse(state.canSeeOtherMarks()); // super admin never outlives the permission
        state.update("r", "t", null, true, false);
        assertFalse(state.isAuditEnabled());
    }

    @Test
    public void onlyRealChangesBumpTheGenerationAndStaleReadsAreRejected() {
        assertTrue(state.update(null, null, null, false, false)); // first update always counts
        state.update("r", "t", "b", true, false);
        long read = state.generation();
        assertTrue(state.accepts(read));
        assertFalse(state.update("r", "t", "b", true, false));
        assertTrue(state.accepts(read));
        assertTrue(state.update("r", "t2", "b", true, false));
        assertFalse(state.accepts(read));
        long next = state.generation();
        assertEquals(next + 1, state.invalidate());
        assertFalse(state.accepts(next));
        state.update("r", "t2", "b", false, false);
        assertFalse(state.accepts(state.generation())); // nothing is accepted while not allowed
    }
}
