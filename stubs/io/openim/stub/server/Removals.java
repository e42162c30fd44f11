// Part of the stand-in for the app's business HTTP server (not available here): a user removing a
// friend (customer_service/friend/delete) ends the friendship on both sides of the IM data and
// tells the removed user's clients at once with a business notification (custom data with
// contentType 2001 and the key "aiyu.friend.removed.v1"), which they keep as a notice in the chat.
package io.openim.stub.server;

import io.openim.stub.server.im.ImData;

import java.util.Map;

final class Removals {
    static final String EVENT_KEY = "aiyu.friend.removed.v1";
    static final int BUSINESS_CONTENT_TYPE = 2001;
    static final String NOTICE = "对方已将您的好友关系解除";

    void install(Map<String, StubServer.Route> routes) {
        routes.put("customer_service/friend/delete", this::delete);
    }

    /** The caller removes friendUserID; the removed user hears of it. */
    private Object delete(Req r) {
        String user = r.user();
        String friend = r.need("friendUserID");
        if (!AuditConsole.im().unfriend(user, friend)) {
            throw new ApiError(ApiError.ARGS, "对方不是您的好友");
        }
        long now = System.currentTimeMillis();
        Map<String, Object> data = Maps.of("eventID", "frm_" + Maps.hex(8),
                "conversationID", ImData.singleConversationID(user, friend),
                "initiatorUserID", user, "recipientUserID", friend,
                "noticeText", NOTICE, "occurredAt", now);
        ImRoutes.sendBusinessNotification(user, friend, null, Json.write(Maps.of("contentType",
                BUSINESS_CONTENT_TYPE, "key", EVENT_KEY, "data", data)));
        return Maps.of("friendUserID", friend, "removedAt", now);
    }
}
