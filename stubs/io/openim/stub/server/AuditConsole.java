// Part of the stand-in for the app's business HTTP server (not available here): the reviewers'
// console reads over the IM stand-in's data — conversations between pairs of users (keyset paged,
// searched, grouped by marks), their messages, presence, friendship, ongoing calls and their
// monitor leases (the reviewer listens in through Rtc), the owner's history clearing, call
// recordings and their downloads.
package io.openim.stub.server;

import com.sun.net.httpserver.HttpServer;

import io.openim.stub.server.im.ImData;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

final class AuditConsole {
    static final long DOWNLOAD_TOKEN_MS = 5 * 60_000L;
    static final long RECORDING_KEEP_MS = 7 * 24 * 3600_000L;
    /** How long a monitor lease lasts without a heartbeat, and how often the app is asked to beat. */
    static final long MONITOR_LEASE_MS = 30_000L;
    static final long MONITOR_HEARTBEAT_MS = 10_000L;

    /** One conversation between two users, as read from the IM data. */
    static final class Pair {
        final String conversationID, userA, userB;
        final List<Map<String, Object>> messages = new ArrayList<>();
        final Map<String, Long> recvMsgOpt = new HashMap<>();
        /** The newest seq and send time of the conversation, cleared messages included. */
        long maxSeq, lastSentAt;
        boolean cleared;

        Pair(String conversationID, String userA, String userB) {
            this.conversationID = conversationID;
            this.userA = userA;
            this.userB = userB;
        }

        Map<String, Object> latest() {
            return messages.isEmpty() ? null : messages.get(messages.size() - 1);
        }

        long lastMessageAt() {
            Map<String, Object> latest = latest();
            return latest == null ? lastSentAt : Maps.num(latest, "sendTime", 0);
        }
    }

    /** A finished (or running) call recording of a room. */
    static final class Recording {
        final String recordingID = "rec_" + Maps.hex(8), roomID, conversationID, userA, userB;
        final long startedAt;
        long completedAt;
        byte[] bytes = new byte[0];
        String status = "recording";

        Recording(String roomID, String conversationID, String userA, String userB, long startedAt) {
            this.roomID = roomID;
            this.conversationID = conversationID;
            this.userA = userA;
            this.userB = userB;
            this.startedAt = startedAt;
        }

        long expiresAt() {
            return (completedAt > 0 ? completedAt : startedAt) + RECORDING_KEEP_MS;
        }

        Map<String, Object> json() {
            long now = System.currentTimeMillis();
            boolean expired = completedAt > 0 && expiresAt() <= now;
            return Maps.of("recordingID", recordingID, "roomID", roomID, "conversationID", conversationID,
                    "userA", userA, "userB", userB, "startedAt", startedAt, "completedAt", completedAt,
                    "durationSeconds", completedAt > 0 ? Math.max(1, (completedAt - startedAt) / 1000) : 0,
                    "expiresAt", expiresAt(), "expired", expired, "status", expired ? "expired" : status,
                    "sha256", sha256(bytes), "size", (long) bytes.length);
        }
    }

    private final StubServer server;
    private final Audit audit;
    final AuditStream stream;
    private final Map<String, Recording> recordings = new LinkedHashMap<>();
    /** download token → {recordingID, expiresAt}. */
    private final Map<String, Map<String, Object>> downloads = new HashMap<>();
    /** conversationID → owner userID → seq up to which the owner's history was cleared. */
    private final Map<String, Map<String, Long>> cleared = new HashMap<>();
    /** reviewer + "\n" + clientRequestID → the answer of that clear, for its replays. */
    private final Map<String, Map<String, Object>> clears = new HashMap<>();

    /** One reviewer listening in on one call room. */
    private static final class Lease {
        final String sessionID = "mon_" + Maps.hex(8), reviewerID, roomID, token;
        long expiresAt;

        Lease(String reviewerID, String roomID, String token) {
            this.reviewerID = reviewerID;
            this.roomID = roomID;
            this.token = token;
        }
    }

    private final Map<String, Lease> leases = new HashMap<>();

    AuditConsole(StubServer server, Audit audit) {
        this.server = server;
        this.audit = audit;
        this.stream = new AuditStream(server, this);
    }

