/*
 * Validates a response saying whether one conversation's offline notifications are muted, and
 * keeps it as an immutable value bound to the conversation ID the caller asked for.
 */
package io.openim.android.ouicore.entity;

import com.alibaba.fastjson2.JSONObject;

public final class AuditNotificationPreference {
    public final String conversationID;
    public final boolean offlineMuted;
    public final long updatedAt;

    private AuditNotificationPreference(String conversationID, boolean offlineMuted, long updatedAt) {
        this.conversationID = conversationID;
        this.offlineMuted = offlineMuted;
        this.updatedAt = updatedAt;
    }

    /** Accepts only the complete fact bound to one requested conversation. */
    public static AuditNotificationPreference parse(JSONObject data, String expectedID) {
        // offlineMuted must be a JSON boolean. updatedAt is optional, but when the key is present
        // it must be a non-negative number.
        if (data == null || expectedID == null || expectedID.isEmpty()
                || !expectedID.equals(data.getString("conversationID"))
                || !(data.get("offlineMuted") instanceof Boolean)
                || (data.containsKey("updatedAt")
                && (!(data.get("updatedAt") instanceof Number)
                || data.getLongValue("updatedAt") < 0)))
            throw new IllegalArgumentException("Invalid audit notification preference");
        // A missing updatedAt becomes 0 through getLongValue.
        return new AuditNotificationPreference(expectedID, data.getBooleanValue("offlineMuted"),
                data.getLongValue("updatedAt"));
    }
}
