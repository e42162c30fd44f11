/*
 * Static helpers for message action display: comparing publicEdited flags and choosing the text
 * shown when a scheduled send does not go out.
 */
package io.openim.android.ouiconversation.utils;

import com.alibaba.fastjson2.JSONObject;

public final class MessageActionPresentation {
    private MessageActionPresentation() {
    }

    /**
     * A null message counts as unedited, so null and an unedited message compare as the same.
     */
    public static boolean same(JSONObject first, JSONObject second) {
        return edited(first) == edited(second);
    }

    private static boolean edited(JSONObject message) {
        return message != null && message.getBooleanValue("publicEdited");
    }

    /**
     * "unknown" gets a fixed warning and any outcome other than "failed" gets "". For "failed",
     * the trimmed message is shown when it has 1 to 160 characters, and a fixed fallback text is
     * shown otherwise.
     */
    public static String scheduleFailure(String outcome, String message) {
        if ("unknown".equals(outcome)) {
            return "发送结果待确认，请勿重复安排，稍后刷新状态";
        }
        if (!"failed".equals(outcome)) {
            return "";
        }
        String value = message == null ? "" : message.trim();
        return value.isEmpty() || value.length() > 160
            ? "发送失败，请检查账号和好友状态后重新安排"
            : value;
    }
}
