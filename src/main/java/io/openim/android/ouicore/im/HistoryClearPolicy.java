/*
 * Decides which messages of a conversation survive a history clear, given a floor made of a clear
 * sequence (clearSeq) and a clear timestamp (clearedAt). Floors come from loosely typed JSON: a
 * notification addressed to the local user, or a server response that lists affected users. Two
 * floors of one conversation merge by taking the larger of each bound. shouldKeep drops business
 * event messages, keeps ongoing calls, compares finished calls by end time and other messages by
 * seq, and falls back to send time when no seq is known. The object and integer helpers return
 * null on bad input instead of throwing.
 */
package io.openim.android.ouicore.im;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.sdk.models.Message;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

public final class HistoryClearPolicy {
    /**
     * Key that marks a history-cleared business payload; businessPayload matches it exactly.
     */
    public static final String EVENT_KEY = "aiyu.conversation.history_cleared.v1";
    /**
     * Messages of this content type are never kept by shouldKeep, and a nested payload that names
     * any other contentType is rejected by businessPayload.
     */
    public static final int BUSINESS_CONTENT_TYPE = 2001;

    private HistoryClearPolicy() {
    }

    /**
     * Returns null instead of throwing when the input is not an object, lacks an integral clearSeq
     * or clearedAt, or fails the Floor constructor's checks, whose IllegalArgumentException is
     * swallowed here. For example {"conversationID":"c","clearSeq":5,"clearedAt":0} yields null.
     */
    public static Floor parseFloor(Object value) {
        try {
            JSONObject json = object(value);
            if (json == null) return null;
            Long clearSeq = integer(json.get("clearSeq"));
            Long clearedAt = integer(json.get("clearedAt"));
            return clearSeq == null || clearedAt == null
                    ? null
                    : new Floor(json.getString("conversationID"), clearSeq, clearedAt);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    public static JSONObject businessPayload(String content) {
        return businessPayload(object(content), 0);
    }

    /**
     * Depth-first search for the object whose key equals EVENT_KEY, trying detail, content,
     * notificationElem and businessMessage in that order; each may hold an object or a JSON
     * string. Recursion stops past depth 6, so at most seven levels are inspected. A level that
     * carries a different contentType cuts off its whole subtree, while a level without
     * contentType is searched.
     */
    private static JSONObject businessPayload(JSONObject json, int depth) {
        if (json == null || depth > 6) {
            return null;
        }
        if (json.containsKey("contentType")
                && !Long.valueOf(BUSINESS_CONTENT_TYPE).equals(integer(json.get("contentType")))) {
            return null;
        }
        if (EVENT_KEY.equals(json.getString("key"))) {
            return json;
        }
        for (String field : new String[]{"detail", "content", "notificationElem",
                "businessMessage"}) {
            JSONObject nested = businessPayload(object(json.get(field)), depth + 1);
            if (nested != null) {
                return nested;
            }
        }
        return null;
    }

    /**
     * Accepts the floor only when the inner data object names the local user, has schemaVersion
     * exactly 1 and has a non-empty eventID. A schemaVersion of 2, or the string "1", gives null.
     */
    public static Floor notificationFloor(JSONObject data, String localUserId) {
        if (data == null || empty(localUserId)) return null;
        JSONObject payload = object(data.get("data"));
        return payload != null
                && localUserId.equals(payload.getString("userID"))
                && Long.valueOf(1).equals(integer(payload.get("schemaVersion")))
                && !empty(payload.getString("eventID"))
                ? parseFloor(payload) : null;
    }

    /**
     * Unwraps the response, then requires affectedUserIDs to be a JSON array containing the local
     * user ID; a missing or non-array field gives null.
     */
    public static Floor scopedFloor(JSONObject result, String localUserId) {
        JSONObject data = responseData(result);
        if (data == null || empty(localUserId)) return null;
        Object affected = data.get("affectedUserIDs");
        return affected instanceof JSONArray
                && ((JSONArray) affected).contains(localUserId)
                ? parseFloor(data)
                : null;
    }

    /**
     * A result carrying errCode is treated as an envelope: errCode 0 yields its data object, and
     * any other or non-numeric code yields null. A result without errCode is returned as the data
     * itself.
     */
    static JSONObject responseData(JSONObject result) {
        if (result == null) return null;
        return result.containsKey("errCode")
                ? (Long.valueOf(0).equals(integer(result.get("errCode")))
                ? object(result.get("data")) : null)
                : result;
    }

    /**
     * Business event messages are never kept, and with no floor everything else is. Calls are
     * judged by end time against clearedAt, and other messages by seq against clearSeq.
     * rememberedSeq (the sequence remembered for the message) is compared with clearSeq when the
     * message seq is not positive.
     */
    public static boolean shouldKeep(Floor floor, Message message, long rememberedSeq) {
        if (message == null) {
            return false;
        }
        if (message.getContentType() == BUSINESS_CONTENT_TYPE) {
            return false;
        }
        if (floor == null) {
            return true;
        }
        // A call message with no payload gets an empty object, which has no state, endedAt or
        // date, so it falls through to an end of 0 and is kept.
        JSONObject call = callPayload(message);
        if (call != null) {
            if (isOngoing(call)) {
                return true;
            }
            // Without a positive endedAt, the end is estimated from date and duration. For
            // example, date 1_000_000_000_000, duration 30 and state hangup give
            // 1_000_000_030_500, and the call is kept only if that is after clearedAt.
            Long endedAt = integer(call.get("endedAt"));
            if (endedAt == null || endedAt <= 0) {
                Long start = integer(call.get("date"));
                Long duration = integer(call.get("duration"));
                Long failedState = integer(call.get("failedState"));
                String state = call.getString("state");
                // A positive failedState or a terminal state name marks the call finished, which
                // lets a zero duration still yield the start time as its end. Without either, a
                // zero duration yields 0 and the call is kept.
                boolean ended = (failedState != null && failedState > 0)
                        || (state != null && Arrays.asList(
                        "hangup", "beHangup", "cancel", "reject", "beRejected",
                        "timeout", "ended", "completed", "missed", "busy").contains(state));
                endedAt = legacyCallEndUpperBound(start == null ? 0 : start,
                        duration == null ? 0 : duration, ended);
            }
            // An end that is still zero or negative counts as unknown, and the call is kept.
            return endedAt == null || endedAt <= 0
                    || endedAt > floor.clearedAt;
        }
        // Uses the message's own seq and falls back to the remembered one. With clearSeq 7, seq 7
        // is dropped and seq 8 is kept.
        long seq = message.getSeq() > 0 ? message.getSeq() : rememberedSeq;
        if (seq > 0) {
            return seq > floor.clearSeq;
        }
        // With no seq at all, a message is dropped only if it has status 2, both a client and a
        // server ID, and a send time of at least 1_000_000_000_000 that is no later than
        // clearedAt. Every other message is kept.
        return message.getStatus() != 2
                || empty(message.getClientMsgID()) || empty(message.getServerMsgID())
                || message.getSendTime() < 1_000_000_000_000L
                || message.getSendTime() > floor.clearedAt;
    }

    /**
     * Keeps the call when there is no floor, the outcome is definitive, the end time is zero or
     * negative, or the end is after clearedAt.
     */
    public static boolean shouldKeepCall(Floor floor, long endedAt, boolean definitiveOutcome) {
        return floor == null || definitiveOutcome || endedAt <= 0
                || endedAt > floor.clearedAt;
    }

    /**
     * Upper bound of a legacy call's end time in milliseconds: a start time in seconds is scaled,
     * and a 500ms margin is added after the duration.
     */
    public static long legacyCallEndUpperBound(long startedAt, long duration) {
        // Returns 0 for a non-positive start, a negative duration, or a long overflow; callers
        // treat 0 as an unknown end. Starts below 1_000_000_000_000 are multiplied by 1000. For
        // example, start 1_000 and duration 2 give 1_000_000 + 2_000 + 500 = 1_002_500. A zero
        // duration returns the start without the margin.
        if (startedAt <= 0 || duration < 0) return 0;
        try {
            if (startedAt < 1_000_000_000_000L) {
                startedAt = Math.multiplyExact(startedAt, 1000);
            }
            if (duration == 0) return startedAt;
            return Math.addExact(
                    Math.addExact(startedAt, Math.multiplyExact(duration, 1000)), 500);
        } catch (ArithmeticException ignored) {
            return 0;
        }
    }

    public static long legacyCallEndUpperBound(long startedAt, long duration,
                                               boolean definitiveOutcome) {
        // A zero duration counts as a real end only when the outcome is definitive; otherwise 0 is
        // returned, so the caller treats the end as unknown.
        if (duration == 0 && !definitiveOutcome) return 0;
        return legacyCallEndUpperBound(startedAt, duration);
    }

    /**
     * True for a boolean ongoing or active flag, or for a state matching one of six live-call
     * words, ignoring case. The status field is read instead when state is empty.
     */
    private static boolean isOngoing(JSONObject json) {
        if (Boolean.TRUE.equals(json.get("ongoing")) || Boolean.TRUE.equals(json.get("active")))
            return true;
        String state = json.getString("state");
        if (empty(state)) state = json.getString("status");
        return "ongoing".equalsIgnoreCase(state) || "active".equalsIgnoreCase(state)
                || "connected".equalsIgnoreCase(state) || "calling".equalsIgnoreCase(state)
                || "ringing".equalsIgnoreCase(state) || "in_progress".equalsIgnoreCase(state);
    }

    /**
     * Searches the custom element data, then ex, then ext, and stops at the first call found.
     */
    private static JSONObject callPayload(Message message) {
        JSONObject found = message.getCustomElem() == null
                ? null : findCall(object(message.getCustomElem().getData()), 0);
        if (found == null) found = findCall(object(message.getEx()), 0);
        if (found == null) found = findCall(object(message.getExt()), 0);
        if (found == null && message.getContentType() == 901)
            return new JSONObject(); // a call message without payload is always kept
        return found;
    }

    /**
     * Matches customType 901 or -110, given as a number or a numeric string. It returns the data
     * object, or an empty object when data is absent or cannot be parsed. Otherwise it recurses
     * into data, content and _serverContent until past depth 5.
     */
    private static JSONObject findCall(JSONObject json, int depth) {
        if (json == null || depth > 5) return null;
        Long type = integer(json.get("customType"));
        if (type == null && json.get("customType") instanceof String) {
            try {
                type = Long.parseLong(json.getString("customType"));
            } catch (NumberFormatException ignored) {
            }
        }
        if (Long.valueOf(901L).equals(type) || Long.valueOf(-110L).equals(type)) {
            JSONObject data = object(json.get("data"));
            return data == null ? new JSONObject() : data;
        }
        for (String field : new String[]{"data", "content", "_serverContent"}) {
            JSONObject nested = findCall(object(json.get(field)), depth + 1);
            if (nested != null) return nested;
        }
        return null;
    }

    /**
     * Turns a JSONObject, a non-empty JSON string or a Map into a JSONObject; parse failures and
     * any other type give null.
     */
    static JSONObject object(Object value) {
        try {
            if (value instanceof JSONObject) return (JSONObject) value;
            if (value instanceof String && !empty((String) value))
                return JSON.parseObject((String) value);
            if (value instanceof Map) return JSON.parseObject(JSON.toJSONString(value));
        } catch (RuntimeException ignored) {
        }
        return null;
    }

    /**
     * Accepts only Number values that are exact integers within long range, checked through
     * BigDecimal. So 5.0 gives 5, while 5.5, NaN, strings and out-of-range values give null.
     */
    static Long integer(Object value) {
        if (!(value instanceof Number)) return null;
        try {
            return new BigDecimal(value.toString()).longValueExact();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    static boolean empty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Immutable clear boundary for one conversation. The constructor rejects an empty ID, a
     * negative clearSeq and a non-positive clearedAt, so every instance holds valid bounds.
     */
    public static final class Floor {
        public final String conversationID;
        public final long clearSeq;
        public final long clearedAt;

        public Floor(String conversationID, long clearSeq, long clearedAt) {
            if (empty(conversationID) || clearSeq < 0 || clearedAt <= 0) {
                throw new IllegalArgumentException("Invalid history clear floor");
            }
            this.conversationID = conversationID;
            this.clearSeq = clearSeq;
            this.clearedAt = clearedAt;
        }

        /**
         * Takes the larger of each bound, so the result does not depend on merge order. For
         * example, (c,5,100) merged with (c,3,200) gives (c,5,200). A null argument throws
         * NullPointerException.
         */
        public Floor merge(Floor other) {
            if (!conversationID.equals(other.conversationID)) {
                throw new IllegalArgumentException("Different conversations");
            }
            return new Floor(conversationID, Math.max(clearSeq, other.clearSeq),
                    Math.max(clearedAt, other.clearedAt));
        }

        /**
         * Writes the three fields under the keys parseFloor reads, so parsing the result gives an
         * equal floor.
         */
        JSONObject toJson() {
            JSONObject json = new JSONObject();
            json.put("conversationID", conversationID);
            json.put("clearSeq", clearSeq);
            json.put("clearedAt", clearedAt);
            return json;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Floor)) return false;
            Floor value = (Floor) other;
            return conversationID.equals(value.conversationID) && clearSeq == value.clearSeq
                    && clearedAt == value.clearedAt;
        }

        @Override
        public int hashCode() {
            return Objects.hash(conversationID, clearSeq, clearedAt);
        }
    }
}
