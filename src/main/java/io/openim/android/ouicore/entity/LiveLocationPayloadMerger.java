/*
 * Combines two receipts of one live-location session into a new payload without changing either
 * input. It picks the later receipt as primary, may override that for ended receipts, then copies
 * each field from the primary and falls back to the other receipt where the primary's field is
 * null. Title, address and static map fall back only when the coordinates agree.
 */
package io.openim.android.ouicore.entity;

import io.openim.android.ouicore.im.IMUtil;

import java.util.Objects;

/**
 * Merges two receipts only when they belong to the same live session and owner.
 */
public final class LiveLocationPayloadMerger {
    private LiveLocationPayloadMerger() {
    }

    public static LiveLocationPayload merge(LiveLocationPayload first, LiveLocationPayload second) {
        if (first == null) return second;
        if (second == null) return first;
        if (!Objects.equals(first.sessionId, second.sessionId)
                || !Objects.equals(first.ownerId, second.ownerId)) {
            // With a different session or owner nothing is merged: second replaces first, so
            // argument order matters.
            return second;
        }
        // On equal times second is chosen here, before the end rules below.
        LiveLocationPayload primary = time(second) >= time(first) ? second : first;
        LiveLocationPayload secondary = primary == second ? first : second;
        // A newer non-initiator receipt that is a start (930) or started after the
        // older one keeps precedence even over an ended receipt.
        boolean anchoredControl = !Boolean.TRUE.equals(first.initiator)
                && !Boolean.TRUE.equals(second.initiator)
                && time(primary) > time(secondary)
                && (Integer.valueOf(IMUtil.CUSTOM_LIVE_LOCATION_START).equals(primary.customType)
                || LiveLocationPresentation.millis(primary.startedAt) > time(secondary));
        // Otherwise an explicit end takes precedence over a still-active receipt.
        if (ended(secondary) && !ended(primary) && !anchoredControl) {
            // Example: first ends at 100, and a later non-initiator update at 200 has startedAt 50
            // and is not a start, so anchoredControl is false and the end becomes primary. With
            // startedAt 150, the update stays primary.
            LiveLocationPayload swap = primary;
            primary = secondary;
            secondary = swap;
        }
        // On equal timestamps an explicit end always wins.
        if (time(first) == time(second) && (ended(first) || ended(second))) {
            // When both receipts are ends with the same time, first is chosen.
            primary = ended(first) ? first : second;
            secondary = primary == first ? second : first;
        }
        LiveLocationPayload result = new LiveLocationPayload();
        result.customType = primary.customType;
        result.sessionId = primary.sessionId;
        result.ownerId = primary.ownerId;
        // Each coordinate falls back separately, so a primary missing only longitude borrows the
        // secondary's longitude.
        result.latitude = primary.latitude != null ? primary.latitude : secondary.latitude;
        result.longitude = primary.longitude != null ? primary.longitude : secondary.longitude;
        // A null primary coordinate counts as matching. For example, primary latitude 1.0 against
        // secondary 2.0 blocks borrowing the place texts.
        boolean sameFix = (primary.latitude == null || Objects.equals(primary.latitude, secondary.latitude))
                && (primary.longitude == null
                || Objects.equals(primary.longitude, secondary.longitude));
        result.title = primary.title != null ? primary.title : sameFix ? secondary.title : null;
        result.address = primary.address != null ? primary.address : sameFix ? secondary.address : null;
        result.staticMap = primary.staticMap != null ? primary.staticMap
                : sameFix ? secondary.staticMap : null;
        result.ownerName = primary.ownerName != null ? primary.ownerName : secondary.ownerName;
        result.ownerFaceUrl = primary.ownerFaceUrl != null
                ? primary.ownerFaceUrl : secondary.ownerFaceUrl;
        result.initiator = primary.initiator != null ? primary.initiator : secondary.initiator;
        result.fixedPoint = primary.fixedPoint != null ? primary.fixedPoint : secondary.fixedPoint;
        result.approximateMeters = primary.approximateMeters != null ? primary.approximateMeters
                : secondary.approximateMeters;
        result.paused = primary.paused != null ? primary.paused : secondary.paused;
        result.startedAt = primary.startedAt != null ? primary.startedAt : secondary.startedAt;
        result.expiresAt = primary.expiresAt != null ? primary.expiresAt : secondary.expiresAt;
        // The timestamp always comes from the primary, even when it is null.
        result.timestamp = primary.timestamp;
        return result;
    }

    private static long time(LiveLocationPayload payload) {
        return LiveLocationPresentation.millis(payload.timestamp);
    }

    private static boolean ended(LiveLocationPayload payload) {
        return Integer.valueOf(IMUtil.CUSTOM_LIVE_LOCATION_END).equals(payload.customType);
    }
}
