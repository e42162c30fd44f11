/*
 * Finds a delegated-read event inside a JSON notification and turns its data into a receipt.
 * findBusinessPayload searches from the root through a fixed set of container fields, covering the
 * root plus up to five nested levels, where a child may be an object or JSON text. parseReceipt
 * maps an object to DelegatedReadManager.Receipt and rejects it unless the required fields are
 * set. Parse errors come back as false or null rather than as exceptions.
 */
package io.openim.android.ouicore.im;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

/**
 * 精确解析业务已读通知，不解释任何不属于该协议的消息内容。
 */
final class DelegatedReadPayloadParser {
    static final String EVENT_KEY = "aiyu.conversation.delegated_read.v1";
    static final int BUSINESS_CONTENT_TYPE = 2001;

    private DelegatedReadPayloadParser() {
    }

    static boolean isDelegatedReadNotification(String raw) {
        try {
            return findBusinessPayload(JSON.parseObject(raw), 0) != null;
        } catch (Exception ignored) {
            return false;
        }
    }

    static DelegatedReadManager.Receipt parseBusinessNotification(String raw) {
        try {
            JSONObject payload = findBusinessPayload(JSON.parseObject(raw), 0);
            return payload == null ? null : parseReceipt(payload.get("data"));
        } catch (Exception ignored) {
            return null;
        }
    }

    private static JSONObject findBusinessPayload(JSONObject payload, int depth) {
        // Depth 0 is the root, and children beyond depth 5 are not searched, which bounds the
        // recursion.
        if (payload == null || depth > 5) {
            return null;
        }
        if (EVENT_KEY.equals(payload.getString("key"))) {
            int contentType = payload.getIntValue("contentType");
            // An absent contentType reads as 0, so an event object either without a type or with
            // the business type matches.
            return contentType == 0 || contentType == BUSINESS_CONTENT_TYPE ? payload : null;
        }
        // A container that declares any other content type is not searched further.
        if (payload.containsKey("contentType")
                && payload.getIntValue("contentType") != BUSINESS_CONTENT_TYPE) {
            return null;
        }
        // Search only known business containers instead of reading chat text.
        for (String field : new String[]{"detail", "content", "businessMessage", "customElem"}) {
            try {
                JSONObject child = objectValue(payload.get(field));
                JSONObject match = findBusinessPayload(child, depth + 1);
                if (match != null) {
                    return match;
                }
            } catch (Exception ignored) {
                // Skip a child that cannot be parsed and try the next container.
            }
        }
        return null;
    }

    static DelegatedReadManager.Receipt parseReceipt(Object raw) {
        try {
            JSONObject object = objectValue(raw);
            if (object == null) return null;
            DelegatedReadManager.Receipt receipt = object.toJavaObject(
                    DelegatedReadManager.Receipt.class);
            return valid(receipt) ? receipt : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Accepts an object or JSON text, and serializes and reparses any other value.
     */
    private static JSONObject objectValue(Object raw) {
        if (raw instanceof JSONObject) {
            return (JSONObject) raw;
        }
        if (raw instanceof String && !isEmpty((String) raw)) {
            return JSON.parseObject((String) raw);
        }
        return raw == null ? null : JSON.parseObject(JSON.toJSONString(raw));
    }

    /**
     * serverMsgID and sentAt are optional. readAt must be positive and the conversation ID must
     * start with si_.
     */
    private static boolean valid(DelegatedReadManager.Receipt receipt) {
        return receipt != null
                && !isEmpty(receipt.eventID)
                && !isEmpty(receipt.conversationID)
                && receipt.conversationID.startsWith("si_")
                && !isEmpty(receipt.userID)
                && !isEmpty(receipt.readByUserID)
                && !isEmpty(receipt.clientMsgID)
                && receipt.readAt > 0;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
