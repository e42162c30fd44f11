/*
 * Builds a snapshot of a shared live-location session from each participant's latest payload at
 * one fixed moment, `now`. The constructor sorts payloads into active and ended, picks the
 * initiator and the current user, and derives the session's ended and paused flags. The other
 * methods compute staleness, invitation state, start and end times and an elapsed-time label from
 * that snapshot. Timestamps may arrive in seconds or milliseconds, so every comparison goes
 * through `millis`.
 */
package io.openim.android.ouicore.entity;

import io.openim.android.ouicore.im.IMUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class LiveLocationPresentation {
    public final List<LiveLocationPayload> participants;
    public final List<LiveLocationPayload> active = new ArrayList<>();
    public final long now;
    public final LiveLocationPayload initiator;
    public final LiveLocationPayload self;
    public final boolean ended;
    public final boolean selfActive;
    public final boolean paused;

    /**
     * Null entries are skipped. When several payloads match the owner or carry the initiator flag,
     * the last one wins. Example: A is the flagged initiator and still live, and B expired before
     * `now`, so active is [A] and the session has not ended.
     */
    public LiveLocationPresentation(List<LiveLocationPayload> participants, String ownerId, long now) {
        this.participants = participants;
        this.now = now;
        LiveLocationPayload initiatorCandidate = null;
        LiveLocationPayload selfCandidate = null;
        boolean explicitEnd = false;
        for (LiveLocationPayload payload : participants) {
            if (payload == null) {
                continue;
            }
            if (ownerId != null && ownerId.equals(payload.ownerId)) {
                selfCandidate = payload;
            }
            if (Boolean.TRUE.equals(payload.initiator)) {
                initiatorCandidate = payload;
                explicitEnd |= participantEnded(payload);
            }
            if (!participantEnded(payload)) {
                active.add(payload);
            }
        }
        initiator = initiatorCandidate != null ? initiatorCandidate
                : participants.isEmpty() ? null : participants.get(0);
        self = selfCandidate;
        // The session ends when the initiator itself ended or nobody is left active. An empty list
        // never counts as ended.
        ended = !participants.isEmpty() && (explicitEnd || active.isEmpty());
        if (ended) {
            // Clearing here makes `selfActive`, `paused` and `invited()` all false once the
            // session is over.
            active.clear();
        }
        selfActive = active.contains(self);
        boolean activePaused = false;
        for (LiveLocationPayload payload : active) activePaused |= Boolean.TRUE.equals(payload.paused);
        paused = activePaused;
    }

    /**
     * A null payload counts as ended. An `expiresAt` of zero or null never expires.
     */
    public boolean participantEnded(LiveLocationPayload payload) {
        return payload == null
                || payload.customType != null && payload.customType == IMUtil.CUSTOM_LIVE_LOCATION_END
                || millis(payload.expiresAt) > 0 && millis(payload.expiresAt) <= now;
    }

    public boolean participantStale(LiveLocationPayload payload) {
        // Example: now is 100_000 ms and the timestamp is 50 (seconds, so 50_000 ms). The gap of
        // 50_000 exceeds 45 s, so the payload is stale. Ended payloads are never stale.
        return payload != null && !participantEnded(payload) && millis(payload.timestamp) > 0
                && now - millis(payload.timestamp) > 45_000;
    }

    public boolean invited() {
        // True when others are sharing but the current user is not among them.
        return !active.isEmpty() && !selfActive;
    }

    public long startedAt() {
        return initiator == null ? 0 : millis(initiator.startedAt);
    }

    public String endedActorId() {
        // Only an initiator that carries the flag and an explicit end type yields an actor. An
        // expiry-based end returns null.
        return ended && initiator != null && Boolean.TRUE.equals(initiator.initiator)
                && initiator.customType != null && initiator.customType == IMUtil.CUSTOM_LIVE_LOCATION_END ? initiator.ownerId : null;
    }

    public long endedAt() {
        long result = now;
        // An explicit end uses the initiator's timestamp. Otherwise the past `expiresAt` is used,
        // with the timestamp as fallback. A session still running measures up to `now`.
        if (ended && initiator != null && participantEnded(initiator)) {
            result = initiator.customType != null && initiator.customType == IMUtil.CUSTOM_LIVE_LOCATION_END
                    ? millis(initiator.timestamp)
                    : millis(millis(initiator.expiresAt) > 0 && millis(initiator.expiresAt) <= now
                    ? initiator.expiresAt : initiator.timestamp);
        }
        return result;
    }

    public String elapsed() {
        // Negative spans clamp to 0, and a missing start gives 0. Example: 3725 s gives
        // "01:02:05", and 125 s gives "02:05".
        long answer = startedAt() > 0 ? Math.max(0, (endedAt() - startedAt()) / 1000) : 0;
        return answer >= 3600
                ? String.format(Locale.US, "%02d:%02d:%02d", answer / 3600, (answer / 60) % 60, answer % 60)
                : String.format(Locale.US, "%02d:%02d", answer / 60, answer % 60);
    }

    // Positive values below 10^12 are taken as seconds and converted to milliseconds.
    public static long millis(Long value) {
        if (value == null) return 0;
        // Example: 5 becomes 5000, while 1_000_000_000_000 is left as is. Zero and negative values
        // pass through unchanged.
        return value > 0 && value < 1_000_000_000_000L ? value * 1000 : value;
    }

    public static boolean hasCoordinate(LiveLocationPayload payload) {
        // Rejects NaN, infinities, out-of-range degrees and the exact point (0, 0).
        return payload != null && payload.latitude != null && payload.longitude != null
                && Double.isFinite(payload.latitude) && Double.isFinite(payload.longitude)
                && Math.abs(payload.latitude) <= 90 && Math.abs(payload.longitude) <= 180
                && (payload.latitude != 0 || payload.longitude != 0);
    }
}
