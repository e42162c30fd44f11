package io.openim.android.ouiconversation.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Calendar;
import java.util.TimeZone;

/** Editing own private text within three minutes, and scheduling messages ahead. */
public class PrivateMessageActionPolicyTest {
    private static final TimeZone SHANGHAI = TimeZone.getTimeZone("Asia/Shanghai");

    private static long at(int day, int hour, int minute, int second) {
        Calendar calendar = Calendar.getInstance(SHANGHAI);
        calendar.clear();
        calendar.set(2024, Calendar.MARCH, day, hour, minute, second);
        return calendar.getTimeInMillis();
    }

    @Test
    public void editAllowedOnlyForOwnReliablePrivateTextWithinThreeMinutes() {
        long sent = 1_000_000L;
        assertTrue(PrivateMessageActionPolicy.canEditOwnText(true, true, true, true, "hi",
                sent, sent + 180_000L));
        assertFalse(PrivateMessageActionPolicy.canEditOwnText(true, true, true, true, "hi",
                sent, sent + 180_001L));
        assertFalse(PrivateMessageActionPolicy.canEditOwnText(true, false, true, true, "hi",
                sent, sent));
        assertFalse(PrivateMessageActionPolicy.canEditOwnText(true, true, true, false, "hi",
                sent, sent));
        assertFalse(PrivateMessageActionPolicy.canEditOwnText(true, true, true, true, "",
                sent, sent));
        // A missing send time or a clock behind the send time closes the window.
        assertFalse(PrivateMessageActionPolicy.withinEditWindow(0L, 1_000L));
        assertFalse(PrivateMessageActionPolicy.withinEditWindow(sent, sent - 1L));
    }

    @Test
    public void nextSixOClockSkipsToTomorrowWhenPastOrWithinThirtySeconds() {
        assertEquals(at(5, 18, 0, 0),
                PrivateMessageActionPolicy.nextSixOClock(at(5, 17, 59, 29), SHANGHAI));
        assertEquals(at(6, 18, 0, 0),
                PrivateMessageActionPolicy.nextSixOClock(at(5, 17, 59, 31), SHANGHAI));
        assertEquals(at(6, 18, 0, 0),
                PrivateMessageActionPolicy.nextSixOClock(at(5, 20, 0, 0), SHANGHAI));
        long now = at(5, 17, 59, 30);
        assertEquals(at(5, 18, 0, 0), PrivateMessageActionPolicy.nextSixOClock(now, SHANGHAI));
        assertTrue(PrivateMessageActionPolicy.validSchedule(
                PrivateMessageActionPolicy.nextSixOClock(now, SHANGHAI), now));
    }

    @Test
    public void scheduleMustBeThirtySecondsToThirtyDaysAhead() {
        long now = 5_000_000L;
        assertFalse(PrivateMessageActionPolicy.validSchedule(now + 29_999L, now));
        assertTrue(PrivateMessageActionPolicy.validSchedule(now + 30L * 86_400_000L, now));
        assertFalse(PrivateMessageActionPolicy.validSchedule(now + 30L * 86_400_000L + 1L, now));
    }
}
