// Part of the stand-in for the app's business HTTP server (not available here): delegated reads,
// the business read receipts of single chats. When a message is read on its recipient's behalf
// (by whoever serves that account, e.g. a customer-service agent), the server keeps a receipt for
// the message's sender, tells the sender's clients online now at once with a business
// notification (custom data with contentType 2001 and the key
// "aiyu.conversation.delegated_read.v1"; not stored in the chat, so it never becomes the
// conversation's latest message), and answers it again on message/delegated_reads/sync for the
// sender's messages a client asks about (after sign-in, reconnect, or when a chat is read).
package io.openim.stub.server;

import io.openim.stub.server.im.ImData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DelegatedReads {
    static final String EVENT_KEY = "aiyu.conversation.delegated_read.v1";
    static final int BUSINESS_CONTENT_TYPE = 2001;

    /** sender userID + conversationID + clientMsgID → receipt. */
    private static final Map<String, Map<String, Object>> RECEIPTS = new HashMap<>();
    private static long lastReadAt;

    void install(Map<String, StubServer.Route> routes) {
        routes.put("message/delegated_reads/sync", DelegatedReads::sync);
    }

    /**
     * The single-chat message serverMsgID is read on its recipient's behalf: its sender gets the
     * receipt (the first read stands; reading it again announces nothing). Returns the receipt.
     */
    public static Map<String, Object> read(String serverMsgID) {
        Map<String, Object> msg = ImRoutes.storedMessage(serverMsgID);
        if (msg == null || !Maps.str(msg, "groupID").isEmpty()) {
            throw new ApiError(ApiError.ARGS, "消息不存在");
        }
        String sender = Maps.str(msg, "sendID");
        String recipient = Maps.str(msg, "recvID");
        String conversationID = ImData.singleConversationID(sender, recipient);
        String key = sender + '\n' + conversationID + '\n' + Maps.str(msg, "clientMsgID");
        Map<String, Object> receipt;
        synchronized (DelegatedReads.class) {
            if (RECEIPTS.containsKey(key)) return RECEIPTS.get(key);
            lastReadAt = Math.max(System.currentTimeMillis(), lastReadAt + 1);
            receipt = Maps.of("eventID", "drd_" + Maps.hex(8), "conversationID", conversationID,
                    "userID", sender, "readByUserID", recipient,
                    "clientMsgID", Maps.str(msg, "clientMsgID"), "serverMsgID", serverMsgID,
                    "sentAt", Maps.num(msg, "sendTime", 0), "readAt", lastReadAt);
            RECEIPTS.put(key, receipt);
        }
        ImRoutes.sendCustomOnline(recipient, sender, Json.write(Maps.of("contentType",
                BUSINESS_CONTENT_TYPE, "key", EVENT_KEY, "data", receipt)));
        return receipt;
    }

    /** The caller's receipts in conversationID for the asked clientMsgIDs. */
    private static Object sync(Req r) {
        String user = r.user();
        String conversationID = r.need("conversationID");
        if (!ImRoutes.takesPart(user, conversationID)) {
            throw new ApiError(ApiError.NOT_FOUND, "会话不存在");
        }
        List<Object> found = new ArrayList<>();
        synchronized (DelegatedReads.class) {
            for (String clientMsgID : Maps.strings(r.body, "clientMsgIDs")) {
                Map<String, Object> receipt = RECEIPTS.get(user + '\n' + conversationID + '\n' + clientMsgID);
                if (receipt != null) found.add(receipt);
            }
        }
        return Maps.of("receipts", found);
    }
}
