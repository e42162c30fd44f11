/*
 * Turns an FCM data map into the JSON payload string the push parser expects. It parses the map's
 * "payload" entry, fills an empty title or desc from the map's title and body, and for message
 * pushes that carry only navigation fields it builds a text message from them. A missing payload
 * or any RuntimeException during parsing gives null.
 */
package io.openim.android.demo.push;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.util.Map;

public final class FcmPayloadNormalizer {
    private FcmPayloadNormalizer() {}

    public static String normalize(Map<String, String> data) {
        try {
            JSONObject payload =
                    JSON.parseObject(data.get("payload"));
            if (payload == null) return null;
            // A title or desc that is present but empty is overwritten too, possibly with null
            // when the map has no title or body.
            if (empty(payload.getString("title"))) {
                payload.put("title", data.get("title"));
            }
            if (empty(payload.getString("desc"))) {
                payload.put("desc", data.get("body"));
            }
            JSONObject navigation =
                    payload.getJSONObject("messageNavigation");
            // Rebuild a text message from the navigation fields when the
            // payload carries none of its own.
            if ("message".equals(data.get("kind"))
                    && navigation != null
                    && !payload.containsKey("message")
                    && !payload.containsKey("contentType")) {
                // The synthesized message takes its IDs, seq, session type, group and send time
                // from the navigation object. Absent numeric fields become 0 through fastjson's
                // getLongValue and getIntValue. The recipient comes from the map, the sender
                // nickname from the notification title, and the text content from the notification
                // body.
                JSONObject item =
                        new JSONObject();
                item.put("clientMsgID", navigation.getString("clientMsgID"));
                item.put("serverMsgID", navigation.getString("serverMsgID"));
                item.put("seq", navigation.getLongValue("seq"));
                item.put("sessionType", navigation.getIntValue("sessionType"));
                item.put("sendID", navigation.getString("senderID"));
                item.put("recvID", data.get("recipientUserID"));
                item.put("groupID", navigation.getString("groupID"));
                item.put("sendTime", navigation.getLongValue("sendTime"));
                item.put("senderNickname", data.get("title"));
                // 101: text message
                item.put("contentType", 101);
                JSONObject text =
                        new JSONObject();
                text.put("content", data.get("body"));
                item.put("textElem", text);
                payload.put("message", item);
            }
            return payload.toJSONString();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }
}
