/*
 * Decides whether a one-to-one message to oneself is refused.
 */
package io.openim.android.ouicore.entity;

public final class SelfChatPolicy {
    private SelfChatPolicy() {
    }

    /**
     * Blocks only when a non-empty sender equals the user recipient with no group. Content types
     * 111 and 113 and the range 1000–5000 are let through.
     */
    public static boolean blocks(String userId, String recipientUserId, String recipientGroupId, int contentType) {
        return userId != null && !userId.isEmpty()
                && userId.equals(recipientUserId)
                && (recipientGroupId == null || recipientGroupId.isEmpty())
                && contentType != 111
                && contentType != 113
                && (contentType < 1000 || contentType > 5000);
    }
}
