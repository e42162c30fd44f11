/*
 * Stateless string helpers for user-centre screens. formatTime turns epoch milliseconds into a
 * fixed date pattern, or into the not-set text when the value is not positive. buildDeviceDetail
 * uses joinNonEmpty to put OS type, OS and IP into labelled parts, leaving out empty ones.
 */
package io.openim.android.demo.ui.user;

import android.content.Context;
import android.text.TextUtils;

import io.openim.android.demo.R;
import io.openim.android.ouicore.utils.TimeUtil;

import java.util.ArrayList;
import java.util.List;

public final class UserCenterFormatters {
    private UserCenterFormatters() {
    }

    public static String formatTime(Context context, long milliseconds) {
        if (milliseconds <= 0) {
            return context.getString(R.string.not_set);
        }
        // For example, 0 or -5 never reach this call.
        return TimeUtil.getTime(milliseconds, "yyyy/MM/dd HH:mm");
    }

    public static String buildDeviceDetail(Context context, String osType, String os, String ip) {
        // With osType "Android", os "14" and a null IP, the result is the device_system label
        // followed by ": Android 14".
        String system = joinNonEmpty(" ", osType, os);
        List<String> parts = new ArrayList<>();
        if (!TextUtils.isEmpty(system)) {
            parts.add(context.getString(R.string.device_system) + ": " + system);
        }
        if (!TextUtils.isEmpty(ip)) {
            parts.add(context.getString(R.string.device_ip) + ": " + ip);
        }
        return TextUtils.join("  ", parts);
    }

    public static String joinNonEmpty(String separator, String... values) {
        List<String> parts = new ArrayList<>();
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                // A value made only of whitespace passes isEmpty and is then added as an empty
                // string after trimming.
                parts.add(value.trim());
            }
        }
        return TextUtils.join(separator, parts);
    }
}
