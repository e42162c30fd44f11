/*
 * A saved message entry from a favorites payload, holding its own metadata plus the original chat
 * Message when that can be rebuilt. fromObject decodes the embedded message, then fills
 * contentType and sendTime from it where the payload lacks them. getSummary turns the item into a
 * one-line preview.
 */
package io.openim.android.demo.model;

import android.text.TextUtils;

import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouicore.im.IMUtil;
import io.openim.android.ouicore.net.bage.GsonHel;
import io.openim.android.sdk.models.Message;

import java.util.Map;

public class FavoriteItem {
    private final String id;
    private final long addedAt;
    private final Message message;
    private final String senderID;
    private final String senderName;
    private final String senderFaceUrl;
    private final int contentType;
    private final long sendTime;

    public FavoriteItem(String id, long addedAt, Message message, String senderID, String senderName,
                        String senderFaceUrl, int contentType, long sendTime) {
        this.id = id;
        this.addedAt = addedAt;
        this.message = message;
        this.senderID = senderID;
        this.senderName = senderName;
        this.senderFaceUrl = senderFaceUrl;
        this.contentType = contentType;
        this.sendTime = sendTime;
    }

    public static FavoriteItem fromObject(Object raw) {
        Map<String, Object> map = BusinessParsers.asMap(raw);
        // message stays null if any decoding step fails, so every consumer must handle items
        // without a message.
        Message message = null;
        Object messageRaw = map.get("message");
        try {
            String messageJson;
            // The embedded message may arrive as JSON text or as an already decoded structure. A
            // structure is reserialized with fastjson2, so Gson parses both cases the same way
            // into the SDK Message type.
            if (messageRaw instanceof String) {
                messageJson = ((String) messageRaw).trim();
            } else {
                messageJson = JSONObject.toJSONString(messageRaw);
            }
            // Both empty text and the literal null text are skipped, and no parse is attempted for
            // them.
            if (!TextUtils.isEmpty(messageJson) && !"null".equalsIgnoreCase(messageJson)) {
                message = GsonHel.getGson().fromJson(messageJson, Message.class);
            }
        } catch (Exception ignored) {
        }

        int contentType = BusinessParsers.readInt(map, "contentType");
        long sendTime = BusinessParsers.readLongMillis(map, "sendTime");
        // Top-level payload values win. The message supplies contentType or sendTime only when
        // those read as 0, so a payload without sendTime takes the message's own send time.
        if (message != null) {
            if (contentType == 0) {
                contentType = message.getContentType();
            }
            if (sendTime == 0) {
                sendTime = message.getSendTime();
            }
        }
        return new FavoriteItem(
                BusinessParsers.readString(map, "id"),
                BusinessParsers.readLongMillis(map, "addedAt"),
                message,
                BusinessParsers.readString(map, "senderID"),
                BusinessParsers.readString(map, "senderName"),
                BusinessParsers.readString(map, "senderFaceUrl"),
                contentType,
                sendTime
        );
    }

    public String getId() {
        return id;
    }

    public long getAddedAt() {
        return addedAt;
    }

    public Message getMessage() {
        return message;
    }

    public String getSenderID() {
        return senderID;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getSenderFaceUrl() {
        return senderFaceUrl;
    }

    public int getContentType() {
        return contentType;
    }

    public long getSendTime() {
        return sendTime;
    }

    /**
     * Prefers the SDK's parsed preview of the message. If there is no message or parsing throws,
     * it falls back to a placeholder chosen by contentType.
     */
    public String getSummary() {
        try {
            if (message != null) {
                return IMUtil.getMsgParse(message).toString();
            }
        } catch (Exception ignored) {
        }

        switch (contentType) {
            case 102:
                return "[Picture]";
            case 103:
                return "[Voice]";
            case 104:
                return "[Video]";
            case 105:
                return "[File]";
            // Content type 101 yields an empty summary instead of a placeholder, and any unlisted
            // type shows "[Unsupported]".
            case 101:
                return "";
            default:
                return "[Unsupported]";
        }
    }
}
