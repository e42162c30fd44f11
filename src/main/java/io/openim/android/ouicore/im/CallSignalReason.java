package io.openim.android.ouicore.im;

import android.text.TextUtils;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The reason a call signal gives for ending ("cancel", "timeout", "busy", "reject",
 * "not_connected", …) and the call-history failed state it stands for: 1 cancelled, 2 rejected by
 * the other side, 4 unanswered (timeout), 5 busy line.
 */
public final class CallSignalReason {
    private static final Pattern KEY_VALUE = Pattern.compile("(?i)\\breason\\s*[=:]\\s*\"?([a-z_]+)");
    private static final Pattern WORD = Pattern.compile("[a-z][a-z_]{0,39}");

    private CallSignalReason() {
    }

    /**
     * The normalised reason a signal payload carries, "" when it has none. The payload may be a
     * JSON object or map, JSON text, or the text of a model ("reason=timeout"); the reason is looked
     * for at the top and then in nested "data" objects.
     */
    public static String read(Object payload) {
        if (payload == null) return "";
        try {
            JSONObject object = object(payload);
            for (int depth = 0; depth < 4 && object != null; depth++) {
                String reason = normalise(object.get("reason"));
                if (!reason.isEmpty()) return reason;
                object = object(object.get("data"));
            }
        } catch (RuntimeException ignored) {
        }
        if (payload instanceof CharSequence) {
            Matcher matcher = KEY_VALUE.matcher((CharSequence) payload);
            if (matcher.find()) return normalise(matcher.group(1));
        }
        return "";
    }

    /**
     * The failed state a cancel with this reason records; fallback for an empty or unknown reason.
     */
    public static int cancelledFailedState(String reason, int fallback) {
        String value = normalise(reason);
        switch (value) {
            case "timeout":
            case "no_answer":
            case "unanswered":
                return 4;
            case "busy":
            case "busy_line":
                return 5;
            case "reject":
            case "rejected":
                return 2;
            case "cancel":
            case "canceled":
            case "cancelled":
            case "not_connected":
                return 1;
            default:
                return fallback;
        }
    }

    private static String normalise(Object value) {
        if (!(value instanceof CharSequence)) return "";
        String text = value.toString().trim().toLowerCase(Locale.ROOT);
        return WORD.matcher(text).matches() ? text : "";
    }

    private static JSONObject object(Object value) {
        if (value instanceof JSONObject) return (JSONObject) value;
        if (value instanceof Map) return new JSONObject((Map<String, Object>) value);
        if (value instanceof CharSequence) {
            String text = value.toString().trim();
            if (TextUtils.isEmpty(text) || !text.startsWith("{")) return null;
            try {
                return JSON.parseObject(text);
            } catch (RuntimeException ignored) {
                return null;
            }
        }
        return null;
    }
}
