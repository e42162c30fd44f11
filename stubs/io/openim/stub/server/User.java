// Part of the stand-in for the app's business HTTP server (not available here): one account.
package io.openim.stub.server;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class User {
    /** An account ban set by a reviewer; login is refused while it stands. */
    public static final class Ban {
        public final String banID, reason, operatorUserID;
        public final long blockedAt;

        Ban(String banID, String reason, String operatorUserID, long blockedAt) {
            this.banID = banID;
            this.reason = reason;
            this.operatorUserID = operatorUserID;
            this.blockedAt = blockedAt;
        }
    }

    public final String userID;
    public final long createTime = System.currentTimeMillis();
    public String account = "";
    public String areaCode = "", phoneNumber = "", email = "";
    /** Lower-case hex MD5 of the password, as the app sends it; null when none was ever set. */
    public String passwordMd5;
    public String nickname = "", faceURL = "", ex = "";
    public int gender;
    public long birth;
    /** The profile still needs completing (accounts created by SMS sign-in). */
    public boolean needProfile;
    public Ban ban;
    /** When deactivation was asked for and when it takes effect; 0 when not asked for. */
    public long deactivateRequestedAt, deactivateAt;
    public final Set<String> scopes = new TreeSet<>();
    public long scopeVersion;
    public boolean allowQRCode = true, allowIDSearch = true, allowPhoneSearch = true;
    /** Reviewer-set contact policy: strangers may not start chats with this user. */
    public boolean blockStrangers;
    public long contactRevision;

    User(String userID) {
        this.userID = userID;
    }

    /** "+86" + "13912345678", or "" without a phone. */
    public String phoneKey() {
        return phoneNumber.isEmpty() ? "" : areaCode + phoneNumber;
    }

    public boolean deactivated(long now) {
        return deactivateAt > 0 && now >= deactivateAt;
    }

    /** What anyone may see. */
    public Map<String, Object> publicInfo() {
        return Maps.of("userID", userID, "nickname", nickname, "faceURL", faceURL,
                "ex", ex, "createTime", createTime);
    }

    /** The full profile (the user's own, or for reviewers and friends). */
    public Map<String, Object> fullInfo() {
        Map<String, Object> info = publicInfo();
        info.put("account", account);
        info.put("gender", gender);
        info.put("birth", birth);
        info.put("areaCode", areaCode);
        info.put("phoneNumber", phoneNumber);
        info.put("email", email);
        return info;
    }
}