    void install(Map<String, StubServer.Route> routes) {
        String base = "customer_service/message_audit/";
        routes.put(base + "conversations", this::conversations);
        routes.put(base + "conversations/ongoing_calls", this::ongoingCalls);
        routes.put(base + "call/monitor/acquire", this::acquireMonitor);
        routes.put(base + "call/monitor/heartbeat", this::heartbeatMonitor);
        routes.put(base + "call/monitor/release", this::releaseMonitor);
        routes.put(base + "messages", this::messages);
        routes.put(base + "presence/query", this::presence);
        routes.put(base + "friendship/get", r -> {
            reviewer(r, Profiles.AUDIT_FRIENDSHIP);
            Map<String, Object> row = friendship(r.need("userA"), r.need("userB"));
            row.put("checkedAt", System.currentTimeMillis());
            return row;
        });
        routes.put(base + "friendship/batch", this::friendshipBatch);
        routes.put(base + "conversation/history/clear", this::clearHistory);
        routes.put(base + "call/recording/start", this::startRecording);
        routes.put(base + "call/recording/stop", this::stopRecording);
        routes.put(base + "call/recordings", this::listRecordings);
        routes.put(base + "call/recording/download/authorize", this::authorize);
    }

    /** The contexts that are no JSON POST: the realtime stream and recording downloads (GET). */
    void serve(HttpServer http) {
        stream.install(http);
        http.createContext("/customer_service/message_audit/call/recording/download", exchange -> {
            byte[] body;
            int status = 200;
            String type = "audio/wav";
            synchronized (server) {
                Map<String, Object> grant = downloads.get(exchange.getRequestHeaders().getFirst("token"));
                Recording recording = grant == null ? null : recordings.get(Maps.str(grant, "recordingID"));
                if (grant == null || Maps.num(grant, "expiresAt", 0) <= System.currentTimeMillis()
                        || recording == null) {
                    status = 403;
                    type = "application/json";
                    body = "{\"errCode\":1002,\"errMsg\":\"download not authorized\"}".getBytes(StandardCharsets.UTF_8);
                } else {
                    body = recording.bytes;
                }
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private User reviewer(Req r, String scope) {
        User user = server.accounts.require(r.user());
        Profiles.demand(user, scope);
        return user;
    }

    // ---- reading the IM data ----

    /** The IM stand-in's data (ImRoutes keeps it in a private field; it is replaced on reset). */
    static ImData im() {
        try {
            java.lang.reflect.Field field = ImRoutes.class.getDeclaredField("data");
            field.setAccessible(true);
            return (ImData) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("IM data not reachable: " + e, e);
        }
    }

    /** Every single-chat conversation between two accounts, with all its messages, by ID. */
    Map<String, Pair> pairs() {
        ImData im = im();
        Map<String, Pair> pairs = new TreeMap<>();
        for (String userID : new ArrayList<>(server.accounts.users.keySet())) {
            List<Object> list;
            try {
                list = im.conversationList(userID);
            } catch (RuntimeException unknown) {
                continue;
            }
            for (Object item : list) {
                Map<String, Object> info = Maps.cast(item);
                if (Maps.num(info, "conversationType", 0) != ImData.SINGLE) continue;
                String peer = Maps.str(info, "userID");
                String conversationID = Maps.str(info, "conversationID");
                if (peer.isEmpty() || peer.equals(userID)) continue;
                Pair pair = pairs.get(conversationID);
                if (pair == null) {
                    String a = userID.compareTo(peer) <= 0 ? userID : peer;
                    pair = new Pair(conversationID, a, a.equals(userID) ? peer : userID);
                    pairs.put(conversationID, pair);
                }
                pair.recvMsgOpt.put(userID, Maps.num(info, "recvMsgOpt", 0));
            }
        }
        for (Pair pair : pairs.values()) {
            Map<Long, Map<String, Object>> bySeq = new TreeMap<>();
            for (String owner : new String[]{pair.userA, pair.userB}) {
                try {
                    Map<String, Object> page = im.history(owner, pair.conversationID, 0, Integer.MAX_VALUE);
                    for (Object m : Maps.list(page, "messageList")) {
                        Map<String, Object> msg = Maps.cast(m);
                        if (notice(msg)) continue;
                        bySeq.putIfAbsent(Maps.num(msg, "seq", 0), msg);
                    }
                } catch (RuntimeException ignored) {
                    // not a participant any more
                }
            }
            long clearedSeq = 0;
            for (long seq : cleared.getOrDefault(pair.conversationID, Map.of()).values()) {
                clearedSeq = Math.max(clearedSeq, seq);
            }
            pair.cleared = cleared.containsKey(pair.conversationID);
            for (Map.Entry<Long, Map<String, Object>> e : bySeq.entrySet()) {
                pair.maxSeq = Math.max(pair.maxSeq, e.getKey());
                pair.lastSentAt = Math.max(pair.lastSentAt, Maps.num(e.getValue(), "sendTime", 0));
                if (e.getKey() > clearedSeq) pair.messages.add(e.getValue());
            }
        }
        // A pair whose history was cleared stays listed, with what is left of it.
        pairs.values().removeIf(pair -> pair.messages.isEmpty() && !pair.cleared);
        return pairs;
    }

    /** A business notification (edits, history clears and the like): no message between the pair. */
    private static boolean notice(Map<String, Object> msg) {
        String data = Maps.str(Maps.map(msg, "customElem"), "data");
        try {
            return !data.isEmpty()
                    && Maps.num(Maps.cast(Json.parse(data)), "contentType", 0) == MessageSync.BUSINESS_CONTENT_TYPE;
        } catch (RuntimeException notJson) {
            return false;
        }
    }

    // ---- conversations ----

    /**
     * Conversations between pairs, newest message first, keyset paged by (cursorTime,
     * cursorConversationID); narrowed by userID, keyword or group (all, marked_users,
     * others_marked_users).
     */
    private Object conversations(Req r) {
        User me = reviewer(r, Profiles.AUDIT_READ);
        String userID = r.str("userID").trim();
        String keyword = r.str("keyword").trim().toLowerCase(Locale.ROOT);
        String group = r.str("group").trim();
        if ("others_marked_users".equals(group)) Profiles.demand(me, Profiles.AUDIT_SUPER_ADMIN);
        long limit = Math.max(1, Math.min(100, r.num("limit", 20)));
        long cursorTime = r.num("cursorTime", 0);
        String cursorID = r.str("cursorConversationID");
        List<Pair> rows = new ArrayList<>();
        for (Pair pair : pairs().values()) {
            if (!userID.isEmpty() && !pair.userA.equals(userID) && !pair.userB.equals(userID)) continue;
            if (!keyword.isEmpty() && !matches(pair, keyword)) continue;
            if ("marked_users".equals(group)
                    && !audit.markedFor(pair.userA, me) && !audit.markedFor(pair.userB, me)) continue;
            if ("others_marked_users".equals(group)
                    && !audit.markedByOthers(pair.userA, me.userID) && !audit.markedByOthers(pair.userB, me.userID)) {
                continue;
            }
            rows.add(pair);
        }
        rows.sort((x, y) -> x.lastMessageAt() != y.lastMessageAt()
                ? Long.compare(y.lastMessageAt(), x.lastMessageAt()) : y.conversationID.compareTo(x.conversationID));
        List<Object> page = new ArrayList<>();
        Map<String, Object> profiles = new LinkedHashMap<>();
        boolean more = false;
        Pair last = null;
        for (Pair pair : rows) {
            if (cursorTime > 0 && (pair.lastMessageAt() > cursorTime
                    || pair.lastMessageAt() == cursorTime && pair.conversationID.compareTo(cursorID) >= 0)) {
                continue;
            }
            if (page.size() == limit) {
                more = true;
                break;
            }
            page.add(row(pair, me));
            profiles.put(pair.userA, profile(pair.userA, me));
            profiles.put(pair.userB, profile(pair.userB, me));
            last = pair;
        }
        Map<String, Object> answer = Maps.of("conversations", page, "profiles", profiles, "hasMore", more,
                "serverTime", System.currentTimeMillis());
        if (more) {
            answer.put("nextCursor", Maps.of("cursorTime", last.lastMessageAt(),
                    "cursorConversationID", last.conversationID));
        }
        return answer;
    }

    /** A user of the pair, or a text message between them, matches the keyword. */
    private boolean matches(Pair pair, String keyword) {
        if (matches(pair.userA, keyword) || matches(pair.userB, keyword)) return true;
        for (Map<String, Object> msg : pair.messages) {
            String text = Maps.str(Maps.map(msg, "textElem"), "content");
            if (text.toLowerCase(Locale.ROOT).contains(keyword)) return true;
        }
        return false;
    }

    private boolean matches(String userID, String keyword) {
        User user = server.accounts.users.get(userID);
        return userID.toLowerCase(Locale.ROOT).contains(keyword) || user != null
                && (user.account.toLowerCase(Locale.ROOT).contains(keyword)
                || user.nickname.toLowerCase(Locale.ROOT).contains(keyword));
    }

    /** One console row: the pair, its latest message, count and this reviewer's badges. */
    Map<String, Object> row(Pair pair, User me) {
        Map<String, Object> row = Maps.of("conversationID", pair.conversationID, "userA", pair.userA,
                "userB", pair.userB, "lastMessageAt", pair.lastMessageAt(),
                "messageCount", (long) pair.messages.size(),
                "latestMessage", pair.latest() == null ? null : message(pair.latest(), pair.conversationID));
        row.putAll(audit.conversationBadges(pair.conversationID, me));
        for (Map<String, Object> call : server.rtc.live()) {
            if (pair.conversationID.equals(callConversationID(call))) row.put("activeCall", activeCall(call, pair));
        }
        return row;
    }

    // ---- ongoing calls and their monitor ----

    /** The single conversation of a running call between two accounts, or "". */
    private String callConversationID(Map<String, Object> call) {
        List<String> parties = Maps.strings(call, "participants");
        if (parties.size() != 2 || !server.accounts.users.containsKey(parties.get(0))
                || !server.accounts.users.containsKey(parties.get(1))) {
            return "";
        }
        return ImData.singleConversationID(parties.get(0), parties.get(1));
    }

    /** A running call as a row shows it; video when the pair's invitation for its room said so. */
    private Map<String, Object> activeCall(Map<String, Object> call, Pair pair) {
        String roomID = Maps.str(call, "roomID");
        String mediaType = "audio";
        for (Map<String, Object> msg : pair == null ? List.<Map<String, Object>>of() : pair.messages) {
            String data = Maps.str(Maps.map(msg, "customElem"), "data");
            if (!data.contains(roomID)) continue;
            try {
                Map<String, Object> invitation = Maps.map(Maps.cast(Json.parse(data)), "data");
                if (roomID.equals(Maps.str(invitation, "roomID")) && !Maps.str(invitation, "mediaType").isEmpty()) {
                    mediaType = Maps.str(invitation, "mediaType");
                }
            } catch (RuntimeException notAnInvitation) {
                // another custom message that names the room
            }
        }
        String recording = "";
        for (Recording item : recordings.values()) {
            if (item.roomID.equals(roomID) && item.completedAt == 0) recording = "recording";
        }
        return Maps.of("roomID", roomID, "mediaType", mediaType, "status", "connected",
                "connectedAt", Maps.num(call, "connectedAt", 0), "recordingStatus", recording);
    }

    /** The pairs in a call now, newest call first, narrowed by userID or keyword. */
    private Object ongoingCalls(Req r) {
        User me = reviewer(r, Profiles.AUDIT_ONGOING_CALLS);
        String userID = r.str("userID").trim();
        String keyword = r.str("keyword").trim().toLowerCase(Locale.ROOT);
        Map<String, Pair> pairs = pairs();
        List<Map<String, Object>> calls = new ArrayList<>(server.rtc.live());
        calls.sort((x, y) -> Long.compare(Maps.num(y, "connectedAt", 0), Maps.num(x, "connectedAt", 0)));
        List<Object> rows = new ArrayList<>();
        Map<String, Object> profiles = new LinkedHashMap<>();
        for (Map<String, Object> call : calls) {
            String conversationID = callConversationID(call);
            if (conversationID.isEmpty()) continue;
            List<String> parties = new ArrayList<>(Maps.strings(call, "participants"));
            java.util.Collections.sort(parties);
            Pair pair = pairs.getOrDefault(conversationID, new Pair(conversationID, parties.get(0), parties.get(1)));
            if (!userID.isEmpty() && !parties.contains(userID)) continue;
            if (!keyword.isEmpty() && !matches(pair, keyword)) continue;
            Map<String, Object> row = row(pair, me);
            row.put("activeCall", activeCall(call, pair));
            rows.add(row);
            profiles.put(pair.userA, profile(pair.userA, me));
            profiles.put(pair.userB, profile(pair.userB, me));
        }
        return Maps.of("conversations", rows, "profiles", profiles, "hasMore", false,
                "serverTime", System.currentTimeMillis());
    }

    /** Drops leases whose heartbeats stopped, and those whose call ended; their listeners leave. */
    private void expireLeases() {
        java.util.Set<String> live = new java.util.HashSet<>();
        for (Map<String, Object> call : server.rtc.live()) live.add(Maps.str(call, "roomID"));
        long now = System.currentTimeMillis();
        leases.values().removeIf(lease -> {
            boolean over = lease.expiresAt <= now || !live.contains(lease.roomID);
            if (over) server.rtc.revoke(lease.token);
            return over;
        });
    }

    /**
     * A lease to listen in on a running call: the room token of a listener and the pair it hears.
     * A reviewer holding one on the room gets it again.
     */
    private Object acquireMonitor(Req r) {
        User me = reviewer(r, Profiles.AUDIT_CALL_MONITOR);
        String roomID = r.need("roomID");
        expireLeases();
        Map<String, Object> call = null;
        for (Map<String, Object> live : server.rtc.live()) {
            if (roomID.equals(Maps.str(live, "roomID"))) call = live;
        }
        String conversationID = call == null ? "" : callConversationID(call);
        if (conversationID.isEmpty()) throw new ApiError(ApiError.NOT_FOUND, "通话已结束");
        Lease lease = null;
        for (Lease held : leases.values()) {
            if (held.roomID.equals(roomID) && held.reviewerID.equals(me.userID)) lease = held;
        }
        if (lease == null) {
            lease = new Lease(me.userID, roomID, server.rtc.listen(roomID, me.userID));
            leases.put(lease.sessionID, lease);
        }
        lease.expiresAt = System.currentTimeMillis() + MONITOR_LEASE_MS;
        Pair pair = pairs().get(conversationID);
        List<String> parties = new ArrayList<>(Maps.strings(call, "participants"));
        java.util.Collections.sort(parties);
        Map<String, Object> active = activeCall(call, pair);
        return Maps.of("sessionID", lease.sessionID, "roomID", roomID, "conversationID", conversationID,
                "userA", parties.get(0), "userB", parties.get(1), "mediaType", active.get("mediaType"),
                "connectedAt", active.get("connectedAt"), "token", lease.token,
                "serverUrl", server.baseUrl().replaceFirst("^http", "ws") + "rtc",
                "expiresAt", lease.expiresAt, "heartbeatIntervalMs", MONITOR_HEARTBEAT_MS);
    }

    /** Keeps the reviewer's lease while the call runs; refused once it lapsed or the call ended. */
    private Object heartbeatMonitor(Req r) {
        User me = reviewer(r, Profiles.AUDIT_CALL_MONITOR);
        expireLeases();
        Lease lease = leases.get(r.need("sessionID"));
        if (lease == null || !lease.reviewerID.equals(me.userID)) {
            throw new ApiError(ApiError.NOT_FOUND, "监听已结束");
        }
        lease.expiresAt = System.currentTimeMillis() + MONITOR_LEASE_MS;
        return Maps.of("sessionID", lease.sessionID, "expiresAt", lease.expiresAt);
    }

    /** Ends the reviewer's lease: the listener leaves the room. */
    private Object releaseMonitor(Req r) {
        User me = server.accounts.require(r.user());
        Lease lease = leases.get(r.need("sessionID"));
        boolean released = lease != null && lease.reviewerID.equals(me.userID);
        if (released) {
            leases.remove(lease.sessionID);
            server.rtc.revoke(lease.token);
        }
        return Maps.of("sessionID", r.str("sessionID"), "released", released);
    }

    Map<String, Object> profile(String userID, User viewer) {
        User user = server.accounts.users.get(userID);
        Map<String, Object> profile = Maps.of("userID", userID);
        if (user != null) {
            profile.putAll(Maps.of("account", user.account, "nickname", user.nickname, "faceURL", user.faceURL,
                    "gender", (long) user.gender, "birth", user.birth,
                    "phoneNumber", user.areaCode + user.phoneNumber, "platform", "Android"));
            User.Ban ban = user.ban;
            profile.put("accountBlock", Maps.of("blocked", ban != null, "reason", ban == null ? "" : ban.reason,
                    "operatorUserID", ban == null ? "" : ban.operatorUserID, "blockedAt", ban == null ? 0L : ban.blockedAt));
        }
        profile.put("online", online(userID));
        profile.put("marked", audit.markedFor(userID, viewer));
        profile.put("markers", audit.markers(userID, viewer));
        return profile;
    }

    private static boolean online(String userID) {
        for (Object status : im().statuses(List.of(userID))) {
            return Maps.num(Maps.cast(status), "status", 0) == 1;
        }
        return false;
    }

    /** An IM message in the console's shape: ids, sender, time and its content reduced. */
    static Map<String, Object> message(Map<String, Object> msg, String conversationID) {
        int type = (int) Maps.num(msg, "contentType", 0);
        Map<String, Object> content = Maps.of("kind", "unknown", "text", "");
        switch (type) {
            case 101 -> content = Maps.of("kind", "text", "text", Maps.str(Maps.map(msg, "textElem"), "content"));
            case 102 -> {
                Map<String, Object> picture = Maps.map(msg, "pictureElem");
                Map<String, Object> source = Maps.map(picture, "sourcePicture");
                content = Maps.of("kind", "image", "text", "[图片]", "url", Maps.str(source, "url"),
                        "thumbnailURL", Maps.str(Maps.map(picture, "snapshotPicture"), "url"),
                        "width", Maps.num(source, "width", 0), "height", Maps.num(source, "height", 0));
            }
            case 103 -> {
                Map<String, Object> sound = Maps.map(msg, "soundElem");
                content = Maps.of("kind", "voice", "text", "[语音]", "url", Maps.str(sound, "sourceUrl"),
                        "duration", Maps.num(sound, "duration", 0));
            }
            case 104 -> {
                Map<String, Object> video = Maps.map(msg, "videoElem");
                content = Maps.of("kind", "video", "text", "[视频]", "url", Maps.str(video, "videoUrl"),
                        "thumbnailURL", Maps.str(video, "snapshotUrl"), "duration", Maps.num(video, "duration", 0));
            }
            case 105 -> {
                Map<String, Object> file = Maps.map(msg, "fileElem");
                content = Maps.of("kind", "file", "text", "[文件]", "url", Maps.str(file, "sourceUrl"),
                        "fileName", Maps.str(file, "fileName"), "fileSize", Maps.num(file, "fileSize", 0));
            }
            case 108 -> content = Maps.of("kind", "card", "text", "[名片]",
                    "title", Maps.str(Maps.map(msg, "cardElem"), "nickname"));
            case 109 -> {
                Map<String, Object> location = Maps.map(msg, "locationElem");
                content = Maps.of("kind", "location", "text", "[位置]",
                        "title", Maps.str(json(Maps.str(msg, "ex")), "title"),
                        "locationTitle", Maps.str(location, "description"),
                        "latitude", location.get("latitude"), "longitude", location.get("longitude"));
            }
            case 110 -> content = custom(msg);
            default -> {
            }
        }
        // read: the receiver has read it (the history of the pair's first user says so for both sides).
        return Maps.of("messageID", Maps.str(msg, "clientMsgID"), "conversationID", conversationID,
                "senderUserID", Maps.str(msg, "sendID"), "recvUserID", Maps.str(msg, "recvID"),
                "contentType", (long) type, "sendTime", Maps.num(msg, "sendTime", 0),
                "seq", Maps.num(msg, "seq", 0), "content", content, "edited", false, "deleted", false,
                "read", Maps.bool(msg, "read", false));
    }

    /** A custom message reduced: call signals (200 to 204) and live-location cards (930 to 932). */
    private static Map<String, Object> custom(Map<String, Object> msg) {
        Map<String, Object> custom = json(Maps.str(Maps.map(msg, "customElem"), "data"));
        Map<String, Object> data = Maps.map(custom, "data");
        long type = Maps.num(custom, "customType", 0);
        if (type >= 200 && type <= 204) {
            String media = "video".equals(Maps.str(data, "mediaType")) ? "视频通话" : "语音通话";
            long duration = Maps.num(data, "duration", 0);
            long failed = Maps.num(data, "failedState", 0);
            String text = switch ((int) type) {
                case 200 -> "发起" + media;
                case 201 -> media + " 已接听";
                case 202 -> media + " 已拒绝";
                case 203 -> media + (failed == 4 ? " 未接听" : " 已取消");
                default -> media + " 通话时长 " + String.format("%02d:%02d", duration / 60, duration % 60);
            };
            String state = type == 201 || type == 204 ? "connected" : type == 202 || failed == 4 ? "missed" : "cancelled";
            return Maps.of("kind", "call", "text", text, "callState", state, "duration", duration);
        }
        if (type >= 930 && type <= 932) {
            long expiresAt = Maps.num(data, "expiresAt", 0);
            String state = type == 932 ? "ended" : expiresAt > 0 && expiresAt < System.currentTimeMillis() ? "expired"
                    : Maps.bool(data, "paused", false) ? "paused" : "sharing";
            String session = Maps.str(data, "sessionId");
            return Maps.of("kind", "live_location", "text", "[实时位置]", "locationTitle", Maps.str(data, "address"),
                    "liveLocation", Maps.of("cardID", session.isEmpty() ? "" : session + "/" + Maps.str(msg, "sendID"),
                            "state", state, "latitude", data.get("latitude"), "longitude", data.get("longitude"),
                            "title", Maps.str(data, "title"), "updatedAt", Maps.num(data, "timestamp", 0),
                            "expiresAt", expiresAt));
        }
        return Maps.of("kind", "custom", "text", Maps.str(Maps.map(msg, "customElem"), "description"));
    }

    private static Map<String, Object> json(String text) {
        try {
            Object parsed = text.isEmpty() ? null : Json.parse(text);
            return parsed instanceof Map ? Maps.cast(parsed) : Map.of();
        } catch (RuntimeException notJson) {
            return Map.of();
        }
    }

    /** A page of a conversation's messages before beforeSeq (newest page first), oldest first. */
    private Object messages(Req r) {
        reviewer(r, Profiles.AUDIT_READ);
        String conversationID = r.need("conversationID");
        long beforeSeq = r.num("beforeSeq", Long.MAX_VALUE);
        long limit = Math.max(1, Math.min(200, r.num("limit", 50)));
        Pair pair = pairs().get(conversationID);
        List<Object> page = new ArrayList<>();
        boolean more = false;
        if (pair != null) {
            List<Map<String, Object>> before = new ArrayList<>();
            for (Map<String, Object> msg : pair.messages) {
                if (Maps.num(msg, "seq", 0) < beforeSeq) before.add(msg);
            }
            int from = (int) Math.max(0, before.size() - limit);
            more = from > 0;
            for (Map<String, Object> msg : before.subList(from, before.size())) {
                page.add(message(msg, conversationID));
            }
        }
        return Maps.of("conversationID", conversationID, "messages", page, "hasMore", more,
                "serverTime", System.currentTimeMillis());
    }

    // ---- presence and friendship ----

    private Object presence(Req r) {
        reviewer(r, Profiles.AUDIT_READ);
        long now = System.currentTimeMillis();
        Map<String, Object> states = new LinkedHashMap<>();
        for (String userID : Maps.strings(r.body, "userIDs")) {
            if (!server.accounts.users.containsKey(userID)) continue;
            boolean online = online(userID);
            states.put(userID, Maps.of("userID", userID, "online", online,
                    "presenceStatus", online ? "online" : "offline",
                    "presenceCheckedAt", now, "lastSeenAt", online ? now : 0L));
        }
        return Maps.of("states", states, "serverTime", now);
    }

    private Map<String, Object> edge(String owner, String peer) {
        ImData im = im();
        boolean friend = false;
        try {
            for (Object check : im.checkFriends(owner, List.of(peer))) {
                friend = Maps.num(Maps.cast(check), "result", 0) == 1;
            }
        } catch (RuntimeException ignored) {
            // unknown user: no relation
        }
        long opt = 0;
        try {
            opt = Maps.num(im.conversationInfo(owner, ImData.singleConversationID(owner, peer)), "recvMsgOpt", 0);
        } catch (RuntimeException ignored) {
            // no conversation yet
        }
        return Maps.of("ownerUserID", owner, "peerUserID", peer, "isFriend", friend, "blacklisted", false,
                "doNotDisturb", opt == 2, "receiveDisabled", opt == 1);
    }

    private Map<String, Object> friendship(String userA, String userB) {
        return Maps.of("userA", userA, "userB", userB, "aToB", edge(userA, userB), "bToA", edge(userB, userA));
    }

    private Object friendshipBatch(Req r) {
        reviewer(r, Profiles.AUDIT_FRIENDSHIP);
        reviewer(r, Profiles.AUDIT_FRIENDSHIP_BATCH);
        List<Object> pairs = r.list("pairs");
        if (pairs.size() > 100) throw new ApiError(ApiError.ARGS, "一次最多查询 100 对用户");
        List<Object> items = new ArrayList<>();
        java.util.Set<String> seen = new java.util.HashSet<>();
        for (Object item : pairs) {
            Map<String, Object> pair = Maps.cast(item);
            String a = Maps.str(pair, "userA"), b = Maps.str(pair, "userB");
            if (a.isEmpty() || b.isEmpty()) continue;
            if (!seen.add(a.compareTo(b) <= 0 ? a + "\n" + b : b + "\n" + a)) continue;
            items.add(friendship(a, b));
        }
        return Maps.of("items", items, "checkedAt", System.currentTimeMillis());
    }

    // ---- owner history ----

    /**
     * Clears the selected owner's history of the pair's conversation up to its newest message; the
     * console shows the conversation from there on. A replay of the same clientRequestID answers
     * the first clear again.
     */
    private Object clearHistory(Req r) {
        User me = reviewer(r, Profiles.AUDIT_CLEAR_HISTORY);
        String conversationID = r.need("conversationID");
        String userA = r.need("userA"), userB = r.need("userB");
        String owner = r.need("selectedOwnerUserID");
        String requestID = r.need("clientRequestID");
        Map<String, Object> done = clears.get(me.userID + "\n" + requestID);
        if (done != null) return done;
        if (userA.equals(userB) || !owner.equals(userA) && !owner.equals(userB)
                || !conversationID.equals(ImData.singleConversationID(userA, userB))) {
            throw new ApiError(ApiError.ARGS, "请选择此对话的一方");
        }
        Pair pair = pairs().get(conversationID);
        if (pair == null) throw new ApiError(ApiError.NOT_FOUND, "对话不存在");
        long seq = pair.maxSeq;
        cleared.computeIfAbsent(conversationID, k -> new HashMap<>()).merge(owner, seq, Math::max);
        stream.publish(Maps.of("type", "conversation.history_cleared", "conversationID", conversationID,
                "userA", pair.userA, "userB", pair.userB));
        done = Maps.of("conversationID", conversationID, "userA", pair.userA, "userB", pair.userB,
                "selectedOwnerUserID", owner, "affectedUserIDs", List.of(owner), "operatorUserID", me.userID,
                "operationID", "clr_" + Maps.hex(8), "clearSeq", seq, "clearedAt", System.currentTimeMillis(),
                "syncQueued", true);
        clears.put(me.userID + "\n" + requestID, done);
        return done;
    }

    // ---- recordings ----

    private Object startRecording(Req r) {
        reviewer(r, Profiles.AUDIT_READ);
        String roomID = r.need("roomID");
        for (Recording recording : recordings.values()) {
            if (recording.roomID.equals(roomID) && recording.completedAt == 0) return recording.json();
        }
        Recording recording = new Recording(roomID, r.str("conversationID"), r.str("userA"), r.str("userB"),
                System.currentTimeMillis());
        recordings.put(recording.recordingID, recording);
        return recording.json();
    }

    private Object stopRecording(Req r) {
        reviewer(r, Profiles.AUDIT_READ);
        String id = r.str("recordingID");
        for (Recording recording : recordings.values()) {
            if ((id.isEmpty() ? recording.roomID.equals(r.str("roomID")) : recording.recordingID.equals(id))
                    && recording.completedAt == 0) {
                complete(recording, System.currentTimeMillis());
                return recording.json();
            }
        }
        throw new ApiError(ApiError.NOT_FOUND, "没有正在进行的录音");
    }

    /** Ends a recording; its file is the call's length of silence (no media passes this server). */
    private void complete(Recording recording, long at) {
        recording.completedAt = Math.max(at, recording.startedAt + 1000);
        recording.status = "complete";
        recording.bytes = silence((int) Math.min(60, (recording.completedAt - recording.startedAt) / 1000));
        stream.publish(Maps.of("type", "call.recording.completed", "conversationID", recording.conversationID,
                "userA", recording.userA, "userB", recording.userB));
    }

    /** Seeds a finished recording (tests and the start command); returns its ID. */
    String addRecording(String roomID, String conversationID, String userA, String userB, long startedAt,
                        long completedAt) {
        Recording recording = new Recording(roomID, conversationID, userA, userB, startedAt);
        recordings.put(recording.recordingID, recording);
        complete(recording, completedAt);
        return recording.recordingID;
    }

    /** Recordings of a room or conversation, newest completion first, keyset paged. */
    private Object listRecordings(Req r) {
        reviewer(r, Profiles.AUDIT_RECORDINGS);
        String roomID = r.str("roomID"), conversationID = r.str("conversationID");
        if (roomID.isEmpty() && conversationID.isEmpty()) throw new ApiError(ApiError.ARGS, "缺少 roomID 或 conversationID");
        long cursorAt = r.num("cursorCompletedAt", 0);
        String cursorID = r.str("cursorRecordingID");
        long limit = Math.max(1, Math.min(100, r.num("limit", 30)));
        List<Recording> rows = new ArrayList<>();
        for (Recording recording : recordings.values()) {
            if (recording.completedAt == 0) continue;
            if (!roomID.isEmpty() && !roomID.equals(recording.roomID)) continue;
            if (!conversationID.isEmpty() && !conversationID.equals(recording.conversationID)) continue;
            rows.add(recording);
        }
        rows.sort((x, y) -> x.completedAt != y.completedAt ? Long.compare(y.completedAt, x.completedAt)
                : y.recordingID.compareTo(x.recordingID));
        List<Object> page = new ArrayList<>();
        boolean more = false;
        Recording last = null;
        for (Recording recording : rows) {
            if (cursorAt > 0 && (recording.completedAt > cursorAt
                    || recording.completedAt == cursorAt && recording.recordingID.compareTo(cursorID) >= 0)) {
                continue;
            }
            if (page.size() == limit) {
                more = true;
                break;
            }
            page.add(recording.json());
            last = recording;
        }
        Map<String, Object> answer = Maps.of("recordings", page, "hasMore", more,
                "serverTime", System.currentTimeMillis());
        if (more) {
            answer.put("nextCursor", Maps.of("cursorCompletedAt", last.completedAt,
                    "cursorRecordingID", last.recordingID));
        }
        return answer;
    }

    private Object authorize(Req r) {
        reviewer(r, Profiles.AUDIT_RECORDINGS);
        Recording recording = recordings.get(r.need("recordingID"));
        if (recording == null || recording.completedAt == 0) throw new ApiError(ApiError.NOT_FOUND, "录音不存在");
        if (recording.expiresAt() <= System.currentTimeMillis()) throw new ApiError(ApiError.NOT_FOUND, "录音已过期");
        String token = "dl_" + Maps.hex(16);
        long expiresAt = System.currentTimeMillis() + DOWNLOAD_TOKEN_MS;
        downloads.put(token, Maps.of("recordingID", recording.recordingID, "expiresAt", expiresAt));
        return Maps.of("recordingID", recording.recordingID, "downloadToken", token,
                "downloadURL", server.baseUrl() + "customer_service/message_audit/call/recording/download",
                "expiresAt", expiresAt, "sha256", sha256(recording.bytes), "size", (long) recording.bytes.length);
    }

    /** A mono 8 kHz 16-bit WAV of the given seconds of silence. */
    static byte[] silence(int seconds) {
        int samples = 8000 * Math.max(1, seconds);
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(header.array());
        out.writeBytes(new byte[samples * 2]);
        return out.toByteArray();
    }

    static String sha256(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
