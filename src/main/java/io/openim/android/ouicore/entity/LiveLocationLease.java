package io.openim.android.ouicore.entity;

import io.openim.android.ouicore.im.IMUtil;

import java.util.Objects;

/** One user's current live-location session. Generation invalidates opens that started earlier. */
public final class LiveLocationLease {
    /**
     * Only grows. Every begin and revoke makes earlier tokens stale.
     */
    private long generation;
    private String sessionId;
    private String ownerId;
    private String conversationId;
    private long expiresAt;

    /** Starts a new opening attempt and invalidates any older in-flight request. */
    public long begin(String userId, String targetConversationId) {
        // Revoking happens before validation, so even a rejected begin invalidates older in-flight
        // attempts.
        revoke();
        // With an empty user or conversation, the owner stays null, so the returned token never
        // passes current, activate or allows.
        if (userId != null && !userId.isEmpty()
                && targetConversationId != null && !targetConversationId.isEmpty()) {
            ownerId = userId;
            conversationId = targetConversationId;
        }
        return generation;
    }

    public boolean current(long candidate, String userId, String targetConversationId) {
        return candidate == generation && ownerId != null && ownerId.equals(userId)
                && Objects.equals(conversationId, targetConversationId);
    }

    /** Activates a still-current attempt. A null/empty session leaves it pending. */
    public void activate(long candidate, String candidateSessionId, long candidateExpiresAt) {
        // Activation checks only the token and that an owner exists. The conversation is not
        // compared here.
        if (candidate == generation && ownerId != null
                && candidateSessionId != null && !candidateSessionId.isEmpty()) {
            sessionId = candidateSessionId;
            expiresAt = candidateExpiresAt;
        }
    }

    /** True only for an active, unexpired lease of the same owner and conversation. */
    public boolean allows(long candidate, String userId, String targetConversationId, long nowMs) {
        // expiresAt is exclusive: with expiresAt 5000, now 4999 is allowed and 5000 is not.
        return current(candidate, userId, targetConversationId)
                && sessionId != null && nowMs < expiresAt;
    }

    /** Returns the authenticated uid only when every visible sender identifier matches it. */
    public static String authenticatedOwner(String accountId, Object senderId,
                                            Object embeddedOwnerId) {
        if (accountId == null || accountId.isEmpty()) return null;
        for (Object value : new Object[]{senderId, embeddedOwnerId}) {
            // Null or empty identifiers count as absent. Values are compared by their text, so
            // numeric ids must match accountId as strings.
            if (value != null && !value.toString().isEmpty()
                    && !accountId.equals(value.toString())) {
                return null;
            }
        }
        return accountId;
    }

    /** Permits retrying the end only for customType 932 in message status 3, for the same session within a day of its start. */
    public static boolean canRetryEnd(Integer customType, int messageStatus, String expectedSessionId,
                                      String expectedConversationId, String endedSessionId,
                                      String endedConversationId, long sessionStartedAt, long nowMs) {
        // The window includes its end: exactly 86,400,000 ms after the start still permits a
        // retry.
        return Integer.valueOf(IMUtil.CUSTOM_LIVE_LOCATION_END).equals(customType) && messageStatus == 3
                && endedSessionId != null && !endedSessionId.isEmpty()
                && endedConversationId != null && !endedConversationId.isEmpty()
                && endedSessionId.equals(expectedSessionId)
                && endedConversationId.equals(expectedConversationId)
                && sessionStartedAt > 0 && nowMs >= sessionStartedAt
                && nowMs - sessionStartedAt <= 24L * 60 * 60 * 1000;
    }

    public void shortenDeadline(long candidateExpiresAt) {
        // The deadline can only move earlier. With no lease, expiresAt is 0, so any positive
        // candidate is ignored.
        if (candidateExpiresAt < expiresAt) expiresAt = candidateExpiresAt;
    }

    public long expiresAt() {
        return expiresAt;
    }

    public long generation() {
        return generation;
    }

    public String ownerId() {
        return ownerId;
    }

    public void revoke() {
        generation++;
        sessionId = null;
        conversationId = null;
        ownerId = null;
        expiresAt = 0;
    }
}
