package io.openim.android.ouicore.im;

import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.sdk.models.Message;

import java.nio.charset.StandardCharsets;

/**
 * Where a message notification leads: the conversation, and the message in it to scroll to. It
 * travels in the notification's intent (extra "aiyu_push") and is stored by the app until the chat
 * opens, so it has a plain JSON form.
 */
public final class MessageNotificationRoute {
    /** The intent extra the route travels in. */
    public static final String EXTRA = "aiyu_push";

    public String conversationID = "";
    /** Set for a group conversation. */
    public String groupID = "";
    /** The other user of a single chat. */
    public String userID = "";
    public String clientMsgID = "";
    public String serverMsgID = "";
    public long seq;
    public long sendTime;
    /** 1 single chat, 3 group (the SDK's session types). */
    public int sessionType;

    /**
     * The route to message, in the conversation with peerUserID or groupID (either may be empty,
     * in which case it is taken from the message). Null when no conversation can be told.
     */
    public static MessageNotificationRoute of(String peerUserID, String groupID, Message message) {
        MessageNotificationRoute route = new MessageNotificationRoute();
        String group = !TextUtils.isEmpty(groupID) ? groupID
                : message == null ? "" : valueOrEmpty(message.getGroupID());
        String peer = TextUtils.isEmpty(group) ? valueOrEmpty(peerUserID) : "";
        if (TextUtils.isEmpty(group) && TextUtils.isEmpty(peer) && message != null) {
            peer = IMUtil.peerOf(message);
        }
        route.groupID = group;
        route.userID = peer;
        route.sessionType = TextUtils.isEmpty(group) ? 1 : 3;
        String conversation = IMUtil.resolvePushConversationID(peer, group, message);
        route.conversationID = valueOrEmpty(conversation);
        if (message != null) {
            route.clientMsgID = valueOrEmpty(message.getClientMsgID());
            route.serverMsgID = valueOrEmpty(message.getServerMsgID());
            route.seq = message.getSeq();
            route.sendTime = message.getSendTime();
        }
        return route.isValid() || !TextUtils.isEmpty(route.conversationID) ? route : null;
    }

    /**
     * Reads the intent extra form: JSON, or JSON in URL-safe Base64. Null for anything that is not
     * a valid route.
     */
    public static MessageNotificationRoute decode(String value) {
        if (TextUtils.isEmpty(value)) return null;
        String text = value.trim();
        if (!text.startsWith("{")) {
            try {
                text = new String(Base64.decode(text, Base64.URL_SAFE | Base64.NO_WRAP),
                        StandardCharsets.UTF_8).trim();
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return fromJson(text);
    }

    /** Reads the stored form; null for empty, unreadable or invalid input. */
    public static MessageNotificationRoute fromJson(String json) {
        if (TextUtils.isEmpty(json)) return null;
        try {
            JSONObject object = JSON.parseObject(json);
            if (object == null) return null;
            MessageNotificationRoute route = new MessageNotificationRoute();
            route.conversationID = valueOrEmpty(object.getString("conversationID"));
            route.groupID = valueOrEmpty(object.getString("groupID"));
            route.userID = valueOrEmpty(object.getString("userID"));
            route.clientMsgID = valueOrEmpty(object.getString("clientMsgID"));
            route.serverMsgID = valueOrEmpty(object.getString("serverMsgID"));
            route.seq = object.getLongValue("seq");
            route.sendTime = object.getLongValue("sendTime");
            route.sessionType = object.getIntValue("sessionType");
            return route.isValid() ? route : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    public String toJson() {
        JSONObject object = new JSONObject();
        object.put("conversationID", conversationID);
        object.put("groupID", groupID);
        object.put("userID", userID);
        object.put("clientMsgID", clientMsgID);
        object.put("serverMsgID", serverMsgID);
        object.put("seq", seq);
        object.put("sendTime", sendTime);
        object.put("sessionType", sessionType);
        return object.toJSONString();
    }

    /** The intent extra form. */
    public String encode() {
        return toJson();
    }

    /** A conversation, and a message in it identified by a client ID, a server ID or a seq. */
    public boolean isValid() {
        return !TextUtils.isEmpty(conversationID)
                && (!TextUtils.isEmpty(clientMsgID) || !TextUtils.isEmpty(serverMsgID) || seq > 0);
    }

    /**
     * The other user of a single chat: the stored one, else the one the conversation ID names
     * beside the signed-in user. Empty for a group.
     */
    public String peerUserID() {
        if (!TextUtils.isEmpty(groupID) || sessionType == 3) return "";
        if (!TextUtils.isEmpty(userID)) return userID;
        String self = BaseApp.inst() == null || BaseApp.inst().loginCertificate == null
                ? "" : valueOrEmpty(BaseApp.inst().loginCertificate.userID);
        if (conversationID == null || !conversationID.startsWith("si_")) return "";
        String pair = conversationID.substring(3);
        if (!TextUtils.isEmpty(self)) {
            if (pair.startsWith(self + "_")) return pair.substring(self.length() + 1);
            if (pair.endsWith("_" + self)) return pair.substring(0, pair.length() - self.length() - 1);
        }
        return "";
    }

    private static String valueOrEmpty(String value) {
        return value == null ? "" : value;
    }
}
