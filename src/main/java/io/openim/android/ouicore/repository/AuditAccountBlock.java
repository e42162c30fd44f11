/*
 * Turns an account-block record for one target user into an immutable value, and turns it back
 * into JSON. parse checks the record and throws on anything incomplete. snapshot puts a card
 * through the same checks with metadata required, but returns null instead of throwing. asJson
 * writes the five fields back under the keys parse reads.
 */
package io.openim.android.ouicore.repository;

import com.alibaba.fastjson2.JSONObject;

public final class AuditAccountBlock {
    public final String targetUserID;
    public final boolean blocked;
    public final String reason, operatorUserID;
    public final long blockedAt;

    private AuditAccountBlock(String targetUserID, boolean blocked, String reason, String operatorUserID,
                              long blockedAt) {
        this.targetUserID = targetUserID;
        this.blocked = blocked;
        this.reason = reason;
        this.operatorUserID = operatorUserID;
        this.blockedAt = blockedAt;
    }

    /**
     * The record must name the same target and hold a real Boolean for blocked. With
     * includeMetadata false, the metadata fields are never read: reason and operator become empty
     * strings and blockedAt becomes 0.
     */
    public static AuditAccountBlock parse(JSONObject raw, String target, boolean includeMetadata) {
        if (raw == null || target == null || target.isEmpty() || !target.equals(raw.get("targetUserID"))
                || !(raw.get("blocked") instanceof Boolean)) {
            throw new IllegalArgumentException("封禁状态返回不完整，请重新查询");
        }
        // blockedAt must be stored as an Integer or Long and must not be negative, so a numeric
        // string or a decimal value is rejected.
        if (includeMetadata && (!(raw.get("reason") instanceof String)
                || !(raw.get("operatorUserID") instanceof String)
                || (!(raw.get("blockedAt") instanceof Long) && !(raw.get("blockedAt") instanceof Integer))
                || raw.getLongValue("blockedAt") < 0L)) {
            throw new IllegalArgumentException("封禁状态返回不完整，请重新查询");
        }
        return new AuditAccountBlock(target, (Boolean) raw.get("blocked"),
                includeMetadata ? raw.getString("reason") : "",
                includeMetadata ? raw.getString("operatorUserID") : "",
                includeMetadata ? raw.getLongValue("blockedAt") : 0L);
    }

    public static AuditAccountBlock snapshot(JSONObject card, String target) {
        if (card == null) return null;
        // Any parse failure becomes null, including a null or empty target.
        try {
            JSONObject copy = new JSONObject(card);
            // The target is put into a new JSONObject built from the card, so the target-match
            // check passes and the card passed in is not changed.
            copy.put("targetUserID", target);
            return parse(copy, target, true);
        } catch (RuntimeException ignored) { return null; }
    }

    public JSONObject asJson() {
        JSONObject raw = new JSONObject();
        raw.put("targetUserID", targetUserID);
        raw.put("blocked", blocked);
        raw.put("reason", reason);
        raw.put("operatorUserID", operatorUserID);
        raw.put("blockedAt", blockedAt);
        return raw;
    }
}
