/*
 * Digs a friend-removal notice out of a JSON payload that may be wrapped in several layers. The
 * search walks fixed field names, each holding either a JSON object or a JSON string, until it
 * finds an object whose "key" equals EVENT_KEY, then reads the notice fields from that object's
 * "data". A parse failure, a missing "data", or a notice without event, initiator or recipient IDs
 * all give null, so callers only ever receive null or a valid Notice.
 */
package io.openim.android.ouicore.im;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

/**
 * Extracts the friend-removal notice from nested notification wrappers.
 */
public final class FriendRemovalPayloadParser {
    public static final String EVENT_KEY = "aiyu.friend.removed.v1";
    public static final int BUSINESS_CONTENT_TYPE = 2001;

    private FriendRemovalPayloadParser() {
    }

    public static final class Notice {
        public String eventID = "";
        public String conversationID = "";
        public String initiatorUserID = "";
        public String recipientUserID = "";
        public String noticeText = "";
        public long occurredAt;

        /**
         * conversationID and noticeText may be empty; only the three IDs are required.
         */
        public boolean isValid() {
            return !isEmpty(eventID)
                    && !isEmpty(initiatorUserID)
                    && !isEmpty(recipientUserID);
        }
    }

    public static Notice parseBusinessNotification(String payload) {
        if (isEmpty(payload)) {
            return null;
        }
        try {
            JSONObject root = JSON.parseObject(payload);
            JSONObject value = findPayload(root, 0);
            if (value == null) {
                return null;
            }
            // A "data" value that is a string is parsed as JSON; if that throws, the outer catch
            // returns null.
            JSONObject data = objectValue(value.get("data"));
            if (data == null) {
                return null;
            }
            Notice notice = new Notice();
            notice.eventID = valueOrEmpty(data.getString("eventID"));
            notice.conversationID = valueOrEmpty(data.getString("conversationID"));
            notice.initiatorUserID = valueOrEmpty(data.getString("initiatorUserID"));
            notice.recipientUserID = valueOrEmpty(data.getString("recipientUserID"));
            notice.noticeText = valueOrEmpty(data.getString("noticeText"));
            // A missing occurredAt reads as 0, which the manager later replaces with the current
            // time.
            notice.occurredAt = data.getLongValue("occurredAt");
            return notice.isValid() ? notice : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Root is depth 0; an object at depth 5 is still checked, but anything deeper is not searched.
     */
    private static JSONObject findPayload(JSONObject value, int depth) {
        if (value == null || depth > 5) {
            return null;
        }
        // The key is checked first, so a matching object is returned even if it also carries a
        // different contentType.
        if (EVENT_KEY.equals(value.getString("key"))) {
            return value;
        }
        // A layer declaring a contentType other than 2001 ends the search down that branch; a
        // layer without contentType is searched further.
        if (value.containsKey("contentType")
                && value.getIntValue("contentType") != BUSINESS_CONTENT_TYPE) {
            return null;
        }
        String[] nestedFields = {
                "detail",
                "content",
                "businessMessage",
                "customElem"
        };
        // Fields are tried in the listed order and the first branch that finds the key wins.
        for (String field : nestedFields) {
            try {
                JSONObject nested = objectValue(value.get(field));
                JSONObject result = findPayload(nested, depth + 1);
                if (result != null) {
                    return result;
                }
            } catch (Exception ignored) {
                // A malformed nested field must not prevent parsing a sibling field.
            }
        }
        return null;
    }

    /**
     * Empty strings and null give null; a non-empty string is parsed, and any other type is
     * serialized and parsed again, with parse errors thrown to the caller.
     */
    private static JSONObject objectValue(Object value) {
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        if (value instanceof String) {
            String text = (String) value;
            if (!isEmpty(text)) {
                return JSON.parseObject(text);
            }
        }
        if (value == null) {
            return null;
        }
        return JSON.parseObject(JSON.toJSONString(value));
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static String valueOrEmpty(String value) {
        return value == null ? "" : value;
    }
}
