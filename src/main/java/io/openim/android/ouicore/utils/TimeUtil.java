package io.openim.android.ouicore.utils;

import android.content.Context;

import io.openim.android.ouicore.R;
import io.openim.android.ouicore.base.BaseApp;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {

    /** The time formatted with a SimpleDateFormat pattern, for example "yyyy/MM/dd". */
    public static String getTime(long timeMillis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timeMillis));
    }

    /**
     * A list row's time: "HH:mm" today, "Yesterday HH:mm", the weekday within the last week, the
     * date within this year, else the full date.
     */
    public static String getTimeString(long timeMillis) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(timeMillis);
        Calendar startOfToday = (Calendar) now.clone();
        startOfToday.set(Calendar.HOUR_OF_DAY, 0);
        startOfToday.set(Calendar.MINUTE, 0);
        startOfToday.set(Calendar.SECOND, 0);
        startOfToday.set(Calendar.MILLISECOND, 0);
        long dayMillis = 24L * 60 * 60 * 1000;
        long today = startOfToday.getTimeInMillis();
        if (timeMillis >= today) return getTime(timeMillis, "HH:mm");
        if (timeMillis >= today - dayMillis) {
            return text(R.string.yesterday_short) + " " + getTime(timeMillis, "HH:mm");
        }
        if (timeMillis >= today - 6 * dayMillis) return getTime(timeMillis, "EEEE");
        if (then.get(Calendar.YEAR) == now.get(Calendar.YEAR)) return getTime(timeMillis, "MM/dd");
        return getTime(timeMillis, "yyyy/MM/dd");
    }

    /**
     * Seconds as the format's hours, minutes and seconds, with leading zero fields dropped:
     * 5 gives "05", 65 gives "01:05" and 3665 gives "01:01:05" for "%02d:%02d:%02d".
     */
    public static String secondFormat(long seconds, String format) {
        long total = Math.max(0, seconds);
        String text = String.format(Locale.ROOT, format, total / 3600, total / 60 % 60, total % 60);
        while (text.startsWith("00:")) text = text.substring(3);
        return text;
    }

    private static String text(int resId) {
        Context context = BaseApp.inst();
        return context == null ? "" : context.getString(resId);
    }
}
