// Part of the stand-in for the app's business HTTP server (not available here): the automatic
// cleanup of a single chat after 7 days without contact. Each pair of users has a retention policy
// (days 0 = off, or 7); a change is announced to both users as a business notification (custom
// data with contentType 2001 and the key "aiyu.conversation.retention_changed.v1"). When the
// cleanup runs for a pair whose policy is on, a notice is kept for the conversation
// (message/retention/notice/get answers it to either user, about the other) and announced to both
// ("aiyu.conversation.retention_cleared.v1"). Turning the policy off withdraws the notice, which
// only invites the user to turn it off. The stand-in records the cleanup; it deletes no messages.
// message/retention/policy/list pages the caller's policies by pair ID (sha-256 of the
// conversation ID, in order); message/retention/policy/set sets the caller's policy with one peer.
// The stand-in tracks no activity: lastActivityAt is 0.
package io.openim.stub.server;

import io.openim.stub.server.im.ImData;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class Retention {
    static final String CLEARED_KEY = "aiyu.conversation.retention_cleared.v1";
    static final String CHANGED_KEY = "aiyu.conversation.retention_changed.v1";
    static final String TEXT = "因双方已连续7天未联系，为保护隐私，聊天内容已自动清理。如需关闭自动清理，请点击「设置」。";

    /** conversationID → policy {days, version, enabledAt, updatedAt, updatedBy, users}. */
    private final Map<String, Map<String, Object>> policies = new HashMap<>();
    /** conversationID → last cleanup {noticeID, days, clearedAt, completedAt, clearSeq}. */
    private final Map<String, Map<String, Object>> clears = new HashMap<>();

    void install(Map<String, StubServer.Route> routes) {
        routes.put("message/retention/notice/get", this::notice);
        routes.put("message/retention/policy/list", this::list);
        routes.put("message/retention/policy/set", this::set);
    }

    /** userID sets the pair's policy to days (0 or 7); both users are told. Returns the version. */
    public long setPolicy(String userID, String peerUserID, int days) {
        if (days != 0 && days != 7) throw new IllegalArgumentException("days must be 0 or 7");
        String conversationID = ImData.singleConversationID(userID, peerUserID);
        long version;
        synchronized (this) {
            Map<String, Object> before = policies.get(conversationID);
            long now = System.currentTimeMillis();
            version = (before == null ? 0 : Maps.num(before, "version", 0)) + 1;
            long enabledAt = days == 0 ? 0
                    : before != null && Maps.num(before, "days", 0) == days ? Maps.num(before, "enabledAt", now) : now;
            policies.put(conversationID, Maps.of("days", days, "version", version, "enabledAt", enabledAt,
                    "updatedAt", now, "updatedBy", userID, "users", List.of(userID, peerUserID)));
            if (days == 0) clears.remove(conversationID);
        }
        tell(peerUserID, userID, CHANGED_KEY, Maps.of("policyVersion", version));
        tell(userID, peerUserID, CHANGED_KEY, Maps.of("policyVersion", version));
        return version;
    }

    /** The days of the pair's policy (0 when none was set). */
    public synchronized long days(String userA, String userB) {
        return Maps.num(policies.get(ImData.singleConversationID(userA, userB)), "days", 0);
    }

    /** The cleanup ran for the pair (their policy must be on); both users are told at once. */
    public void clearInactive(String userA, String userB) {
        String conversationID = ImData.singleConversationID(userA, userB);
        synchronized (this) {
            Map<String, Object> policy = policies.get(conversationID);
            if (policy == null || Maps.num(policy, "days", 0) == 0) {
                throw new IllegalStateException("no retention policy on for " + conversationID);
            }
            long now = System.currentTimeMillis();
            clears.put(conversationID, Maps.of("noticeID", Maps.hex(32), "days", Maps.num(policy, "days", 7),
                    "clearedAt", now, "completedAt", now, "clearSeq", 0));
        }
        tell(userB, userA, CLEARED_KEY, Maps.of());
        tell(userA, userB, CLEARED_KEY, Maps.of());
    }

    /** The notice of the caller's conversation with peerUserID: {serverTime, notice or null}. */
    private synchronized Object notice(Req r) {
        String user = r.user();
        String peer = r.need("peerUserID");
        if (peer.equals(user)) throw new ApiError(ApiError.ARGS, "peerUserID 不能是自己");
        String conversationID = ImData.singleConversationID(user, peer);
        Map<String, Object> clear = clears.get(conversationID);
        Map<String, Object> notice = null;
        long serverTime = System.currentTimeMillis();
        if (clear != null) {
            notice = new LinkedHashMap<>(clear);
            notice.put("schemaVersion", 1);
            notice.put("peerUserID", peer);
            notice.put("conversationID", conversationID);
            notice.put("text", TEXT);
            notice.put("action", Maps.of("type", "conversation_retention_settings", "label", "设置",
                    "peerUserID", peer));
            serverTime = Math.max(serverTime, Maps.num(clear, "completedAt", 0));
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("serverTime", serverTime);
        answer.put("notice", notice);
        return answer;
    }

    /** One page of the caller's policies after the pair ID afterPairID (limit 1..100). */
    private synchronized Object list(Req r) {
        String user = r.user();
        String after = r.str("afterPairID");
        long limit = r.num("limit", 100);
        if (limit < 1 || limit > 100) throw new ApiError(ApiError.ARGS, "limit 无效");
        TreeMap<String, Map<String, Object>> mine = new TreeMap<>();
        for (Map.Entry<String, Map<String, Object>> entry : policies.entrySet()) {
            List<String> users = Maps.strings(entry.getValue(), "users");
            if (users.contains(user)) mine.put(pairID(entry.getKey()), entry.getValue());
        }
        long serverTime = System.currentTimeMillis();
        List<Object> page = new ArrayList<>();
        String last = "";
        for (Map.Entry<String, Map<String, Object>> entry : mine.tailMap(after, false).entrySet()) {
            if (page.size() == limit) break;
            List<String> users = Maps.strings(entry.getValue(), "users");
            page.add(view(user, users.get(0).equals(user) ? users.get(1) : users.get(0), entry.getValue(), serverTime));
            last = entry.getKey();
        }
        boolean hasMore = !last.isEmpty() && mine.higherKey(last) != null;
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("policies", page);
        answer.put("hasMore", hasMore);
        answer.put("nextAfterPairID", hasMore ? last : "");
        answer.put("executionReady", true);
        answer.put("defaultDays", 7);
        answer.put("serverTime", serverTime);
        return answer;
    }

    /** Sets the caller's policy with peerUserID to days (0 or 7) and answers the policy. */
    private Object set(Req r) {
        String user = r.user();
        String peer = r.need("peerUserID");
        long days = r.num("days", -1);
        if (peer.equals(user)) throw new ApiError(ApiError.ARGS, "peerUserID 不能是自己");
        if (days != 0 && days != 7) throw new ApiError(ApiError.ARGS, "days 只能是 0 或 7");
        setPolicy(user, peer, (int) days);
        synchronized (this) {
            return view(user, peer, policies.get(ImData.singleConversationID(user, peer)),
                    System.currentTimeMillis());
        }
    }

    /** The policy of user's pair with peer as the app reads it. */
    private static Map<String, Object> view(String user, String peer, Map<String, Object> policy, long serverTime) {
        long days = Maps.num(policy, "days", 0);
        long enabledAt = Maps.num(policy, "enabledAt", 0);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("peerUserID", peer);
        out.put("conversationID", ImData.singleConversationID(user, peer));
        out.put("days", days);
        out.put("version", Maps.num(policy, "version", 0));
        out.put("enabledAt", enabledAt);
        out.put("lastActivityAt", 0);
        out.put("dueAt", days == 0 ? 0 : enabledAt + days * 86_400_000L);
        out.put("serverTime", serverTime);
        out.put("updatedAt", Maps.num(policy, "updatedAt", 0));
        out.put("updatedBy", Maps.str(policy, "updatedBy"));
        out.put("executionReady", true);
        out.put("activityReady", true);
        out.put("defaultDays", 7);
        out.put("mediaOriginalDays", 30);
        out.put("originalContentTypes", List.of(102, 104, 105));
        return out;
    }

    /** The pair ID of a conversation: 64 hex digits. */
    private static String pairID(String conversationID) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(conversationID.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A business notification to userID about the pair it shares with peerUserID, sent by the peer. */
    private static void tell(String userID, String peerUserID, String key, Map<String, Object> extra) {
        Map<String, Object> data = new LinkedHashMap<>(extra);
        data.put("schemaVersion", 1);
        data.put("eventID", Maps.hex(32));
        data.put("userID", userID);
        data.put("peerUserID", peerUserID);
        data.put("conversationID", ImData.singleConversationID(userID, peerUserID));
        ImRoutes.sendBusinessNotification(peerUserID, userID, null, Json.write(Maps.of("contentType",
                MessageSync.BUSINESS_CONTENT_TYPE, "key", key, "data", data)));
    }
}
