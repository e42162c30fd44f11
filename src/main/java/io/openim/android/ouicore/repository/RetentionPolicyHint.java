/*
 * Pulls a policy-changed event for userID out of a raw message string by walking up to six nested
 * envelopes. Each level must be addressed to userID and, where it has a contentType, be a business
 * message. The first level with the event key decides the result: its data must pass every field
 * check, or null is returned. Any runtime error while parsing also yields null.
 */
package io.openim.android.ouicore.repository;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouicore.im.IMUtil;

public final class RetentionPolicyHint {
    public static final String EVENT_KEY = "aiyu.conversation.retention_changed.v1";
    public final String id;
    public final String peer;
    public final String conversation;
    public final long version;

    private RetentionPolicyHint(JSONObject payload) {
        id = payload.getString("eventID");
        peer = payload.getString("peerUserID");
        conversation = payload.getString("conversationID");
        version = payload.getLongValue("policyVersion");
    }

    /**
     * Accepts a parsed object or JSON text; any other type yields null.
     */
    private static JSONObject object(Object value) {
        return value instanceof JSONObject
            ? (JSONObject) value
            : value instanceof String ? JSON.parseObject((String) value) : null;
    }

    public static RetentionPolicyHint parse(String value, String userID) {
        // Input longer than 16,384 characters is rejected before parsing.
        if (
            userID == null ||
            userID.isEmpty() ||
            value == null ||
            value.length() > 16_384
        ) return null;
        try {
            JSONObject current = JSON.parseObject(value);
            for (int index = 0; index < 6 && current != null; index++) {
                for (String field : new String[] {
                    "sendUserID",
                    "recvUserID",
                    "sendID",
                    "recvID",
                }) if (
                    current.containsKey(field) &&
                    !userID.equals(current.get(field))
                ) return null;
                // Compared as an Integer, so a Long contentType with the same value is rejected.
                if (
                    current.containsKey("contentType") &&
                    !Integer.valueOf(IMUtil.BUSINESS_CONTENT_TYPE).equals(current.get("contentType"))
                ) return null;
                if (
                    EVENT_KEY.equals(current.get("key"))
                ) {
                    JSONObject data = object(current.get("data"));
                    // The policyVersion clause groups as (not Integer and not Long) or out of
                    // range, so it requires an integer from 1 to 2^62 - 1. The conversation id
                    // must equal the value RetentionExchange.conversationID derives from the two
                    // user ids.
                    if (
                        data == null ||
                        !Integer.valueOf(1).equals(data.get("schemaVersion")) ||
                        !userID.equals(data.get("userID")) ||
                        !(data.get("eventID") instanceof String) ||
                        !data.getString("eventID").matches("[0-9a-f]{64}") ||
                        !(data.get("peerUserID") instanceof String) ||
                        data.getString("peerUserID").isEmpty() ||
                        userID.equals(data.getString("peerUserID")) ||
                        !(data.get("policyVersion") instanceof Integer) &&
                        !(data.get("policyVersion") instanceof Long) ||
                        ((Number) data.get("policyVersion")).longValue() <= 0 ||
                        ((Number) data.get("policyVersion")).longValue() >= 1L << 62 ||
                        !RetentionExchange.conversationID(userID, data.getString("peerUserID")).equals(data.get("conversationID"))
                    ) return null;
                    return new RetentionPolicyHint(data);
                }
                // The first non-null of these four fields is the next level; a value that is
                // neither object nor text ends the walk.
                Object next = null;
                for (String field : new String[] {
                    "detail",
                    "content",
                    "businessMessage",
                    "notificationElem",
                }) if (
                    current.get(field) != null
                ) {
                    next = current.get(field);
                    break;
                }
                current = object(next);
            }
        } catch (RuntimeException ignored) {}
        return null;
    }
}
