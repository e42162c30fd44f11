// Part of the stand-in for the app's business HTTP server (not available here): profiles, user
// search and lookup, discovery privacy, personal QR codes and customer-service capabilities.
package io.openim.stub.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Profiles {
    /**
     * Customer-service scopes a test can grant (StubServer.setScopes). The first five are the
     * names the app itself tests with hasScope; the rest stand behind the capability flags.
     */
    static final String AUTO_REPLY = "auto_reply.manage",
            AUDIT_MARK = "message_audit.mark",
            AUDIT_PIN = "message_audit.pin",
            AUDIT_MARK_LIST = "message_audit.conversation_marks.list",
            AUDIT_FRIENDSHIP = "message_audit.friendship.read",
            AUDIT_READ = "message_audit.read",
            AUDIT_SUPER_ADMIN = "message_audit.super_admin",
            AUDIT_BLOCK = "message_audit.user.block",
            AUDIT_UNBLOCK = "message_audit.user.unblock",
            AUDIT_SHARED_MARKS = "message_audit.marks.shared_read",
            AUDIT_NOTIFICATIONS = "message_audit.notifications.manage",
            AUDIT_FRIENDSHIP_BATCH = "message_audit.friendship.batch",
            AUDIT_CLEAR_HISTORY = "message_audit.owner_history.clear",
            AUDIT_PROXY_CARD = "message_audit.proxy_send.card",
            AUDIT_PROXY_VOICE = "message_audit.proxy_send.voice",
            AUDIT_PROXY_VIDEO = "message_audit.proxy_send.video",
            AUDIT_CONTACT_POLICY = "message_audit.contact_policy.manage",
            AUDIT_RECORDINGS = "message_audit.recordings.download",
            AUDIT_ONGOING_CALLS = "message_audit.ongoing_calls.list",
            AUDIT_CALL_MONITOR = "message_audit.call.monitor",
            FEEDBACK_REVIEW = "feedback.review",
            APPEAL_REVIEW = "account_appeal.review";
    /** The capabilities contract this server speaks (the app switches behaviour at 16). */
    static final int CONTRACT_VERSION = 16;
    static final long QR_LIFETIME_MS = 24 * 3600_000L;

    private final StubServer server;
    /** QR token → userID, and userID → its current token. */
    private final Map<String, String> qrOwners = new HashMap<>();
    private final Map<String, String> qrTokens = new HashMap<>();
    private final Map<String, Long> qrExpiry = new HashMap<>();
    private final Map<String, Map<String, Object>> autoReplies = new HashMap<>();

    Profiles(StubServer server) {
        this.server = server;
    }

    void install(Map<String, StubServer.Route> routes) {
        routes.put("user/update", this::update);
        routes.put("user/find/full", this::findFull);
        routes.put("user/find/exact", this::findExact);
        routes.put("user/search/public", this::searchPublic);
        routes.put("user/friend_search/exact", this::friendSearchExact);
        routes.put("friend/search", this::searchFriends);
        routes.put("user/discovery_privacy/get", r -> privacy(me(r)));
        routes.put("user/discovery_privacy/set", this::setPrivacy);
        routes.put("user/personal_qr/get", this::qr);
        routes.put("user/personal_qr/resolve", this::resolveQr);
        routes.put("customer_service/capabilities", r -> capabilities(me(r)));
        routes.put("customer_service/auto_reply/get", r -> autoReply(me(r).userID));
        routes.put("customer_service/auto_reply/set", this::setAutoReply);
        // The audit console has no transcription: its capability says so, and requests are refused.
        routes.put("customer_service/message_audit/voice/capabilities", r -> voiceCapabilities(me(r)));
        for (String path : new String[]{"customer_service/message_audit/voice/transcribe",
                "customer_service/message_audit/voice/transcription/status"}) {
            routes.put(path, r -> {
                me(r);
                throw new ApiError(ApiError.ARGS, "语音转文字暂不可用");
            });
        }
    }

    private User me(Req r) {
        return server.accounts.require(r.user());
    }

    static boolean has(User user, String scope) {
        return user.scopes.contains(scope) || user.scopes.contains(AUDIT_SUPER_ADMIN);
    }

    static void demand(User user, String scope) {
        if (!has(user, scope)) throw new ApiError(ApiError.NO_PERMISSION, "没有此项权限（" + scope + "）");
    }

    // ---- profile ----

    /** Changes only the fields sent; the IM side gets the new name and face. */
    private Object update(Req r) {
        User user = me(r);
        String target = r.str("userID");
        if (!target.isEmpty() && !target.equals(user.userID)) throw new ApiError(ApiError.NO_PERMISSION, "只能修改自己的资料");
        if (r.body.containsKey("nickname")) {
            String nickname = r.str("nickname").trim();
            if (nickname.isEmpty() || nickname.length() > 64) throw new ApiError(ApiError.ARGS, "昵称需为 1–64 个字符");
            user.nickname = nickname;
        }
        if (r.body.containsKey("faceURL")) user.faceURL = r.str("faceURL").trim();
        if (r.body.containsKey("gender")) {
            long gender = r.num("gender", -1);
            if (gender < 0 || gender > 2) throw new ApiError(ApiError.ARGS, "性别无效");
            user.gender = (int) gender;
        }
        if (r.body.containsKey("birth")) user.birth = Math.max(0, r.num("birth", 0));
        if (r.body.containsKey("ex")) user.ex = r.str("ex");
        ImRoutes.updateSelf(user.userID, user.nickname, user.faceURL, user.ex);
        return null;
    }

    /** Own profile and reviewers see everything; others see no phone or email. */
    private Map<String, Object> view(User viewer, User user) {
        Map<String, Object> info = user.fullInfo();
        if (viewer != user && !has(viewer, AUDIT_READ)) {
            info.remove("phoneNumber");
            info.remove("areaCode");
            info.remove("email");
        }
        return info;
    }

    private Object findFull(Req r) {
        User viewer = me(r);
        List<Object> users = new ArrayList<>();
        for (String id : Maps.strings(r.body, "userIDs")) {
            User user = server.accounts.users.get(id);
            if (user != null) users.add(view(viewer, user));
        }
        return Maps.of("users", users, "total", users.size());
    }

    /** Reviewer lookup for a card to send on someone's behalf: exact userID, account or phone. */
    private Object findExact(Req r) {
        User viewer = me(r);
        if (!has(viewer, AUDIT_PROXY_CARD) && !has(viewer, AUDIT_READ)) {
            throw new ApiError(ApiError.NO_PERMISSION, "没有审核权限");
        }
        List<Object> users = new ArrayList<>();
        for (User user : exact(r.need("keyword"), false)) users.add(user.publicInfo());
        return Maps.of("users", users);
    }

    /**
     * Exact matches of userID, account name or phone ("+8613912345678" or the bare number);
     * respectPrivacy drops users who turned off search by ID or phone.
     */
    private Set<User> exact(String keyword, boolean respectPrivacy) {
        String key = keyword.trim();
        Set<User> out = new LinkedHashSet<>();
        String phone = key.replaceAll("\\s+", "");
        for (User user : server.accounts.users.values()) {
            if (user.deactivated(System.currentTimeMillis())) continue;
            boolean byID = user.userID.equals(key) || (!user.account.isEmpty() && user.account.equalsIgnoreCase(key));
            boolean byPhone = !user.phoneNumber.isEmpty()
                    && (phone.equals(user.phoneKey()) || phone.equals(user.phoneNumber));
            if ((byID && (!respectPrivacy || user.allowIDSearch))
                    || (byPhone && (!respectPrivacy || user.allowPhoneSearch))) {
                out.add(user);
            }
        }
        return out;
    }

    /** Exact ID/phone matches (as privacy allows), then nicknames containing the keyword. */
    private Object searchPublic(Req r) {
        me(r);
        String keyword = r.str("keyword").trim();
        List<Object> users = new ArrayList<>();
        if (!keyword.isEmpty()) {
            Set<User> found = exact(keyword, true);
            String lower = keyword.toLowerCase();
            for (User user : server.accounts.users.values()) {
                if (!user.deactivated(System.currentTimeMillis()) && user.nickname.toLowerCase().contains(lower)) {
                    found.add(user);
                }
            }
            for (User user : found) users.add(user.publicInfo());
        }
        return Maps.page(r.body, users, "users", 20);
    }

    private Object friendSearchExact(Req r) {
        User viewer = me(r);
        List<Object> users = new ArrayList<>();
        for (User user : exact(r.need("keyword"), true)) if (user != viewer) users.add(user.publicInfo());
        return Maps.of("users", users, "total", users.size());
    }

    /**
     * The caller's friends whose userID, nickname or remark contains the keyword. The friend list
     * is the IM server's: it is read through its friend/list route with the caller's IM token.
     */
    private Object searchFriends(Req r) {
        me(r);
        Accounts.Session session = server.accounts.session(r.token());
        String keyword = r.str("keyword").trim().toLowerCase();
        List<Object> users = new ArrayList<>();
        for (Object item : server.imCall("friend/list", session.imToken, Maps.of())) {
            if (!(item instanceof Map)) continue;
            Map<String, Object> friend = Maps.cast(item);
            User known = server.accounts.users.get(Maps.str(friend, "userID"));
            if (known != null) {
                friend.put("nickname", known.nickname);
                friend.put("faceURL", known.faceURL);
            }
            if (keyword.isEmpty() || Maps.str(friend, "userID").toLowerCase().contains(keyword)
                    || Maps.str(friend, "nickname").toLowerCase().contains(keyword)
                    || Maps.str(friend, "remark").toLowerCase().contains(keyword)) {
                users.add(friend);
            }
        }
        return Maps.page(r.body, users, "users", 20);
    }

    // ---- discovery privacy and QR ----

    private static Map<String, Object> privacy(User user) {
        return Maps.of("allowQRCode", user.allowQRCode, "allowIDSearch", user.allowIDSearch,
                "allowPhoneSearch", user.allowPhoneSearch);
    }

    /** Takes {field, value} or the settings themselves; answers all three. */
    private Object setPrivacy(Req r) {
        User user = me(r);
        Map<String, Object> changes = new HashMap<>(r.body);
        if (r.body.containsKey("field")) changes.put(r.str("field"), r.body.get("value"));
        boolean any = false;
        for (String key : new String[]{"allowQRCode", "allowIDSearch", "allowPhoneSearch"}) {
            if (!changes.containsKey(key)) continue;
            any = true;
            boolean value = Maps.bool(changes, key, true);
            if (key.equals("allowQRCode")) {
                user.allowQRCode = value;
                if (!value) dropQr(user.userID);
            } else if (key.equals("allowIDSearch")) {
                user.allowIDSearch = value;
            } else {
                user.allowPhoneSearch = value;
            }
        }
        if (!any) throw new ApiError(ApiError.ARGS, "没有可修改的设置");
        return privacy(user);
    }

    /** The user's current QR text, renewed once a day. */
    private Object qr(Req r) {
        User user = me(r);
        if (!user.allowQRCode) throw new ApiError(ApiError.NO_PERMISSION, "你已关闭通过二维码添加");
        String token = qrTokens.get(user.userID);
        long now = System.currentTimeMillis();
        if (token == null || qrExpiry.get(token) <= now) {
            dropQr(user.userID);
            token = Maps.hex(12);
            qrTokens.put(user.userID, token);
            qrOwners.put(token, user.userID);
            qrExpiry.put(token, now + QR_LIFETIME_MS);
        }
        return Maps.of("qrText", "imqr:" + token, "publicUserID", user.userID, "expiresAt", qrExpiry.get(token));
    }

    private Object resolveQr(Req r) {
        me(r);
        String text = r.str("qrText");
        if (text.isEmpty()) text = r.need("content");
        String token = text.trim().startsWith("imqr:") ? text.trim().substring(5) : text.trim();
        String owner = qrOwners.get(token);
        User user = owner == null ? null : server.accounts.users.get(owner);
        if (user == null || !user.allowQRCode || qrExpiry.get(token) <= System.currentTimeMillis()) {
            throw new ApiError(ApiError.NOT_FOUND, "二维码已失效");
        }
        Map<String, Object> answer = user.publicInfo();
        answer.put("type", "user");
        return answer;
    }

    private void dropQr(String userID) {
        String token = qrTokens.remove(userID);
        if (token != null) {
            qrOwners.remove(token);
            qrExpiry.remove(token);
        }
    }

    // ---- customer service ----

    /** The user's scopes and what they allow; scopeVersion changes with every grant. */
    static Map<String, Object> capabilities(User user) {
        return Maps.of(
                "userID", user.userID,
                "customerService", !user.scopes.isEmpty(),
                // A user's own clear or delete of a conversation runs through the IM server's by-user calls.
                "userInitiatedConversationClear", true,
                "contractVersion", CONTRACT_VERSION,
                "scopes", new ArrayList<>(user.scopes),
                "scopeVersion", user.scopeVersion,
                "canAuditMessages", has(user, AUDIT_READ),
                "isAuditSuperAdmin", user.scopes.contains(AUDIT_SUPER_ADMIN),
                "canReviewUserFeedback", has(user, FEEDBACK_REVIEW),
                "canReviewAccountAppeals", has(user, APPEAL_REVIEW),
                "canBlockAuditUser", has(user, AUDIT_BLOCK),
                "canUnblockAuditUser", has(user, AUDIT_UNBLOCK),
                "canReadSharedAuditMarks", has(user, AUDIT_SHARED_MARKS),
                "canManageAuditNotifications", has(user, AUDIT_NOTIFICATIONS),
                "canBatchAuditFriendship", has(user, AUDIT_FRIENDSHIP_BATCH),
                "canClearAuditOwnerHistory", has(user, AUDIT_CLEAR_HISTORY),
                "canProxySendAuditCard", has(user, AUDIT_PROXY_CARD),
                "canProxySendAuditVoice", has(user, AUDIT_PROXY_VOICE),
                "canProxySendAuditVideo", has(user, AUDIT_PROXY_VIDEO),
                "canManageAuditContactPolicy", has(user, AUDIT_CONTACT_POLICY),
                "canDownloadAuditRecordings", has(user, AUDIT_RECORDINGS),
                "canListOngoingCalls", has(user, AUDIT_ONGOING_CALLS),
                // The console's search finds pairs by a user's ID, account or nickname, or by message text.
                "messageAuditConversationSearch", has(user, AUDIT_READ));
    }

    private static Map<String, Object> voiceCapabilities(User user) {
        demand(user, AUDIT_READ);
        return Maps.of("enabled", false, "version", 1, "auditSupported", false,
                "maxDurationSeconds", 0L, "maxBytes", 0L, "reason", "no transcription in the audit console");
    }

    private static final String[] REPLY_TEMPLATES = {"firstContact", "offline", "outsideWorkingHours"};

    /** The stored rule, or one with every template off. */
    private Map<String, Object> autoReply(String userID) {
        Map<String, Object> rule = autoReplies.get(userID);
        if (rule != null) return rule;
        rule = Maps.of("enabled", false, "workDays", new ArrayList<>(), "workStartMinutes", 9 * 60,
                "workEndMinutes", 18 * 60, "cooldownSeconds", 0, "timezone", "", "updatedAt", 0L);
        for (String name : REPLY_TEMPLATES) rule.put(name, Maps.of("enabled", false, "text", ""));
        return rule;
    }

    /**
     * Stores the rule {enabled, firstContact/offline/outsideWorkingHours: {enabled, text},
     * workDays, workStartMinutes, workEndMinutes, cooldownSeconds, timezone}; a template that is
     * on needs its text. The rule is on only when one of its templates is.
     */
    private Object setAutoReply(Req r) {
        User user = me(r);
        demand(user, AUTO_REPLY);
        Map<String, Object> rule = autoReply(user.userID);
        rule = Maps.cast(Maps.copy(rule));
        boolean any = false;
        for (String name : REPLY_TEMPLATES) {
            Map<String, Object> template = r.map(name);
            boolean on = template != null && Maps.bool(template, "enabled", false);
            String text = template == null ? "" : Maps.str(template, "text").trim();
            if (on && text.isEmpty()) throw new ApiError(ApiError.ARGS, "请填写自动回复内容");
            if (text.length() > 500) throw new ApiError(ApiError.ARGS, "自动回复不能超过 500 字");
            any |= on;
            rule.put(name, Maps.of("enabled", on, "text", text));
        }
        long cooldown = r.num("cooldownSeconds", 0);
        if (cooldown < 0 || cooldown > 7 * 86400) throw new ApiError(ApiError.ARGS, "冷却时间无效");
        long start = r.num("workStartMinutes", 9 * 60), end = r.num("workEndMinutes", 18 * 60);
        if (start < 0 || start >= 24 * 60 || end < 0 || end > 24 * 60) {
            throw new ApiError(ApiError.ARGS, "工作时间无效");
        }
        rule.put("enabled", any && r.bool("enabled", true));
        rule.put("workDays", r.body.containsKey("workDays") ? Maps.copy(r.body.get("workDays")) : new ArrayList<>());
        rule.put("workStartMinutes", start);
        rule.put("workEndMinutes", end);
        rule.put("cooldownSeconds", cooldown);
        rule.put("timezone", r.str("timezone"));
        rule.put("updatedAt", System.currentTimeMillis());
        autoReplies.put(user.userID, rule);
        return rule;
    }

    /** The auto reply a customer-service user set, or null when off. */
    String autoReplyText(String userID) {
        Map<String, Object> reply = autoReplies.get(userID);
        Map<String, Object> first = reply == null ? null : Maps.map(reply, "firstContact");
        return reply != null && Maps.bool(reply, "enabled", false) && first != null
                && Maps.bool(first, "enabled", false) ? Maps.str(first, "text") : null;
    }
}
