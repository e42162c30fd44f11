/*
 * Validates server data about automatic chat cleanup. parse turns a notice map into an id and a
 * completion time, but only when every field matches the expected schema, the given peer and
 * conversation, and the fixed text. hint walks the nested envelopes of a raw event to find a
 * conversation and a peer. Projection keeps the last accepted notice and the server time it came
 * with, and rejects payloads older than that time. Mismatched input returns null or false, and
 * hint also swallows any exception raised while parsing.
 */
package io.openim.android.ouicore.repository;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.util.Map;

public final class RetentionNotice {
    /**
     * Event key that hint looks for on each envelope level.
     */
    public static final String KEY = "aiyu.conversation.retention_cleared.v1";
    /**
     * Must equal the notice's text field exactly, so any change here rejects every notice whose
     * text differs.
     */
    public static final String TEXT = "因双方已连续7天未联系，为保护隐私，聊天内容已自动清理。如需关闭自动清理，请点击「设置」。";
    public final String id;
    /**
     * Checked in parse to be at least clearedAt and at most serverTime; Projection orders notices
     * by it.
     */
    public final long completedAt;

    private RetentionNotice(String id, long completedAt) {
        this.id = id;
        this.completedAt = completedAt;
    }

    /**
     * Only Integer and Long count, so a Double, a string or null is rejected, which also guards
     * the cast in number.
     */
    private static boolean integer(Object value) {
        return value instanceof Integer || value instanceof Long;
    }

    private static long number(Object value) {
        return ((Number) value).longValue();
    }

    private static boolean isHexId(Object value) {
        return value instanceof String && ((String) value).matches("[0-9a-f]{64}");
    }

    /**
     * The checks short-circuit, so number only runs on values integer has accepted. Example:
     * clearedAt 100, completedAt 150 and serverTime 200 pass, but completedAt 250 with serverTime
     * 200 fails because completion cannot come after the server clock.
     */
    public static RetentionNotice parse(Object value, String peerUserID, String conversationID, long serverTime) {
        if (
            !(value instanceof Map)
        ) return null;
        Map<?, ?> notice = (Map<?, ?>) value;
        if (
            !integer(notice.get("schemaVersion")) ||
            number(notice.get("schemaVersion")) != 1 ||
            !isHexId(notice.get("noticeID"))
        ) return null;
        // Both ids must be exactly the strings the caller passes in; a missing key compares as
        // unequal.
        if (
            !peerUserID.equals(notice.get("peerUserID")) ||
            !conversationID.equals(notice.get("conversationID"))
        ) return null;
        if (
            !integer(notice.get("days")) ||
            number(notice.get("days")) != 7 ||
            !integer(notice.get("clearedAt")) ||
            !integer(notice.get("completedAt")) ||
            !integer(notice.get("clearSeq")) ||
            number(notice.get("clearSeq")) < 0 ||
            number(notice.get("clearedAt")) <= 0 ||
            number(notice.get("completedAt")) < number(notice.get("clearedAt")) ||
            number(notice.get("completedAt")) > serverTime
        ) return null;
        if (
            !TEXT.equals(notice.get("text")) ||
            !(notice.get("action") instanceof Map)
        ) return null;
        Map<?, ?> action = (Map<?, ?>) notice.get("action");
        // The action must open this peer's retention settings and carry the fixed label.
        if (
            !"conversation_retention_settings".equals(action.get("type")) ||
            !"设置".equals(action.get("label")) ||
            !peerUserID.equals(action.get("peerUserID"))
        ) return null;
        // Only noticeID and completedAt are kept; the other fields serve validation only.
        return new RetentionNotice((String) notice.get("noticeID"), number(notice.get("completedAt")));
    }

    // Returns {conversationID, peerUserID} from a retention-cleared event addressed to userID, or null.
    public static String[] hint(String body, String userID) {
        if (
            userID == null ||
            userID.isEmpty()
        ) return null;
        try {
            JSONObject current = JSON.parseObject(body);
            // The event may be wrapped in several nested envelopes.
            for (int depth = 0; depth < 5 && current != null; depth++) {
                // On every level, any sender or recipient field must name userID, and one mismatch
                // drops the whole event.
                for (String field : new String[] {
                    "sendUserID",
                    "recvUserID",
                    "sendID",
                    "recvID",
                }) if (
                    current.containsKey(field) &&
                    !userID.equals(current.get(field))
                ) return null;
                // The first level that carries the key decides the result: a bad payload there
                // returns null without looking deeper.
                if (KEY.equals(current.get("key"))) {
                    Object data = current.get("data");
                    JSONObject payload;
                    // data may arrive as JSON text or as a parsed object; any other type yields no
                    // payload.
                    if (
                        data instanceof String
                    ) payload = JSON.parseObject((String) data);
                    else if (
                        data instanceof JSONObject
                    ) payload = (JSONObject) data;
                    else payload = null;
                    // The peer must be a non-empty id different from userID, so a user never gets
                    // a hint about themselves.
                    if (
                        payload != null &&
                        integer(payload.get("schemaVersion")) &&
                        number(payload.get("schemaVersion")) == 1 &&
                        isHexId(payload.get("eventID")) &&
                        userID.equals(payload.get("userID")) &&
                        payload.get("peerUserID") instanceof String &&
                        !payload.getString("peerUserID").isEmpty() &&
                        !userID.equals(payload.get("peerUserID")) &&
                        payload.get("conversationID") instanceof String &&
                        !payload.getString("conversationID").isEmpty()
                    ) return new String[] {
                        payload.getString("conversationID"),
                        payload.getString("peerUserID"),
                    };
                    return null;
                }
                // Descends into the first non-null of detail, content and businessMessage; a value
                // that is neither text nor object ends the walk.
                Object next = current.get("detail");
                if (
                    next == null
                ) next = current.get("content");
                if (
                    next == null
                ) next = current.get("businessMessage");
                if (
                    next instanceof String
                ) next = JSON.parseObject((String) next);
                else if (
                    !(next instanceof JSONObject)
                ) next = null;
                current = (JSONObject) next;
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Holds the last accepted notice for one conversation; a null notice means the server reported
     * none.
     */
    public static final class Projection {
        public RetentionNotice notice;
        public long serverTime;

        /**
         * Requires an integer serverTime and a notice key, even when its value is null. Equal
         * times pass and older ones do not: with serverTime 1000 held, a payload at 900 returns
         * false and one at 1000 is processed.
         */
        public boolean accept(JSONObject payload, String peerUserID, String conversationID) {
            if (
                payload == null ||
                !integer(payload.get("serverTime")) ||
                !payload.containsKey("notice")
            ) return false;
            long payloadTime = number(payload.get("serverTime"));
            if (
                payloadTime <= 0 ||
                payloadTime < serverTime
            ) return false;
            RetentionNotice next = parse(payload.get("notice"), peerUserID, conversationID, payloadTime);
            // An explicit null notice is accepted and clears the held one, but a present notice
            // that fails parse is rejected.
            if (
                payload.get("notice") != null &&
                next == null
            ) return false;
            // Even a payload with a newer server time cannot replace the held notice with one that
            // completed earlier.
            if (
                next != null &&
                notice != null &&
                next.completedAt < notice.completedAt
            ) return false;
            serverTime = payloadTime;
            notice = next;
            return true;
        }
    }
}
