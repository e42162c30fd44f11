// Part of the stand-in for the app's business HTTP server (not available here): edits and
// deletions of sent messages kept as mutations that both sides read back (message/mutations/sync)
// and announce to the conversation at once as a business notification (custom data with
// contentType 2001 and the key "aiyu.message.mutation.v1"). It follows the edit route of
// MessageActions (its rules stay) and adds the sender's deletion. It also keeps the history-clear
// floors an auditor's clear of an owner's history sets (message/history/clears/sync), announced
// to the owner as a business notification ("aiyu.conversation.history_cleared.v1").
package io.openim.stub.server;

import io.openim.stub.server.im.ImData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class MessageSync {
    static final String EVENT_KEY = "aiyu.message.mutation.v1";
    static final int BUSINESS_CONTENT_TYPE = 2001;
    static final String HISTORY_CLEAR_KEY = "aiyu.conversation.history_cleared.v1";
    static final String HISTORY_CLEAR_ROUTE = "customer_service/message_audit/conversation/history/clear";

    /** Every mutation so far, oldest first. */
    private final List<Map<String, Object>> mutations = new ArrayList<>();
    private long sequence;
    /** owner userID → conversationID → floor {conversationID, clearSeq, clearedAt}. */
    private final Map<String, TreeMap<String, Map<String, Object>>> floors = new HashMap<>();

    /** Installs after MessageActions: wraps its edit route, adds delete and the sync. */
    void install(Map<String, StubServer.Route> routes) {
        StubServer.Route edit = routes.get("message/actions/edit");
        if (edit != null) {
            routes.put("message/actions/edit", r -> {
                Object answer = edit.handle(r);
                announce(r.user(), r.need("serverMsgID"), "edit", r.need("text").trim());
                return answer;
            });
        }
        routes.putIfAbsent("message/actions/delete", r -> {
            String user = r.user();
            Map<String, Object> msg = ImRoutes.storedMessage(r.need("serverMsgID"));
            if (msg == null || !user.equals(Maps.str(msg, "sendID"))) {
                throw new ApiError(ApiError.ARGS, "只能删除自己发送的消息");
            }
            return Maps.of("updatedAt", announce(user, Maps.str(msg, "serverMsgID"), "delete", ""));
        });
        routes.put("message/mutations/sync", this::sync);
        StubServer.Route clear = routes.get(HISTORY_CLEAR_ROUTE);
        if (clear != null) {
            routes.put(HISTORY_CLEAR_ROUTE, r -> {
                Object answer = clear.handle(r);
                Map<String, Object> done = Maps.cast(answer);
                clearHistory(Maps.str(done, "selectedOwnerUserID"), Maps.str(done, "conversationID"),
                        Maps.num(done, "clearSeq", 0), Maps.num(done, "clearedAt", 0));
                return answer;
            });
        }
        routes.put("message/history/clears/sync", this::clears);
    }

    /** Raises the owner's floor in the conversation and tells the owner's clients at once. */
    private void clearHistory(String owner, String conversationID, long clearSeq, long clearedAt) {
        if (owner.isEmpty() || conversationID.isEmpty() || clearedAt <= 0) return;
        Map<String, Object> floor;
        synchronized (this) {
            Map<String, Object> before = floors.computeIfAbsent(owner, k -> new TreeMap<>())
                    .get(conversationID);
            floor = Maps.of("conversationID", conversationID,
                    "clearSeq", Math.max(clearSeq, before == null ? 0 : Maps.num(before, "clearSeq", 0)),
                    "clearedAt", Math.max(clearedAt, before == null ? 0 : Maps.num(before, "clearedAt", 0)));
            floors.get(owner).put(conversationID, floor);
        }
        // The notice comes from the other side of the single chat, so it reaches the owner.
        String peer = "";
        for (Object item : AuditConsole.im().conversationList(owner)) {
            Map<String, Object> info = Maps.cast(item);
            if (conversationID.equals(Maps.str(info, "conversationID"))) peer = Maps.str(info, "userID");
        }
        if (peer.isEmpty() || peer.equals(owner)) return;
        Map<String, Object> data = new java.util.LinkedHashMap<>(floor);
        data.put("schemaVersion", 1);
        data.put("eventID", "clr_" + Maps.hex(8));
        data.put("userID", owner);
        ImRoutes.sendBusinessNotification(peer, owner, null, Json.write(Maps.of("contentType",
                BUSINESS_CONTENT_TYPE, "key", HISTORY_CLEAR_KEY, "data", data)));
    }

    /** The user's floors after afterConversationID, in conversation order. */
    private synchronized Object clears(Req r) {
        String user = r.user();
        String after = r.str("afterConversationID");
        int limit = (int) Math.max(1, Math.min(200, r.num("limit", 100)));
        List<Object> page = new ArrayList<>();
        boolean more = false;
        String next = after;
        for (Map<String, Object> floor : floors.getOrDefault(user, new TreeMap<>()).tailMap(after, false)
                .values()) {
            if (page.size() == limit) {
                more = true;
                break;
            }
            page.add(floor);
            next = Maps.str(floor, "conversationID");
        }
        return Maps.of("clears", page, "hasMore", more, "nextAfterConversationID", next);
    }

    /** Records the mutation and sends it to the conversation; returns its updatedAt. */
    private long announce(String user, String serverMsgID, String action, String text) {
        Map<String, Object> msg = ImRoutes.storedMessage(serverMsgID);
        if (msg == null) throw new ApiError(ApiError.ARGS, "消息不存在");
        String recv = Maps.str(msg, "recvID");
        String group = Maps.str(msg, "groupID");
        Map<String, Object> mutation;
        synchronized (this) {
            long updatedAt = Math.max(System.currentTimeMillis(), sequence + 1);
            sequence = updatedAt;
            mutation = Maps.of("eventID", "mut_" + updatedAt,
                    "conversationID", group.isEmpty() ? ImData.singleConversationID(user, recv)
                            : ImData.groupConversationID(group),
                    "serverMsgID", serverMsgID, "clientMsgID", Maps.str(msg, "clientMsgID"),
                    "groupID", group, "sendID", Maps.str(msg, "sendID"), "recvID", recv,
                    "contentType", Maps.num(msg, "contentType", 101),
                    "action", action, "text", text, "updatedAt", updatedAt);
            mutations.add(mutation);
        }
        ImRoutes.sendBusinessNotification(user, group.isEmpty() ? recv : null,
                group.isEmpty() ? null : group, Json.write(Maps.of("contentType",
                        BUSINESS_CONTENT_TYPE, "key", EVENT_KEY, "data", mutation)));
        return Maps.num(mutation, "updatedAt", 0);
    }

    /** The mutations of the user's conversations after the cursor, oldest first. */
    private synchronized Object sync(Req r) {
        String user = r.user();
        long after = r.num("cursorUpdatedAt", 0);
        int limit = (int) Math.max(1, Math.min(200, r.num("limit", 100)));
        List<Object> page = new ArrayList<>();
        boolean more = false;
        for (Map<String, Object> mutation : mutations) {
            if (Maps.num(mutation, "updatedAt", 0) <= after) continue;
            if (!user.equals(Maps.str(mutation, "sendID")) && !user.equals(Maps.str(mutation, "recvID"))
                    && Maps.str(mutation, "groupID").isEmpty()) continue;
            if (page.size() == limit) {
                more = true;
                break;
            }
            page.add(mutation);
        }
        Map<String, Object> last = page.isEmpty() ? null : Maps.cast(page.get(page.size() - 1));
        return Maps.of("mutations", page, "hasMore", more, "nextCursor", last == null ? null
                : Maps.of("updatedAt", last.get("updatedAt"), "serverMsgID", last.get("serverMsgID")));
    }
}
