// Part of the stand-in for the app's business HTTP server (not available here): the reviewers'
// message-audit tools that need no message history: account blocks, contact policy, marks, pins,
// per-conversation notification settings, the handling lock on a conversation and the messages a
// reviewer holding it sends as one of the pair (proxy_send), with the owner-visible unread counts
// that negotiate those sends (conversation/owner_visible_unread). The console's
// reads of the IM data, recordings and the realtime stream are in AuditConsole and AuditStream.
package io.openim.stub.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Audit {
    static final long HANDLING_LEASE_MS = 60_000L;

    /** One reviewer's hold on a conversation, so two reviewers do not act on it at once. */
    private static final class Handling {
        final String sessionID = Maps.hex(12), conversationID, reviewerID, userA, userB;
        long expiresAt, selectionVersion;
        String sendAsUserID = "";

        Handling(String conversationID, String reviewerID, String userA, String userB) {
            this.conversationID = conversationID;
            this.reviewerID = reviewerID;
            this.userA = userA;
            this.userB = userB;
        }

        Map<String, Object> json() {
            return Maps.of("sessionID", sessionID, "conversationID", conversationID,
                    "holderUserID", reviewerID, "userA", userA, "userB", userB, "expiresAt", expiresAt,
                    "sendAsUserID", sendAsUserID, "selectionVersion", selectionVersion);
        }
    }

    private final StubServer server;
    /** marked userID → reviewer → when marked. */
    private final Map<String, Map<String, Long>> marks = new TreeMap<>();
    /** reviewer → conversationID → {userID, pinnedAt}. */
    private final Map<String, Map<String, Map<String, Object>>> pins = new HashMap<>();
    /** reviewer → conversationID → {conversationID, marked, markedAt, userA, userB}. */
    private final Map<String, Map<String, Map<String, Object>>> conversationMarks = new HashMap<>();
    /** reviewer → conversationID → {conversationID, offlineMuted, updatedAt}. */
    private final Map<String, Map<String, Map<String, Object>>> notifications = new HashMap<>();
    private final Map<String, Handling> handlings = new HashMap<>();
    /** reviewer → conversationID → when the reviewer last read it. */
    private final Map<String, Map<String, Long>> reads = new HashMap<>();
    /** reviewer/clientRequestID → the answer to that proxy send, so a repeat sends nothing again. */
    private final Map<String, Map<String, Object>> proxied = new HashMap<>();

    final AuditConsole console;

    Audit(StubServer server) {
        this.server = server;
        this.console = new AuditConsole(server, this);
    }

    /** The contexts that are no JSON POST (the stream, recording downloads). */
    void serve(com.sun.net.httpserver.HttpServer http) {
        console.serve(http);
    }

    // ---- what the console rows show ----

    /** Marked by the viewer, or by anyone when the viewer may read shared marks. */
    boolean markedFor(String userID, User viewer) {
        Map<String, Long> markers = marks.get(userID);
        if (markers == null || markers.isEmpty()) return false;
        return markers.containsKey(viewer.userID) || Profiles.has(viewer, Profiles.AUDIT_SHARED_MARKS);
    }

    boolean markedByOthers(String userID, String reviewerID) {
        for (String marker : marks.getOrDefault(userID, Map.of()).keySet()) {
            if (!marker.equals(reviewerID)) return true;
        }
        return false;
    }

    List<Object> markers(String userID, User viewer) {
        return (List<Object>) markJson(userID, viewer).get("markers");
    }

    /** marked, markedByOthers, markers and pinnedForUserIDs of a conversation for this reviewer. */
    Map<String, Object> conversationBadges(String conversationID, User me) {
        boolean shared = Profiles.has(me, Profiles.AUDIT_SHARED_MARKS);
        List<Object> markers = new ArrayList<>();
        boolean others = false;
        for (Map.Entry<String, Map<String, Map<String, Object>>> e : conversationMarks.entrySet()) {
            Map<String, Object> row = e.getValue().get(conversationID);
            if (row == null) continue;
            if (!e.getKey().equals(me.userID)) {
                others = true;
                if (!shared) continue;
            }
            User marker = server.accounts.users.get(e.getKey());
            markers.add(Maps.of("userID", e.getKey(), "nickname", marker == null ? "" : marker.nickname,
                    "markedAt", row.get("markedAt")));
        }
        List<Object> pinned = new ArrayList<>();
        Map<String, Object> pin = pins.getOrDefault(me.userID, new HashMap<>()).get(conversationID);
        if (pin != null) pinned.add(pin.get("userID"));
        return Maps.of("marked", conversationMarks.getOrDefault(me.userID, Map.of()).containsKey(conversationID),
                "markedByOthers", others, "markers", markers, "pinnedForUserIDs", pinned);
    }

    void install(Map<String, StubServer.Route> routes) {
        String base = "customer_service/message_audit/";
        routes.put(base + "user/block", r -> changeBlock(r, true));
        routes.put(base + "user/unblock", r -> changeBlock(r, false));
        routes.put(base + "user/block/get", r -> {
            reviewer(r, Profiles.AUDIT_READ);
            return blockJson(target(r));
        });
        routes.put(base + "user/contact_policy/get", r -> {
            reviewer(r, Profiles.AUDIT_CONTACT_POLICY);
            return contactJson(target(r));
        });
        routes.put(base + "user/contact_policy/set", this::setContactPolicy);
        routes.put(base + "marks/upsert", this::mark);
        routes.put(base + "marks", this::listMarks);
        routes.put(base + "marks/pin", this::pin);
        routes.put(base + "conversation_marks/upsert", this::markConversation);
        routes.put(base + "conversation_marks/list", this::listConversationMarks);
        routes.put(base + "notifications/get", r -> {
            User me = reviewer(r, Profiles.AUDIT_READ);
            return notification(me.userID, r.need("conversationID"));
        });
        routes.put(base + "notifications/set", this::setNotification);
        routes.put(base + "handling/acquire", this::acquire);
        routes.put(base + "handling/heartbeat", r -> {
            Handling h = held(r);
            h.expiresAt = System.currentTimeMillis() + HANDLING_LEASE_MS;
            return h.json();
        });
        routes.put(base + "handling/release", r -> {
            Handling h = held(r);
            handlings.remove(h.conversationID);
            return Maps.of("conversationID", h.conversationID, "released", true);
        });
        routes.put(base + "handling/get", this::handling);
        routes.put(base + "handling/select", this::select);
        routes.put(base + "handling/read", this::read);
        routes.put(base + "proxy_send", this::proxySend);
        routes.put("conversation/owner_visible_unread", this::ownerVisibleUnread);
        console.install(routes);
    }

    private User reviewer(Req r, String scope) {
        User user = server.accounts.require(r.user());
        Profiles.demand(user, scope);
        return user;
    }

    private User target(Req r) {
        String id = r.str("targetUserID");
        if (id.isEmpty()) id = r.need("userID");
        User user = server.accounts.users.get(id);
        if (user == null) throw new ApiError(ApiError.NOT_FOUND, "用户不存在");
        return user;
    }

    // ---- account blocks and contact policy ----

    private static Map<String, Object> blockJson(User user) {
        User.Ban ban = user.ban;
        return Maps.of("targetUserID", user.userID, "blocked", ban != null,
                "reason", ban == null ? "" : ban.reason, "operatorUserID", ban == null ? "" : ban.operatorUserID,
                "blockedAt", ban == null ? 0L : ban.blockedAt);
    }

    /** Blocking bans the account (its sessions end, login shows the ban); unblocking lifts it. */
    private Object changeBlock(Req r, boolean block) {
        User me = reviewer(r, block ? Profiles.AUDIT_BLOCK : Profiles.AUDIT_UNBLOCK);
        User user = target(r);
        if (user == me) throw new ApiError(ApiError.ARGS, "不能封禁自己");
        if (block && user.ban == null) {
            server.accounts.ban(user, r.str("reason").trim(), me.userID);
        } else if (!block) {
            user.ban = null;
        }
        console.stream.publish(Maps.of("type", "user.block.changed", "userID", user.userID));
        return blockJson(user);
    }

    private static Map<String, Object> contactJson(User user) {
        return Maps.of("userID", user.userID, "blockStrangers", user.blockStrangers,
                "revision", user.contactRevision);
    }

    /** Sets whether strangers may contact the user; expectedRevision must be the current one. */
    private Object setContactPolicy(Req r) {
        reviewer(r, Profiles.AUDIT_CONTACT_POLICY);
        User user = target(r);
        if (!r.body.containsKey("blockStrangers")) throw new ApiError(ApiError.ARGS, "缺少参数 blockStrangers");
        if (r.num("expectedRevision", user.contactRevision) != user.contactRevision) {
            throw new ApiError(ApiError.CONFLICT, "联系设置已变化，请刷新");
        }
        user.blockStrangers = r.bool("blockStrangers", false);
        user.contactRevision++;
        return contactJson(user);
    }

    // ---- marks and pins ----

    /** A marked user as the viewer may see it: the viewer's own mark, and others' if allowed. */
    private Map<String, Object> markJson(String userID, User viewer) {
        Map<String, Long> markers = marks.getOrDefault(userID, new LinkedHashMap<>());
        boolean shared = Profiles.has(viewer, Profiles.AUDIT_SHARED_MARKS);
        List<Object> list = new ArrayList<>();
        long updated = 0;
        for (Map.Entry<String, Long> e : markers.entrySet()) {
            updated = Math.max(updated, e.getValue());
            if (!shared && !e.getKey().equals(viewer.userID)) continue;
            User marker = server.accounts.users.get(e.getKey());
            list.add(Maps.of("userID", e.getKey(), "nickname", marker == null ? "" : marker.nickname,
                    "markedAt", e.getValue()));
        }
        List<Object> pinned = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : pins.getOrDefault(viewer.userID, new HashMap<>()).entrySet()) {
            if (userID.equals(e.getValue().get("userID"))) pinned.add(e.getKey());
        }
        User user = server.accounts.users.get(userID);
        return Maps.of("userID", userID, "nickname", user == null ? "" : user.nickname,
                "marked", markers.containsKey(viewer.userID), "markedByMe", markers.containsKey(viewer.userID),
                "sharedMarked", shared ? !markers.isEmpty() : markers.containsKey(viewer.userID),
                "markers", list, "pinnedConversationIDs", pinned, "updatedAt", updated);
    }

    private Object mark(Req r) {
        User me = reviewer(r, Profiles.AUDIT_MARK);
        User user = target(r);
        boolean marked = r.bool("marked", true);
        Map<String, Long> markers = marks.computeIfAbsent(user.userID, k -> new LinkedHashMap<>());
        if (marked) markers.putIfAbsent(me.userID, System.currentTimeMillis());
        else markers.remove(me.userID);
        if (markers.isEmpty()) marks.remove(user.userID);
        console.stream.publish(Maps.of("type", "user.mark.changed", "userID", user.userID));
        return Maps.of("mark", markJson(user.userID, me));
    }

    /** Marked users, by userID, after {cursor} ({limit}); shared marks only with the scope. */
    private Object listMarks(Req r) {
        User me = reviewer(r, Profiles.AUDIT_READ);
        boolean shared = Profiles.has(me, Profiles.AUDIT_SHARED_MARKS);
        String cursor = r.str("cursorMarkID");
        if (cursor.isEmpty()) cursor = r.str("cursor");
        long limit = Math.max(1, Math.min(200, r.num("limit", 100)));
        List<Object> rows = new ArrayList<>();
        String last = "";
        boolean more = false;
        for (Map.Entry<String, Map<String, Long>> e : marks.entrySet()) {
            if (!cursor.isEmpty() && e.getKey().compareTo(cursor) <= 0) continue;
            if (!shared && !e.getValue().containsKey(me.userID)) continue;
            if (rows.size() == limit) {
                more = true;
                break;
            }
            rows.add(markJson(e.getKey(), me));
            last = e.getKey();
        }
        return Maps.of("marks", rows, "hasMore", more,
                "nextCursor", more ? Maps.of("cursorMarkID", last) : null,
                "serverTime", System.currentTimeMillis());
    }

    private Object pin(Req r) {
        User me = reviewer(r, Profiles.AUDIT_PIN);
        String conversationID = r.need("conversationID");
        boolean pinned = r.bool("pinned", true);
        Map<String, Map<String, Object>> mine = pins.computeIfAbsent(me.userID, k -> new HashMap<>());
        if (pinned) {
            mine.put(conversationID, Maps.of("userID", r.str("userID"), "pinnedAt", System.currentTimeMillis()));
        } else {
            mine.remove(conversationID);
        }
        Map<String, Object> pin = mine.get(conversationID);
        console.stream.publish(Maps.of("type", "conversation.pin.changed", "conversationID", conversationID,
                "userID", r.str("userID")));
        return Maps.of("conversationID", conversationID, "userID", r.str("userID"), "pinned", pinned,
                "pinnedAt", pin == null ? 0L : pin.get("pinnedAt"));
    }

    private Object markConversation(Req r) {
        User me = reviewer(r, Profiles.AUDIT_MARK);
        String conversationID = r.need("conversationID");
        boolean marked = r.bool("marked", true);
        Map<String, Map<String, Object>> mine = conversationMarks.computeIfAbsent(me.userID, k -> new LinkedHashMap<>());
        Map<String, Object> row = Maps.of("conversationID", conversationID, "marked", marked,
                "userA", r.str("userA"), "userB", r.str("userB"), "markedAt", System.currentTimeMillis());
        if (marked) mine.put(conversationID, row);
        else mine.remove(conversationID);
        console.stream.publish(Maps.of("type", "conversation.mark.changed", "conversationID", conversationID,
                "userA", r.str("userA"), "userB", r.str("userB")));
        return row;
    }

    /**
     * The reviewer's marked conversations ("mine"), or those other reviewers marked ("others",
     * super admin), newest mark first, as console rows, keyset paged by (cursorTime: markedAt,
     * cursorConversationID).
     */
    private Object listConversationMarks(Req r) {
        User me = reviewer(r, Profiles.AUDIT_MARK_LIST);
        boolean others = "others".equals(r.str("scope"));
        if (others) Profiles.demand(me, Profiles.AUDIT_SUPER_ADMIN);
        Map<String, Map<String, Object>> picked = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Map<String, Object>>> e : conversationMarks.entrySet()) {
            if (others == e.getKey().equals(me.userID)) continue;
            for (Map<String, Object> row : e.getValue().values()) {
                Map<String, Object> had = picked.get(Maps.str(row, "conversationID"));
                if (had == null || Maps.num(had, "markedAt", 0) < Maps.num(row, "markedAt", 0)) {
                    picked.put(Maps.str(row, "conversationID"), row);
                }
            }
        }
        List<Map<String, Object>> rows = new ArrayList<>(picked.values());
        rows.sort((a, b) -> Maps.num(a, "markedAt", 0) != Maps.num(b, "markedAt", 0)
                ? Long.compare(Maps.num(b, "markedAt", 0), Maps.num(a, "markedAt", 0))
                : Maps.str(b, "conversationID").compareTo(Maps.str(a, "conversationID")));
        long cursorTime = r.num("cursorTime", 0);
        String cursorID = r.str("cursorConversationID");
        long limit = Math.max(1, Math.min(200, r.num("limit", 50)));
        Map<String, AuditConsole.Pair> pairs = console.pairs();
        List<Object> page = new ArrayList<>();
        Map<String, Object> profiles = new LinkedHashMap<>();
        boolean more = false;
        Map<String, Object> last = null;
        for (Map<String, Object> row : rows) {
            long at = Maps.num(row, "markedAt", 0);
            String id = Maps.str(row, "conversationID");
            if (cursorTime > 0 && (at > cursorTime || at == cursorTime && id.compareTo(cursorID) >= 0)) continue;
            if (page.size() == limit) {
                more = true;
                break;
            }
            AuditConsole.Pair pair = pairs.get(id);
            if (pair == null) pair = new AuditConsole.Pair(id, Maps.str(row, "userA"), Maps.str(row, "userB"));
            page.add(console.row(pair, me));
            profiles.put(pair.userA, console.profile(pair.userA, me));
            profiles.put(pair.userB, console.profile(pair.userB, me));
            last = row;
        }
        return Maps.of("conversations", page, "profiles", profiles, "hasMore", more,
                "nextCursor", more ? Maps.of("cursorTime", Maps.num(last, "markedAt", 0),
                        "cursorConversationID", Maps.str(last, "conversationID")) : null,
                "serverTime", System.currentTimeMillis());
    }

    // ---- notifications ----

    private Map<String, Object> notification(String reviewerID, String conversationID) {
        Map<String, Object> row = notifications.getOrDefault(reviewerID, new HashMap<>()).get(conversationID);
        return row != null ? row : Maps.of("conversationID", conversationID, "offlineMuted", false, "updatedAt", 0L);
    }

    private Object setNotification(Req r) {
        User me = reviewer(r, Profiles.AUDIT_NOTIFICATIONS);
        String conversationID = r.need("conversationID");
        if (!(r.body.get("offlineMuted") instanceof Boolean)) throw new ApiError(ApiError.ARGS, "缺少参数 offlineMuted");
        Map<String, Object> row = Maps.of("conversationID", conversationID, "offlineMuted", r.bool("offlineMuted", false),
                "updatedAt", System.currentTimeMillis());
        notifications.computeIfAbsent(me.userID, k -> new HashMap<>()).put(conversationID, row);
        return row;
    }

    // ---- handling lock ----

    private Handling live(String conversationID) {
        Handling h = handlings.get(conversationID);
        if (h != null && h.expiresAt <= System.currentTimeMillis()) {
            handlings.remove(conversationID);
            return null;
        }
        return h;
    }

    private Object acquire(Req r) {
        User me = reviewer(r, Profiles.AUDIT_READ);
        String conversationID = r.need("conversationID");
        Handling h = live(conversationID);
        if (h != null && !h.reviewerID.equals(me.userID)) {
            User holder = server.accounts.users.get(h.reviewerID);
            throw new ApiError(ApiError.CONFLICT, "该会话正由 " + (holder == null ? h.reviewerID : holder.nickname) + " 处理",
                    h.json());
        }
        if (h == null) {
            h = new Handling(conversationID, me.userID, r.str("userA"), r.str("userB"));
            handlings.put(conversationID, h);
        }
        h.expiresAt = System.currentTimeMillis() + HANDLING_LEASE_MS;
        return h.json();
    }

    /** The caller's live handling session named by {sessionID} (or its conversation). */
    private Handling held(Req r) {
        User me = reviewer(r, Profiles.AUDIT_READ);
        String sessionID = r.str("sessionID");
        for (Handling h : new ArrayList<>(handlings.values())) {
            if ((sessionID.isEmpty() ? h.conversationID.equals(r.str("conversationID")) : h.sessionID.equals(sessionID))
                    && live(h.conversationID) != null && h.reviewerID.equals(me.userID)) {
                return h;
            }
        }
        throw new ApiError(ApiError.CONFLICT, "处理身份已失效，请重新进入会话");
    }

    private Object handling(Req r) {
        reviewer(r, Profiles.AUDIT_READ);
        String conversationID = r.need("conversationID");
        Handling h = live(conversationID);
        return h == null ? Maps.of("conversationID", conversationID, "held", false) : held(h);
    }

    private static Map<String, Object> held(Handling h) {
        Map<String, Object> json = h.json();
        json.put("held", true);
        return json;
    }

    /** Chooses which side of the conversation the reviewer acts as. */
    private Object select(Req r) {
        Handling h = held(r);
        String sendAs = r.need("sendAsUserID");
        if (!sendAs.equals(h.userA) && !sendAs.equals(h.userB)) throw new ApiError(ApiError.ARGS, "请选择此对话的一方");
        h.sendAsUserID = sendAs;
        h.selectionVersion++;
        return h.json();
    }

    private Object read(Req r) {
        User me = reviewer(r, Profiles.AUDIT_READ);
        String conversationID = r.need("conversationID");
        long at = System.currentTimeMillis();
        reads.computeIfAbsent(me.userID, k -> new HashMap<>()).put(conversationID, at);
        return Maps.of("conversationID", conversationID, "readAt", at);
    }

    // ---- proxy send ----

    /**
     * The caller's unread counts of the conversations asked about, in contract 1. Review actions
     * are no messages of a conversation here, so every unread message is one the owner sees.
     */
    private Object ownerVisibleUnread(Req r) {
        User me = server.accounts.require(r.user());
        List<Object> rows = new ArrayList<>();
        for (String conversationID : Maps.strings(r.body, "conversationIDs")) {
            try {
                Map<String, Object> info = AuditConsole.im().conversationInfo(me.userID, conversationID);
                rows.add(Maps.of("conversationID", conversationID, "unreadCount", Maps.num(info, "unreadCount", 0)));
            } catch (RuntimeException unknown) {
                // not one of the caller's conversations
            }
        }
        return Maps.of("contractVersion", 1L, "userID", me.userID, "conversations", rows,
                "serverTime", System.currentTimeMillis());
    }

    /**
     * Sends a text (101), picture (102), voice (103), video (104) or card (108) from the side the
     * reviewer selected under the handling session (handlingSessionID, selectionVersion) to the
     * other side. A clientRequestID sent again answers the first result with duplicate true.
     */
    private Object proxySend(Req r) {
        User me = reviewer(r, Profiles.AUDIT_READ);
        long type = r.num("contentType", 0);
        if (type == 108) Profiles.demand(me, Profiles.AUDIT_PROXY_CARD);
        if (type == 103) Profiles.demand(me, Profiles.AUDIT_PROXY_VOICE);
        if (type == 104) Profiles.demand(me, Profiles.AUDIT_PROXY_VIDEO);
        String key = me.userID + "/" + r.need("clientRequestID");
        Map<String, Object> earlier = proxied.get(key);
        if (earlier != null) {
            Map<String, Object> again = new LinkedHashMap<>(earlier);
            again.put("duplicate", true);
            return again;
        }
        String sessionID = r.need("handlingSessionID");
        Handling h = null;
        for (Handling held : new ArrayList<>(handlings.values())) {
            if (held.sessionID.equals(sessionID) && live(held.conversationID) != null
                    && held.reviewerID.equals(me.userID)) h = held;
        }
        if (h == null) throw new ApiError(ApiError.CONFLICT, "处理身份已失效，请重新进入会话");
        String sendAs = r.need("sendAsUserID");
        if (h.sendAsUserID.isEmpty() || !h.sendAsUserID.equals(sendAs)
                || h.selectionVersion != r.num("selectionVersion", 0)) {
            throw new ApiError(ApiError.CONFLICT, "代发身份已变化，请重新选择");
        }
        String elem;
        Map<String, Object> content;
        switch ((int) type) {
            case 101 -> {
                String text = r.str("text");
                if (text.trim().isEmpty()) throw new ApiError(ApiError.ARGS, "内容不能为空");
                elem = "textElem";
                content = Maps.of("content", text);
            }
            case 102 -> {
                Map<String, Object> picture = r.map("picture");
                if (Maps.str(picture, "url").isEmpty()) throw new ApiError(ApiError.ARGS, "缺少图片");
                Map<String, Object> info = Maps.of("url", Maps.str(picture, "url"), "width", Maps.num(picture, "width", 0),
                        "height", Maps.num(picture, "height", 0), "size", Maps.num(picture, "size", 0), "type", "image");
                elem = "pictureElem";
                content = Maps.of("sourcePicture", info, "bigPicture", info, "snapshotPicture", info);
            }
            case 103 -> {
                Map<String, Object> voice = r.map("voice");
                if (Maps.str(voice, "url").isEmpty()) throw new ApiError(ApiError.ARGS, "缺少语音");
                elem = "soundElem";
                content = Maps.of("sourceUrl", Maps.str(voice, "url"), "duration", Maps.num(voice, "duration", 0),
                        "dataSize", Maps.num(voice, "size", 0));
            }
            case 104 -> {
                Map<String, Object> video = r.map("video");
                if (Maps.str(video, "url").isEmpty()) throw new ApiError(ApiError.ARGS, "缺少视频");
                elem = "videoElem";
                content = Maps.of("videoUrl", Maps.str(video, "url"), "duration", Maps.num(video, "duration", 0),
                        "videoSize", Maps.num(video, "size", 0), "snapshotUrl", Maps.str(video, "snapshotURL"),
                        "snapshotWidth", Maps.num(video, "width", 0), "snapshotHeight", Maps.num(video, "height", 0));
            }
            case 108 -> {
                User card = server.accounts.users.get(r.need("cardUserID"));
                if (card == null) throw new ApiError(ApiError.NOT_FOUND, "用户不存在");
                elem = "cardElem";
                content = Maps.of("userID", card.userID, "nickname", card.nickname, "faceURL", card.faceURL);
            }
            default -> throw new ApiError(ApiError.ARGS, "不支持的消息类型");
        }
        String to = sendAs.equals(h.userA) ? h.userB : h.userA;
        Map<String, Object> sent = AuditConsole.im().send(sendAs, Maps.of("recvID", to, "contentType", type,
                "msgFrom", 100L, "senderPlatformID", 2L, elem, content), false);
        Map<String, Object> result = Maps.of("messageID", Maps.str(sent, "clientMsgID"),
                "clientMsgID", Maps.str(sent, "clientMsgID"), "serverMsgID", Maps.str(sent, "serverMsgID"),
                "sendTime", Maps.num(sent, "sendTime", 0), "proxied", true, "duplicate", false);
        proxied.put(key, result);
        return result;
    }
}
