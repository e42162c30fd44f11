package io.openim.android.ouicore.im;

import android.text.TextUtils;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.util.Locale;
import java.util.Map;

/**
 * Reads message edits and deletions, as the server sends them in the mutation sync
 * (message/mutations/sync, one item each) and as business notifications (content type 2001, key
 * {@value #EVENT_KEY}, the item under "data"). Only what belongs to that protocol is read; other
 * notifications and chat text give null. A sender-picture refresh notification (key
 * {@value #SENDER_PICTURE_REFRESH_KEY}) carries no mutation: it asks the client to pull the sync.
 *
 * <p>An item: eventID, conversationID, serverMsgID and/or clientMsgID, groupID, sendID, recvID,
 * "action" ("edit" or "delete", or the booleans edited/deleted), contentType with content (the
 * new elem as JSON, for pictures and custom messages) and/or text, senderOnly, updatedAt.
 */
public final class MessageMutationPayloadParser {
    public static final String EVENT_KEY = "aiyu.message.mutation.v1";
    public static final String SENDER_PICTURE_REFRESH_KEY = "aiyu.message.sender_picture_refresh.v1";
    private static final int MAX_DEPTH = 5;

    private MessageMutationPayloadParser() {
    }

    /** One stored edit or deletion. Public fields so it persists as JSON. */
    public static final class Mutation {
        public String eventID = "";
        public String conversationID = "";
        public String serverMsgID = "";
        public String clientMsgID = "";
        public String groupID = "";
        public String sendID = "";
        public String recvID = "";
        /** New text (text messages, and the text shown for other types). */
        public String text = "";
        /** New elem JSON for picture (102) and custom (110) edits. */
        public String content = "";
        public int contentType;
        public boolean edited;
        public boolean deleted;
        /** The edit shows only to the message's sender. */
        public boolean senderOnly;
        /** Version: a mutation never replaces a newer one. */
        public long updatedAt;

        /** It names a message, by server or client ID. */
        public boolean isIdentifiable() {
            return !TextUtils.isEmpty(serverMsgID) || !TextUtils.isEmpty(clientMsgID);
        }

        /**
         * Whether it applies to a message with these sender and recipient IDs as seen by the user
         * signed in: a mutation naming a sender or recipient applies only to that message's
         * parties, and a sender-only one only to the sender's own copy.
         */
        public boolean canApplyToSender(String loginUserID, String messageSendID, String messageRecvID) {
            if (!TextUtils.isEmpty(sendID) && !TextUtils.isEmpty(messageSendID)
                    && !sendID.equals(messageSendID)) {
                return false;
            }
            if (!TextUtils.isEmpty(recvID) && !TextUtils.isEmpty(messageRecvID)
                    && TextUtils.isEmpty(groupID) && !recvID.equals(messageRecvID)) {
                return false;
            }
            if (!senderOnly) return true;
            String sender = !TextUtils.isEmpty(sendID) ? sendID : messageSendID;
            return !TextUtils.isEmpty(loginUserID) && loginUserID.equals(sender);
        }
    }

    /** True for a sender-picture refresh notification. */
    public static boolean isSenderPictureRefresh(String raw) {
        return find(parse(raw), SENDER_PICTURE_REFRESH_KEY, 0) != null;
    }

    /** The mutation a business notification carries, or null. */
    public static Mutation parseBusinessNotification(String raw) {
        JSONObject event = find(parse(raw), EVENT_KEY, 0);
        return event == null ? null : parseSyncMutation(event.get("data"));
    }

    /** One sync item (object, map or JSON text); null when it is not a usable mutation. */
    public static Mutation parseSyncMutation(Object raw) {
        JSONObject item = object(raw);
        if (item == null) return null;
        try {
            Mutation mutation = new Mutation();
            mutation.eventID = string(item, "eventID");
            mutation.conversationID = string(item, "conversationID");
            mutation.serverMsgID = string(item, "serverMsgID");
            mutation.clientMsgID = string(item, "clientMsgID");
            mutation.groupID = string(item, "groupID");
            mutation.sendID = first(string(item, "sendID"), string(item, "senderID"));
            mutation.recvID = string(item, "recvID");
            mutation.contentType = item.getIntValue("contentType");
            mutation.text = string(item, "text");
            Object content = item.get("content");
            mutation.content = content == null ? ""
                    : content instanceof String ? (String) content : JSON.toJSONString(content);
            String action = string(item, "action").toLowerCase(Locale.ROOT);
            mutation.deleted = item.getBooleanValue("deleted")
                    || "delete".equals(action) || "deleted".equals(action);
            mutation.edited = !mutation.deleted && (item.getBooleanValue("edited")
                    || "edit".equals(action) || "edited".equals(action));
            mutation.senderOnly = item.getBooleanValue("senderOnly")
                    || "sender".equalsIgnoreCase(string(item, "scope"));
            mutation.updatedAt = item.getLongValue("updatedAt");
            if (mutation.updatedAt <= 0) mutation.updatedAt = item.getLongValue("version");
            // A text edit that sent its text as plain content still reads as text.
            if (mutation.edited && TextUtils.isEmpty(mutation.text) && mutation.contentType == 101
                    && !mutation.content.trim().startsWith("{")) {
                mutation.text = mutation.content;
            }
            if (!mutation.isIdentifiable() || !(mutation.edited || mutation.deleted)) return null;
            if (mutation.edited && TextUtils.isEmpty(mutation.text)
                    && TextUtils.isEmpty(mutation.content)) {
                return null;
            }
            return mutation;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The object with the key, searched through the business containers of a notification. A level
     * that declares a content type other than 2001 ends the search.
     */
    private static JSONObject find(JSONObject payload, String key, int depth) {
        if (payload == null || depth > MAX_DEPTH) return null;
        if (key.equals(payload.getString("key"))) {
            return !payload.containsKey("contentType")
                    || payload.getIntValue("contentType") == IMUtil.BUSINESS_CONTENT_TYPE
                    ? payload : null;
        }
        if (payload.containsKey("contentType")
                && payload.getIntValue("contentType") != IMUtil.BUSINESS_CONTENT_TYPE) {
            return null;
        }
        for (String field : new String[]{"detail", "content", "businessMessage", "customElem",
                "notificationElem", "data"}) {
            try {
                JSONObject match = find(object(payload.get(field)), key, depth + 1);
                if (match != null) return match;
            } catch (RuntimeException ignored) {
            }
        }
        return null;
    }

    private static JSONObject parse(String raw) {
        if (TextUtils.isEmpty(raw)) return null;
        try {
            return JSON.parseObject(raw);
        } catch (RuntimeException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static JSONObject object(Object value) {
        if (value instanceof JSONObject) return (JSONObject) value;
        if (value instanceof Map) return new JSONObject((Map<String, Object>) value);
        if (value instanceof String) {
            String text = ((String) value).trim();
            if (!text.startsWith("{")) return null;
            try {
                return JSON.parseObject(text);
            } catch (RuntimeException e) {
                return null;
            }
        }
        return null;
    }

    private static String string(JSONObject object, String key) {
        Object value = object.get(key);
        return value == null ? "" : String.valueOf(value);
    }

    private static String first(String a, String b) {
        return TextUtils.isEmpty(a) ? b : a;
    }
}
