/*
 * Time rules for private message actions: whether the user's own text can still be edited, the
 * next 18:00 offered as a schedule time, and the allowed range for a scheduled send. All of them
 * take the current time as a parameter.
 */
package io.openim.android.ouiconversation.utils;

import java.util.Calendar;
import java.util.TimeZone;

public final class PrivateMessageActionPolicy {
    private PrivateMessageActionPolicy() {
    }

    /**
     * Allowed only for the user's own sent text message with a non-empty server message id, within
     * three minutes of sending.
     */
    public static boolean canEditOwnText(boolean apiSupported, boolean outgoing, boolean textMessage,
                                         boolean sent, String serverMsgID,
                                         long sentAtMillis, long nowMillis) {
        return apiSupported && outgoing && textMessage && sent
            && serverMsgID != null && !serverMsgID.isEmpty()
            && withinEditWindow(sentAtMillis, nowMillis);
    }

    /**
     * The window is inclusive: exactly 180000 ms after sending still counts. A missing send time
     * or a clock earlier than the send time rejects the edit.
     */
    public static boolean withinEditWindow(long sentAtMillis, long nowMillis) {
        return sentAtMillis > 0 && nowMillis >= sentAtMillis
            && nowMillis - sentAtMillis <= 3 * 60_000L;
    }

    /**
     * Uses today's 18:00 in the given zone unless it is under 30 seconds away or already past.
     * Example: at 17:59:45 it returns tomorrow's 18:00. Calendar handles month and year rollover.
     */
    public static long nextSixOClock(long nowMillis, TimeZone timeZone) {
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTimeInMillis(nowMillis);
        calendar.set(Calendar.HOUR_OF_DAY, 18);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (calendar.getTimeInMillis() < nowMillis + 30_000L) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        return calendar.getTimeInMillis();
    }

    /**
     * Needs at least 30 seconds of lead time and at most 30 days, both inclusive, so a time from
     * nextSixOClock always passes.
     */
    public static boolean validSchedule(long scheduledAtMillis, long nowMillis) {
        return scheduledAtMillis >= nowMillis + 30_000L
            && scheduledAtMillis <= nowMillis + 30L * 24 * 60 * 60 * 1000L;
    }
}
