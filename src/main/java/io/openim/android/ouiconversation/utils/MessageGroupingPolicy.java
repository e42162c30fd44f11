/*
 * Decides whether a message joins the visual group of the one before it. This needs the same
 * non-blank sender, both content types in the groupable set, no forced time break, and at most
 * five minutes between the two messages.
 */
package io.openim.android.ouiconversation.utils;

public final class MessageGroupingPolicy {
    private static final long MAX_GROUP_GAP_MS = 5L * 60L * 1000L;

    private MessageGroupingPolicy() {
    }

    public static boolean canJoin(String previousSenderId, int previousType, long previousTime,
                                  String nextSenderId, int nextType, long nextTime,
                                  boolean timeBreakSatisfied) {
        if (timeBreakSatisfied || isBlank(previousSenderId) || isBlank(nextSenderId)
            || !previousSenderId.equals(nextSenderId)
            || !isGroupableType(previousType) || !isGroupableType(nextType)) {
            return false;
        }
        // A missing timestamp (0 or less) does not block grouping.
        if (previousTime <= 0 || nextTime <= 0) {
            return true;
        }
        long gap = nextTime - previousTime;
        // A negative gap, from messages out of order, prevents joining. The five-minute limit is
        // inclusive.
        return gap >= 0 && gap <= MAX_GROUP_GAP_MS;
    }

    /**
     * Only the six content type codes listed below can be grouped.
     */
    public static boolean isGroupableType(int contentType) {
        switch (contentType) {
            case 101:
            case 102:
            case 103:
            case 104:
            case 106:
            case 114:
                return true;
            default:
                return false;
        }
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
