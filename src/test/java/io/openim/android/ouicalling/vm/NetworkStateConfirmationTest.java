package io.openim.android.ouicalling.vm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The call screen shows a network warning only once it holds, and clears it once recovered. */
public class NetworkStateConfirmationTest {
    private final NetworkStateConfirmation state = new NetworkStateConfirmation(3_000L, 5_000L);

    @Test
    public void degradedStateShowsOnlyAfterTheWarningDelay() {
        state.accept(1, 1_000L);
        assertEquals(0, state.advance(3_999L));
        assertEquals(1_500L, state.nextDelay(2_500L));
        assertEquals(1, state.advance(4_000L));
        // A short blip never shows.
        NetworkStateConfirmation blip = new NetworkStateConfirmation(3_000L, 5_000L);
        blip.accept(2, 1_000L);
        blip.accept(0, 2_000L);
        blip.accept(2, 2_500L);
        assertEquals(0, blip.advance(5_000L)); // warning counts from the new degradation at 2 500
        assertEquals(2, blip.advance(5_500L));
    }

    @Test
    public void severeLevelNeedsItsOwnHoldAndShowsMildMeanwhile() {
        state.accept(1, 0L);
        state.accept(2, 2_000L);
        assertEquals(1, state.advance(3_000L));
        assertEquals(2_000L, state.nextDelay(3_000L));
        assertEquals(1, state.advance(4_999L));
        assertEquals(2, state.advance(5_000L));
        assertEquals(-1L, state.nextDelay(5_000L));
    }

    @Test
    public void improvementShowsOnlyAfterTheRecoveryHold() {
        state.accept(2, 0L);
        assertEquals(2, state.advance(3_000L));
        state.accept(1, 10_000L);
        assertEquals(2, state.advance(14_999L));
        assertEquals(1_000L, state.nextDelay(14_000L));
        assertEquals(1, state.advance(15_000L));
        state.accept(0, 16_000L);
        assertEquals(1, state.advance(20_999L));
        assertFalse(state.isStableNormal(20_999L));
        assertEquals(0, state.advance(21_000L));
        assertTrue(state.isStableNormal(21_000L));
        assertEquals(-1L, state.nextDelay(21_000L));
    }
}
