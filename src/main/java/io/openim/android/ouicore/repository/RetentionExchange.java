package io.openim.android.ouicore.repository;

/**
 * The pair a retention policy is exchanged for: the account (actor) and one peer share exactly one
 * single-chat conversation, and a policy is accepted only for that conversation.
 */
public final class RetentionExchange {
    private RetentionExchange() {
    }

    /**
     * The single-chat conversation ID of two users, "si_" and both IDs in sorted order, the same
     * for either side. For example ("b", "a") gives "si_a_b".
     */
    public static String conversationID(String userID, String peerUserID) {
        if (userID == null || peerUserID == null || userID.isEmpty() || peerUserID.isEmpty()) {
            throw new IllegalArgumentException("Missing user");
        }
        return userID.compareTo(peerUserID) <= 0
                ? "si_" + userID + "_" + peerUserID
                : "si_" + peerUserID + "_" + userID;
    }

    /**
     * Throws IllegalArgumentException unless the policy names this peer, the peer is another user
     * than the actor, and the policy's conversation is the one of the actor and the peer.
     */
    public static void validateScope(RetentionPolicy policy, String actor, String peerUserID) {
        if (policy == null || actor == null || actor.isEmpty() || peerUserID == null
                || peerUserID.isEmpty() || actor.equals(peerUserID)
                || !peerUserID.equals(policy.peerUserID)
                || !conversationID(actor, peerUserID).equals(policy.conversationID)) {
            throw new IllegalArgumentException("Policy outside its conversation");
        }
    }
}
