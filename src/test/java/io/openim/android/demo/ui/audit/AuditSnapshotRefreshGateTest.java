package io.openim.android.demo.ui.audit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Audit mark reads: one at a time, skipped while fresh, re-run when invalidated mid-read. */
public class AuditSnapshotRefreshGateTest {
    private final AuditSnapshotRefreshGate gate = new AuditSnapshotRefreshGate(30_000L);

    @Test
    public void freshResultSkipsUnforcedStartsUntilItAges() {
        assertTrue(gate.start(1_000L, false));
        assertFalse(gate.start(2_000L, false)); // one read at a time
        assertFalse(gate.finish(1_000L, true));
        assertFalse(gate.start(30_999L, false));
        assertTrue(gate.start(31_000L, false));
        gate.finish(31_000L, true);
        assertTrue(gate.start(31_001L, true)); // forced starts ignore freshness
        gate.finish(32_000L, false);
        assertTrue(gate.start(32_001L, false)); // a failed read leaves nothing fresh
    }

    @Test
    public void forcedRequestOrInvalidationDuringAReadMakesItStale() {
        gate.start(0L, false);
        assertFalse(gate.start(10L, false));
        assertFalse(gate.finish(20L, true)); // an unforced request while running is dropped
        gate.start(40_000L, false);
        assertFalse(gate.start(40_010L, true));
        assertTrue(gate.finish(40_020L, true));
        gate.invalidate();
        assertTrue(gate.start(40_030L, false)); // invalidation drops freshness
        gate.invalidate();
        assertTrue(gate.finish(40_040L, false));
        assertFalse(gate.finish(40_050L, false)); // staleness is reported once
    }

    @Test
    public void resetForgetsRunningAndFreshState() {
        gate.start(0L, false);
        gate.reset();
        assertTrue(gate.start(1L, false));
        gate.finish(2L, true);
        gate.reset();
        assertTrue(gate.start(3L, false));
    }
}
