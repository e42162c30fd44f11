// Part of the stand-in for the app's business HTTP server (not available here): accounts, sign-in
// (password, SMS code, one-click by the carrier's number token), verification codes, passwords,
// device sessions, deactivation and the two push-related IM API paths.
package io.openim.stub.server;

import java.security.MessageDigest;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Accounts {
    static final long CODE_LIFETIME_MS = 5 * 60_000L;
    static final int CODE_ATTEMPTS = 5;
    static final long DEACTIVATE_GRACE_MS = 7L * 24 * 3600_000L;

    /** One signed-in device: the chat token's holder. */
    static final class Session {
        final String token, userID, deviceID, ip, method;
        final int platform;
        final long loginAt;
        final String imToken;

        Session(String token, String userID, String deviceID, int platform, String ip, String method,
                String imToken) {
            this.token = token;
            this.userID = userID;
            this.deviceID = deviceID;
            this.platform = platform;
            this.ip = ip;
            this.method = method;
            this.imToken = imToken;
            this.loginAt = System.currentTimeMillis();
        }
    }

    private static final class Code {
        final String code;
        final long expiresAt;
        int attempts;

        Code(String code, long expiresAt) {
            this.code = code;
            this.expiresAt = expiresAt;
        }
    }

    private final StubServer server;
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Session> sessions = new LinkedHashMap<>();
    /** Ended chat tokens → {reason, terminatedAt}. */
    private final Map<String, Map<String, Object>> ended = new HashMap<>();
    /** target + "|" + purpose → code. */
    private final Map<String, Code> codes = new HashMap<>();
    /** Phone key, bare phone number or email → last code sent. */
    private final Map<String, String> lastCodes = new HashMap<>();
    /** SMS attemptID → the certificate that attempt produced, so a retried request gets it again. */
    private final Map<String, Map<String, Object>> smsAttempts = new HashMap<>();
    private final Map<String, String> imTokenUsers = new HashMap<>();
    /** One-click tokens not yet used → {area code, number} they stand for. */
    private final Map<String, String[]> oneClickTokens = new HashMap<>();
    /** userID + "\n" + deviceID → what the device reported about itself. */
    private final Map<String, Map<String, Object>> deviceInfo = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> loginRecords = new HashMap<>();
    private final Map<String, Map<String, Object>> pushTokens = new HashMap<>();
    private final Map<String, Long> badges = new HashMap<>();
    /** Accounts replaced by other accounts, in the order recorded. */
    private final List<Map<String, Object>> retirements = new ArrayList<>();

    Accounts(StubServer server) {
        this.server = server;
    }

    void install(Map<String, StubServer.Route> routes) {
        routes.put("account/login", this::passwordLogin);
        routes.put("account/sms/send", this::sendSmsLoginCode);
        routes.put("account/login/sms", this::smsLogin);
        routes.put("carrier/oneclick/token", this::oneClickToken);
        routes.put("account/login/oneclick", this::oneClickLogin);
        routes.put("account/code/send", this::sendCode);
        routes.put("account/code/verify", this::verifyCode);
        routes.put("account/password/reset", this::resetPassword);
        routes.put("account/password/change", this::changePassword);
        routes.put("device/mark-profile", this::markProfile);
        routes.put("account/device/list", this::deviceList);
        routes.put("account/device/login_records", this::loginRecords);
        routes.put("account/device/kick", this::kick);
        routes.put("account/device/metadata", this::metadata);
        routes.put("account/deactivate", r -> deactivation(r, true));
        routes.put("account/deactivate/cancel", r -> deactivation(r, false));
        routes.put("account/deactivate/status", r -> deactivationStatus(require(r.user())));
        routes.put("account/session/termination_reason", this::terminationReason);
        routes.put("account/identity/retirements/sync", this::retirements);
        routes.put("third/fcm_update_token", this::fcmToken);
        routes.put("third/set_app_badge", this::appBadge);
    }

    // ---- accounts ----

    User create(String account, String password, String nickname) {
        String name = account == null ? "" : account.trim();
        if (!name.isEmpty() && find(name, null) != null) {
            throw new IllegalArgumentException("account exists: " + name);
        }
        String userID;
        do userID = "1" + Maps.digits(9); while (users.containsKey(userID));
        User user = new User(userID);
        user.account = name;
        user.passwordMd5 = password == null ? null : md5(password);
        user.nickname = nickname == null || nickname.isEmpty() ? (name.isEmpty() ? userID : name) : nickname;
        users.put(userID, user);
        ImRoutes.ensureUser(userID, user.nickname, user.faceURL);
        return user;
    }

    User require(String userID) {
        User user = userID == null ? null : users.get(userID);
        if (user == null) throw new ApiError(ApiError.NOT_FOUND, "用户不存在");
        return user;
    }

    void setPhone(User user, String areaCode, String phoneNumber) {
        String area = area(areaCode), number = digits(phoneNumber);
        User owner = byPhone(area + number);
        if (owner != null && owner != user) throw new ApiError(ApiError.PHONE_REGISTERED, "手机号已被使用");
        user.areaCode = area;
        user.phoneNumber = number;
    }

    /**
     * Finds an account by account name, userID, email, or phone: "+8613912345678",
     * "+1 5551234567", or a bare number with areaCode (or alone, if only one account has it).
     */
    User find(String identifier, String areaCode) {
        String id = identifier == null ? "" : identifier.trim();
        if (id.isEmpty()) return null;
        if (id.startsWith("+")) return byPhone(id.replaceAll("\\s+", ""));
        if (areaCode != null && !areaCode.trim().isEmpty() && id.matches("[0-9]{4,15}")) {
            return byPhone(area(areaCode) + id);
        }
        User match = null;
        int phoneMatches = 0;
        for (User user : users.values()) {
            if (user.userID.equals(id) || (!user.account.isEmpty() && user.account.equalsIgnoreCase(id))
                    || (!user.email.isEmpty() && user.email.equalsIgnoreCase(id))) {
                return user;
            }
            if (user.phoneNumber.equals(id)) {
                match = user;
                phoneMatches++;
            }
        }
        return phoneMatches == 1 ? match : null;
    }

    User byPhone(String phoneKey) {
        if (phoneKey == null || phoneKey.isEmpty()) return null;
        for (User user : users.values()) if (phoneKey.equals(user.phoneKey())) return user;
        return null;
    }

    void ban(User user, String reason, String operatorUserID) {
        user.ban = new User.Ban(Maps.hex(12), reason == null || reason.isEmpty() ? "违反平台规则" : reason,
                operatorUserID == null ? "" : operatorUserID, System.currentTimeMillis());
        endSessions(user.userID, null, "banned");
    }

    // ---- tokens and sessions ----

    /** The user behind a chat token; ends the request with the token error otherwise. */
    String userOfToken(String token) {
        Session session = token == null ? null : sessions.get(token);
        if (session == null) {
            Map<String, Object> end = token == null ? null : ended.get(token);
            if (end == null) throw new ApiError(ApiError.TOKEN_UNKNOWN, "登录已失效，请重新登录");
            throw new ApiError(ApiError.TOKEN_EXPIRED, "登录已结束（" + end.get("reason") + "），请重新登录");
        }
        return session.userID;
    }

    Session session(String token) {
        return sessions.get(token);
    }

    /** The user behind a chat token or an IM token (the IM API paths send the IM token). */
    private String userOfAnyToken(String token) {
        String user = token == null ? null : imTokenUsers.get(token);
        if (user != null && users.containsKey(user)) {
            for (Session session : sessions.values()) if (token.equals(session.imToken)) return user;
        }
        return userOfToken(token);
    }

    /** Checks ban and deactivation, opens a session and answers the login certificate. */
    Map<String, Object> signIn(User user, String deviceID, int platform, String ip, String method) {
        long now = System.currentTimeMillis();
        if (user.deactivated(now)) throw new ApiError(ApiError.DEACTIVATED, "账号已注销，无法登录");
        if (user.ban != null) {
            throw new ApiError(ApiError.LOGIN_RESTRICTED, "账号已被封禁", server.cases.banNotice(user));
        }
        String device = deviceID == null || deviceID.isEmpty() ? "unknown" : deviceID;
        endSessions(user.userID, device, "replaced");
        ImRoutes.ensureUser(user.userID, user.nickname, user.faceURL);
        String imToken = ImRoutes.issueToken(user.userID);
        Session session = new Session(Maps.hex(16), user.userID, device, platform, ip, method, imToken);
        sessions.put(session.token, session);
        imTokenUsers.put(imToken, user.userID);
        loginRecords.computeIfAbsent(user.userID, k -> new ArrayList<>()).add(0, Maps.of(
                "id", Maps.hex(8), "deviceID", device, "platform", platformName(platform),
                "platformID", platform, "ip", ip, "loginTime", session.loginAt, "method", method));
        return certificate(user, session);
    }

    private Map<String, Object> certificate(User user, Session session) {
        return Maps.of("userID", user.userID, "chatToken", session.token, "imToken", session.imToken,
                "nickname", user.nickname, "faceURL", user.faceURL, "account",
                user.account.isEmpty() ? user.phoneNumber : user.account,
                "areaCode", user.areaCode, "phoneNumber", user.phoneNumber,
                "needProfile", user.needProfile, "hasPassword", user.passwordMd5 != null);
    }

    /** Ends a user's sessions (one device's, or all with a null device), except none. */
    void endSessions(String userID, String deviceID, String reason) {
        sessions.values().removeIf(s -> {
            if (!s.userID.equals(userID) || (deviceID != null && !deviceID.equals(s.deviceID))) return false;
            ended.put(s.token, Maps.of("reason", reason, "terminatedAt", System.currentTimeMillis(),
                    "deviceID", s.deviceID));
            imTokenUsers.remove(s.imToken);
            return true;
        });
    }

    private void endOtherSessions(String userID, String keepToken, String reason) {
        for (Session s : new ArrayList<>(sessions.values())) {
            if (s.userID.equals(userID) && !s.token.equals(keepToken)) {
                sessions.remove(s.token);
                imTokenUsers.remove(s.imToken);
                ended.put(s.token, Maps.of("reason", reason, "terminatedAt", System.currentTimeMillis(),
                        "deviceID", s.deviceID));
            }
        }
    }

    // ---- sign-in routes ----

    private Object passwordLogin(Req r) {
        String identifier = r.need("identifier");
        String password = r.need("password");
        User user = find(identifier, r.str("areaCode"));
        if (user == null) throw new ApiError(ApiError.ACCOUNT_NOT_FOUND, "账号不存在");
        if (user.passwordMd5 == null || !user.passwordMd5.equalsIgnoreCase(password.trim())) {
            throw new ApiError(ApiError.PASSWORD_WRONG, "密码错误");
        }
        return signIn(user, r.str("deviceID"), (int) r.num("platform", 2), r.remoteIp(), "password");
    }

    private Object sendSmsLoginCode(Req r) {
        String phoneKey = phoneKey(r);
        Code code = issue(phoneKey, "sms_login", digits(r.str("phoneNumber")));
        return Maps.of("expireAt", code.expiresAt,
                "expireSeconds", (code.expiresAt - System.currentTimeMillis()) / 1000);
    }

    /** Signs in with an SMS code; an unknown number gets a new account that needs a profile. */
    private Object smsLogin(Req r) {
        String phoneKey = phoneKey(r);
        String attemptID = r.str("attemptID");
        Map<String, Object> earlier = attemptID.isEmpty() ? null : smsAttempts.get(attemptID);
        if (earlier != null && phoneKey.equals(earlier.get("phoneKey"))
                && sessions.containsKey(Maps.str(earlier, "chatToken"))) {
            Map<String, Object> answer = new LinkedHashMap<>(earlier);
            answer.remove("phoneKey");
            return answer;
        }
        check(phoneKey, "sms_login", r.need("verifyCode"), true);
        User user = byPhone(phoneKey);
        if (user == null) {
            user = create("", null, "用户" + phoneKey.substring(Math.max(0, phoneKey.length() - 4)));
            setPhone(user, r.str("areaCode"), r.str("phoneNumber"));
            user.needProfile = true;
        }
        Map<String, Object> certificate = signIn(user, r.str("deviceID"), (int) r.num("platform", 2),
                r.remoteIp(), "sms");
        if (!attemptID.isEmpty()) {
            Map<String, Object> kept = new LinkedHashMap<>(certificate);
            kept.put("phoneKey", phoneKey);
            smsAttempts.put(attemptID, kept);
        }
        return certificate;
    }

    /** The carrier's side: a single-use token for the SIM's number (the SDK stand-in asks for it). */
    private Object oneClickToken(Req r) {
        String token = Maps.hex(16);
        phoneKey(r); // refuses a malformed number
        oneClickTokens.put(token, new String[]{area(r.str("areaCode")), digits(r.str("phoneNumber"))});
        return Maps.of("token", token);
    }

    /** Signs in the number behind a one-click token, once; an unknown number is handled as smsLogin does. */
    private Object oneClickLogin(Req r) {
        String[] phone = oneClickTokens.remove(r.need("loginToken"));
        if (phone == null) throw new ApiError(ApiError.ARGS, "本机号码认证已失效，请重试或使用短信登录");
        User user = byPhone(phone[0] + phone[1]);
        if (user == null) {
            user = create("", null, "用户" + phone[1].substring(Math.max(0, phone[1].length() - 4)));
            setPhone(user, phone[0], phone[1]);
            user.needProfile = true;
        }
        return signIn(user, r.str("deviceID"), (int) r.num("platform", 2), r.remoteIp(), "one_click");
    }

    // ---- verification codes and passwords ----

    /** usedFor 1 registers (number must be free), 2 resets a password (account must exist). */
    private Object sendCode(Req r) {
        String target = codeTarget(r);
        long usedFor = r.num("usedFor", 0);
        User owner = codeOwner(r);
        if (usedFor == 1 && owner != null) {
            throw new ApiError(r.body.containsKey("email") ? ApiError.ACCOUNT_REGISTERED : ApiError.PHONE_REGISTERED,
                    "该账号已注册");
        }
        if (usedFor == 2 && owner == null) throw new ApiError(ApiError.ACCOUNT_NOT_FOUND, "账号不存在");
        Code code = issue(target, "code" + usedFor, r.body.containsKey("email") ? null : digits(r.str("phoneNumber")));
        return Maps.of("expireAt", code.expiresAt);
    }

    private Object verifyCode(Req r) {
        check(codeTarget(r), "code" + r.num("usedFor", 0), r.need("verifyCode"), false);
        return Maps.of("verified", true);
    }

    private Object resetPassword(Req r) {
        String target = codeTarget(r);
        String password = r.need("password");
        User user = codeOwner(r);
        if (user == null) throw new ApiError(ApiError.ACCOUNT_NOT_FOUND, "账号不存在");
        check(target, "code" + r.num("usedFor", 2), r.need("verifyCode"), true);
        user.passwordMd5 = password.toLowerCase();
        endSessions(user.userID, null, "password_reset");
        return Maps.of("userID", user.userID);
    }

    /** An account without a password (SMS sign-up) sets its first one with an empty current one. */
    private Object changePassword(Req r) {
        User user = require(r.user());
        String claimed = r.str("userID");
        if (!claimed.isEmpty() && !claimed.equals(user.userID)) {
            throw new ApiError(ApiError.NO_PERMISSION, "NoPermissionError: not your account");
        }
        String current = r.str("currentPassword").trim();
        if (user.passwordMd5 != null && !user.passwordMd5.equalsIgnoreCase(current)) {
            throw new ApiError(ApiError.PASSWORD_WRONG, "current password is wrong");
        }
        user.passwordMd5 = r.need("newPassword").toLowerCase();
        endOtherSessions(user.userID, r.token(), "password_changed");
        return null;
    }

    private Object markProfile(Req r) {
        User user = require(r.user());
        String claimed = r.str("userID");
        if (!claimed.isEmpty() && !claimed.equals(user.userID)) throw new ApiError(ApiError.NO_PERMISSION, "不是当前账号");
        user.needProfile = false;
        return Maps.of("userID", user.userID, "needProfile", false);
    }

    private Code issue(String target, String purpose, String bareNumber) {
        Code code = new Code(Maps.digits(6), System.currentTimeMillis() + CODE_LIFETIME_MS);
        codes.put(target + "|" + purpose, code);
        lastCodes.put(target, code.code);
        if (bareNumber != null && !bareNumber.isEmpty()) lastCodes.put(bareNumber, code.code);
        return code;
    }

    private void check(String target, String purpose, String given, boolean consume) {
        String key = target + "|" + purpose;
        Code code = codes.get(key);
        if (code == null || code.expiresAt <= System.currentTimeMillis()) {
            codes.remove(key);
            throw new ApiError(ApiError.CODE_EXPIRED, "验证码已过期，请重新获取");
        }
        if (!code.code.equals(given.trim())) {
            if (++code.attempts >= CODE_ATTEMPTS) {
                codes.remove(key);
                throw new ApiError(ApiError.CODE_TOO_MANY, "验证码错误次数过多，请重新获取");
            }
            throw new ApiError(ApiError.CODE_WRONG, "验证码错误");
        }
        if (consume) codes.remove(key);
    }

    String lastCode(String target) {
        if (target == null) return null;
        String key = target.trim();
        String code = lastCodes.get(key.contains("@") ? key.toLowerCase() : key.replaceAll("\\s+", ""));
        return code != null ? code : lastCodes.get(digits(key));
    }

    private String phoneKey(Req r) {
        String number = digits(r.str("phoneNumber"));
        if (!number.matches("[0-9]{4,15}")) throw new ApiError(ApiError.ARGS, "请输入有效的手机号");
        return area(r.str("areaCode")) + number;
    }

    private String codeTarget(Req r) {
        String email = r.str("email").trim().toLowerCase();
        if (!email.isEmpty()) {
            if (!email.matches("[^\\s@]+@[^\\s@]+\\.[^\\s@]+")) throw new ApiError(ApiError.ARGS, "请输入有效的邮箱");
            return email;
        }
        return phoneKey(r);
    }

    private User codeOwner(Req r) {
        String email = r.str("email").trim().toLowerCase();
        if (!email.isEmpty()) {
            for (User user : users.values()) if (user.email.equals(email)) return user;
            return null;
        }
        return byPhone(phoneKey(r));
    }

    // ---- devices ----

    private Object deviceList(Req r) {
        String user = r.user();
        Session mine = sessions.get(r.token());
        Map<String, Map<String, Object>> devices = new LinkedHashMap<>();
        for (Session s : sessions.values()) {
            if (!s.userID.equals(user)) continue;
            Map<String, Object> row = device(s);
            row.put("isCurrent", s == mine);
            devices.put(s.deviceID, row);
        }
        return Maps.of("devices", new ArrayList<>(devices.values()), "total", devices.size());
    }

    private Map<String, Object> device(Session s) {
        Map<String, Object> row = Maps.of("deviceID", s.deviceID, "platform", platformName(s.platform),
                "platformID", s.platform, "lastIP", s.ip, "lastLoginTime", s.loginAt, "online", true);
        Map<String, Object> info = deviceInfo.get(s.userID + "\n" + s.deviceID);
        if (info != null) row.putAll(info);
        return row;
    }

    private Object loginRecords(Req r) {
        String user = r.user();
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> record : loginRecords.getOrDefault(user, new ArrayList<>())) {
            Map<String, Object> row = new LinkedHashMap<>(record);
            Map<String, Object> info = deviceInfo.get(user + "\n" + record.get("deviceID"));
            if (info != null) for (Map.Entry<String, Object> e : info.entrySet()) row.putIfAbsent(e.getKey(), e.getValue());
            rows.add(row);
        }
        return Maps.page(r.body, rows, "records", 20);
    }

    /** Signs out one other device ({deviceID}) or every other device ({all: true}). */
    private Object kick(Req r) {
        String user = r.user();
        Session mine = sessions.get(r.token());
        int before = sessions.size();
        if (r.bool("all", false)) {
            endOtherSessions(user, mine.token, "kicked");
        } else {
            String device = r.need("deviceID");
            if (device.equals(mine.deviceID)) throw new ApiError(ApiError.ARGS, "不能下线当前设备，请直接退出登录");
            endSessions(user, device, "kicked");
        }
        int kicked = before - sessions.size();
        if (kicked == 0 && !r.bool("all", false)) throw new ApiError(ApiError.NOT_FOUND, "该设备已不在线");
        return Maps.of("kicked", kicked);
    }

    /** Stores what the current device says about itself (name, model, os …). */
    private Object metadata(Req r) {
        Session mine = sessions.get(r.token());
        Map<String, Object> info = deviceInfo.computeIfAbsent(mine.userID + "\n" + mine.deviceID,
                k -> new LinkedHashMap<>());
        for (Map.Entry<String, Object> e : r.body.entrySet()) {
            Object value = e.getValue();
            if (e.getKey().equals("deviceID") || e.getKey().equals("isCurrent") || e.getKey().equals("online")) continue;
            if (value instanceof String || value instanceof Number || value instanceof Boolean) info.put(e.getKey(), value);
        }
        Map<String, Object> row = device(mine);
        row.put("isCurrent", true);
        return row;
    }

    // ---- deactivation and session ends ----

    private Object deactivation(Req r, boolean start) {
        User user = require(r.user());
        long now = System.currentTimeMillis();
        if (start) {
            if (user.deactivateAt == 0) {
                user.deactivateRequestedAt = now;
                user.deactivateAt = now + DEACTIVATE_GRACE_MS;
            }
        } else {
            user.deactivateRequestedAt = 0;
            user.deactivateAt = 0;
        }
        return deactivationStatus(user);
    }

    /** status 0 none, 1 pending until expireAt, 2 done. */
    private Map<String, Object> deactivationStatus(User user) {
        long now = System.currentTimeMillis();
        int status = user.deactivateAt == 0 ? 0 : user.deactivated(now) ? 2 : 1;
        return Maps.of("status", status, "requestedAt", user.deactivateRequestedAt,
                "expireAt", user.deactivateAt,
                "remainingSeconds", status == 1 ? (user.deactivateAt - now) / 1000 : 0);
    }

    /** Why the session of the given (old) token ended; "" while it is still live. */
    private Object terminationReason(Req r) {
        String token = r.header("token");
        if (token != null && sessions.containsKey(token)) return Maps.of("active", true, "reason", "");
        Map<String, Object> end = token == null ? null : ended.get(token);
        if (end == null) throw new ApiError(ApiError.TOKEN_UNKNOWN, "未知的登录凭证");
        Map<String, Object> answer = new LinkedHashMap<>(end);
        answer.put("active", false);
        return answer;
    }

    /** Records that one account was replaced by another (and its conversation by a new one). */
    String retire(String retiredUserID, String replacementUserID, String oldConversationID,
                  String newConversationID) {
        if (retiredUserID.equals(replacementUserID) || oldConversationID.equals(newConversationID)) {
            throw new IllegalArgumentException("a retirement must change the user and the conversation");
        }
        String id = String.format("%012d", retirements.size() + 1) + Maps.hex(4);
        retirements.add(Maps.of("retirementID", id, "retiredUserID", retiredUserID,
                "replacementUserID", replacementUserID, "oldConversationID", oldConversationID,
                "newConversationID", newConversationID, "retiredAt", System.currentTimeMillis()));
        return id;
    }

    /** Retirements after {afterID}, at most {limit}. */
    private Object retirements(Req r) {
        r.user();
        String after = r.str("afterID");
        long limit = Math.max(1, Math.min(500, r.num("limit", 100)));
        List<Object> page = new ArrayList<>();
        boolean more = false;
        for (Map<String, Object> row : retirements) {
            if (!after.isEmpty() && Maps.str(row, "retirementID").compareTo(after) <= 0) continue;
            if (page.size() == limit) {
                more = true;
                break;
            }
            page.add(row);
        }
        String next = page.isEmpty() ? after : Maps.str(Maps.cast(page.get(page.size() - 1)), "retirementID");
        return Maps.of("retirements", page, "hasMore", more, "nextAfterID", next);
    }

    // ---- push (IM API paths) ----

    /** Stores the device push token; an empty token (or expireTime 1) removes it. */
    private Object fcmToken(Req r) {
        String user = userOfAnyToken(r.header("token"));
        String account = r.str("account");
        if (!account.isEmpty() && !account.equals(user)) throw new ApiError(ApiError.NO_PERMISSION, "不是当前账号");
        String token = r.str("fcmToken");
        long expire = r.num("expireTime", 0);
        if (token.isEmpty() || expire == 1) {
            pushTokens.remove(user);
        } else {
            pushTokens.put(user, Maps.of("platformID", r.num("platformID", 2), "fcmToken", token,
                    "expireAt", expire > 0 ? System.currentTimeMillis() + expire * 1000 : 0L));
        }
        return null;
    }

    private Object appBadge(Req r) {
        String user = userOfAnyToken(r.header("token"));
        String claimed = r.str("userID");
        if (!claimed.isEmpty() && !claimed.equals(user)) throw new ApiError(ApiError.NO_PERMISSION, "不是当前账号");
        long count = r.num("appUnreadCount", -1);
        if (count < 0) throw new ApiError(ApiError.ARGS, "缺少参数 appUnreadCount");
        badges.put(user, count);
        return null;
    }

    String pushToken(String userID) {
        Map<String, Object> entry = pushTokens.get(userID);
        if (entry == null) return null;
        long expireAt = Maps.num(entry, "expireAt", 0);
        return expireAt > 0 && expireAt < System.currentTimeMillis() ? null : Maps.str(entry, "fcmToken");
    }

    long badge(String userID) {
        return badges.getOrDefault(userID, -1L);
    }

    // ---- helpers ----

    static String md5(String text) {
        try {
            StringBuilder out = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                out.append(String.format("%02x", b & 0xff));
            }
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** "86", "+86" → "+86"; empty → "+86". */
    static String area(String areaCode) {
        String value = areaCode == null ? "" : areaCode.trim();
        if (value.isEmpty()) return "+86";
        return value.startsWith("+") ? value : "+" + value;
    }

    static String digits(String text) {
        return text == null ? "" : text.replaceAll("[^0-9]", "");
    }

    static String platformName(long platform) {
        switch ((int) platform) {
            case 1: return "iOS";
            case 2: return "Android";
            case 3: return "Windows";
            case 4: return "macOS";
            case 5: return "Web";
            case 7: return "Linux";
            case 8: return "Android Pad";
            case 9: return "iPad";
            default: return "Unknown";
        }
    }
}
