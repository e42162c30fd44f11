/*
 * Holds one immutable retirement record, in which a retired user is replaced by another and an old
 * conversation ID maps to a new one at a non-negative time. The constructor and parse check every
 * field, so any instance that exists is valid. sameRecord lets merging code tell an identical
 * re-delivery of a record from a conflicting one.
 */
package io.openim.android.ouicore.identity;

import com.alibaba.fastjson2.JSONObject;

public final class IdentityRetirement {
    public final String retirementID;
    public final String retiredUserID;
    public final String replacementUserID;
    public final String oldConversationID;
    public final String newConversationID;
    public final long retiredAt;

    public IdentityRetirement(String retirementID, String retiredUserID, String replacementUserID,
        String oldConversationID, String newConversationID, long retiredAt) {
        // Each field goes through required first, so the equals calls below never see null or
        // empty values.
        this.retirementID = required(retirementID);
        this.retiredUserID = required(retiredUserID);
        this.replacementUserID = required(replacementUserID);
        this.oldConversationID = required(oldConversationID);
        this.newConversationID = required(newConversationID);
        // This rejects a user replaced by itself or a conversation mapped to itself, either of
        // which would make lookups point back to the same record.
        if (retiredUserID.equals(replacementUserID)
            || oldConversationID.equals(newConversationID) || retiredAt < 0) {
            throw new IllegalArgumentException("Invalid retirement");
        }
        this.retiredAt = retiredAt;
    }

    static IdentityRetirement parse(JSONObject value) {
        // The timestamp must be an actual JSON number, so an absent key or a quoted value such as
        // "5" is rejected rather than read as a long.
        if (value == null || !(value.get("retiredAt") instanceof Number)) {
            throw new IllegalArgumentException("Missing retirement timestamp");
        }
        return new IdentityRetirement(
            string(value, "retirementID"), string(value, "retiredUserID"),
            string(value, "replacementUserID"), string(value, "oldConversationID"),
            string(value, "newConversationID"), value.getLongValue("retiredAt"));
    }

    /**
     * This rejects absent or non-string values but accepts an empty string. The constructor's
     * required check catches that for record fields, while a page's nextAfterID may legitimately
     * be empty.
     */
    static String string(JSONObject value, String name) {
        Object raw = value.get(name);
        if (!(raw instanceof String)) {
            throw new IllegalArgumentException("Missing " + name);
        }
        return (String) raw;
    }

    private static String required(String value) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("Empty identity");
        }
        return value;
    }

    /**
     * Compares all six fields and assumes other is non-null.
     */
    boolean sameRecord(IdentityRetirement other) {
        return retirementID.equals(other.retirementID)
            && retiredUserID.equals(other.retiredUserID)
            && replacementUserID.equals(other.replacementUserID)
            && oldConversationID.equals(other.oldConversationID)
            && newConversationID.equals(other.newConversationID)
            && retiredAt == other.retiredAt;
    }
}
