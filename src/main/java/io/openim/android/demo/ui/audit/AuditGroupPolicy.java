package io.openim.android.demo.ui.audit;

/** Dependency-free audit group policy. */
final class AuditGroupPolicy {
    static final String ALL = "all";
    static final String MARKED = "marked";
    static final String MARKED_USERS = "marked_users";
    static final String OTHERS_MARKED = "others_marked";
    static final String OTHERS_MARKED_USERS = "others_marked_users";

    static boolean isOtherReviewerGroup(String groupId) {
        return OTHERS_MARKED.equals(groupId) || OTHERS_MARKED_USERS.equals(groupId);
    }

    static boolean isServerGroup(String groupId) {
        return ALL.equals(groupId) || MARKED.equals(groupId) || MARKED_USERS.equals(groupId)
            || isOtherReviewerGroup(groupId);
    }

    /** Group value sent as a server filter; empty for groups that are not sent. */
    static String serverGroup(String groupId) {
        // "marked" and "others_marked" give "" here and are sent through markScope instead. For
        // example, serverGroup("marked") is "" and markScope("marked") is "mine".
        return ALL.equals(groupId) || MARKED_USERS.equals(groupId)
            || OTHERS_MARKED_USERS.equals(groupId) ? groupId : "";
    }

    /** Returns the mark scope (`mine` or `others`) for the two mark-aware groups. */
    static String markScope(String groupId) {
        return MARKED.equals(groupId) ? "mine" : OTHERS_MARKED.equals(groupId) ? "others" : "";
    }

    /** Groups of other reviewers' marks require administrator rights. */
    static boolean canUse(String groupId, boolean groupAuditEnabled, boolean administrator) {
        // With group audit off, every group is refused. With it on, any id other than the two
        // other-reviewer groups is allowed, unknown ids included.
        return groupAuditEnabled && (!isOtherReviewerGroup(groupId) || administrator);
    }
}
