/*
 * Stores a reference from a media message to the message it replies to, as a JSON object under one
 * key in the media message's ex field. capture builds the reference from a message's identifying
 * fields, attach merges it into a media message's ex, read pulls it back out, and message rebuilds
 * a bare Message from it. Both capture and read run the object through valid, so every instance
 * holds a schema-checked object tied to one conversation ID.
 */
package io.openim.android.ouicore.im;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.sdk.models.Message;

public final class MediaReplyReference {
    public static final String KEY = "rallevikReply";

    private final JSONObject value;

    private MediaReplyReference(JSONObject value) {
        this.value = value;
    }

    /**
     * Only content types 102, 103 and 104 pass, and read and attach refuse anything else.
     */
    public static boolean isMedia(Message message) {
        return message != null && (message.getContentType() == 102 || message.getContentType() == 103 || message.getContentType() == 104);
    }

    public static MediaReplyReference capture(String conversationID, Message message) {
        if (message == null) return null;
        JSONObject root = new JSONObject();
        root.put("version", 1);
        root.put("conversationID", conversationID);
        JSONObject referenced = new JSONObject();
        referenced.put("clientMsgID", message.getClientMsgID());
        referenced.put("serverMsgID", message.getServerMsgID());
        referenced.put("seq", message.getSeq());
        referenced.put("sendTime", message.getSendTime());
        referenced.put("sendID", message.getSendID());
        referenced.put("recvID", message.getRecvID());
        referenced.put("groupID", message.getGroupID());
        referenced.put("sessionType", message.getSessionType());
        referenced.put("contentType", message.getContentType());
        root.put("message", referenced);
        // Yields null rather than an incomplete reference, for example when conversationID is null
        // or empty or sessionType is not 1, 2 or 3.
        return valid(root, conversationID) ? new MediaReplyReference(root) : null;
    }

    public static MediaReplyReference read(Message message, String conversationID) {
        if (!isMedia(message)) return null;
        try {
            // A parse failure, an oversized ex or a non-object ex throws inside object and is
            // caught below, so read returns null instead of failing.
            Object reply = object(message.getEx()).get(KEY);
            if (!(reply instanceof JSONObject)) return null;
            JSONObject root = (JSONObject) reply;
            return valid(root, conversationID) ? new MediaReplyReference(root) : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    public void attach(Message message) {
        if (!isMedia(message)) throw new IllegalArgumentException("Not a media message");
        // Parsing the existing ex keeps its other keys, and only KEY is overwritten. Unlike read,
        // a bad ex throws IllegalArgumentException here.
        JSONObject root = object(message.getEx());
        root.put(KEY, value);
        message.setEx(root.toJSONString());
    }

    /**
     * String fields that are absent come back as empty strings, not null.
     */
    public Message message() {
        JSONObject referenced = value.getJSONObject("message");
        Message message = new Message();
        message.setClientMsgID(string(referenced, "clientMsgID"));
        message.setServerMsgID(string(referenced, "serverMsgID"));
        message.setSendID(string(referenced, "sendID"));
        message.setRecvID(string(referenced, "recvID"));
        message.setGroupID(string(referenced, "groupID"));
        message.setSeq(referenced.getIntValue("seq"));
        message.setSendTime(referenced.getLongValue("sendTime"));
        message.setSessionType(referenced.getIntValue("sessionType"));
        message.setContentType(referenced.getIntValue("contentType"));
        return message;
    }

    private static JSONObject object(Object ex) {
        if (ex == null) return new JSONObject();
        // Non-string ex values are serialized first so that both kinds go through the same parse.
        String raw = ex instanceof String ? (String) ex : JSON.toJSONString(ex);
        if (raw.trim().isEmpty()) return new JSONObject();
        // Input longer than 65536 characters is rejected before it is parsed.
        if (raw.length() > 65536) throw new IllegalArgumentException("Oversized ex");
        Object parsed = JSON.parse(raw);
        if (!(parsed instanceof JSONObject)) throw new IllegalArgumentException("Non-object ex");
        return (JSONObject) parsed;
    }

    // Checks the reference's schema and that it belongs to the given conversation.
    private static boolean valid(JSONObject root, String conversationID) {
        try {
            // Any Number whose value equals 1 passes the version check, and the stored
            // conversationID must match the caller's exactly.
            if (!(root.get("version") instanceof Number) || ((Number) root.get("version")).doubleValue() != 1 || conversationID == null || conversationID.isEmpty() || !conversationID.equals(root.get("conversationID"))) {
                return false;
            }
            Object referenced = root.get("message");
            if (!(referenced instanceof JSONObject)) return false;
            JSONObject object = (JSONObject) referenced;
            String[] strings = {"clientMsgID", "serverMsgID", "sendID", "recvID", "groupID"};
            for (String key : strings) {
                Object item = object.get(key);
                // String fields may be absent, but a present value must be a String of at most 256
                // characters.
                if (item != null && (!(item instanceof String) || ((String) item).length() > 256)) return false;
            }
            String[] integers = {"seq", "sendTime", "sessionType", "contentType"};
            for (String key : integers) {
                Object item = object.get(key);
                // These fields are required. A missing key fails both instanceof tests and returns
                // false before the cast, and negative values are also rejected.
                if (!(item instanceof Integer) && !(item instanceof Long) || ((Number) item).longValue() < 0) return false;
            }
            // seq must fit in an int, because message() reads it with getIntValue.
            if (object.getLongValue("seq") > Integer.MAX_VALUE) return false;
            long sessionType = object.getLongValue("sessionType");
            // Passes only if clientMsgID or serverMsgID is non-empty, sendID is non-empty,
            // sendTime is positive and contentType lies between 1 and 999. For example, sendTime 0
            // fails.
            if (string(object, "clientMsgID").isEmpty() && string(object, "serverMsgID").isEmpty() || string(object, "sendID").isEmpty() || object.getLongValue("sendTime") <= 0 || object.getLongValue("contentType") <= 0 || object.getLongValue("contentType") >= 1000) {
                return false;
            }
            // sessionType 1 requires recvID, 2 or 3 require groupID, and any other value is
            // rejected.
            if (sessionType == 1) return !string(object, "recvID").isEmpty();
            if (sessionType == 2 || sessionType == 3) return !string(object, "groupID").isEmpty();
            return false;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private static String string(JSONObject object, String key) {
        Object value = object.get(key);
        // Missing and non-string values both map to an empty string, so one emptiness check in
        // valid covers both cases.
        return value instanceof String ? (String) value : "";
    }
}
