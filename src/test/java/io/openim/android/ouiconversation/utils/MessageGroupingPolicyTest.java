package io.openim.android.ouiconversation.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Consecutive bubbles from one sender join into a group within five minutes. */
public class MessageGroupingPolicyTest {
    private static final long T = 10_000_000L;

    @Test
    public void sameSenderGroupableTypesWithinFiveMinutesJoin() {
        assertTrue(MessageGroupingPolicy.canJoin("a", 101, T, "a", 102, T + 300_000L, false));
        assertFalse(MessageGroupingPolicy.canJoin("a", 101, T, "a", 101, T + 300_001L, false));
        assertFalse(MessageGroupingPolicy.canJoin("a", 101, T, "a", 101, T - 1L, false));
        assertFalse(MessageGroupingPolicy.canJoin("a", 101, T, "a", 101, T, true));
    }

    @Test
    public void otherSendersBlankSendersAndOtherTypesNeverJoin() {
        assertFalse(MessageGroupingPolicy.canJoin("a", 101, T, "b", 101, T, false));
        assertFalse(MessageGroupingPolicy.canJoin(" ", 101, T, " ", 101, T, false));
        assertFalse(MessageGroupingPolicy.canJoin(null, 101, T, null, 101, T, false));
        assertFalse(MessageGroupingPolicy.canJoin("a", 105, T, "a", 101, T, false));
        assertFalse(MessageGroupingPolicy.canJoin("a", 114, T, "a", 1501, T, false));
        assertTrue(MessageGroupingPolicy.canJoin("a", 106, T, "a", 114, T, false));
    }

    @Test
    public void missingTimestampDoesNotBlockJoining() {
        assertTrue(MessageGroupingPolicy.canJoin("a", 103, 0L, "a", 104, T, false));
        assertTrue(MessageGroupingPolicy.canJoin("a", 103, T, "a", 104, -1L, false));
    }
}
