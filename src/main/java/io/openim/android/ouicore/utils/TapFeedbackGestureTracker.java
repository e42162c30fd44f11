/*
 * Decides whether a touch gesture earns single-tap feedback. begin records the down point and
 * time, and move flags the gesture once it strays past the slop distance. finish returns true only
 * for an active, unmoved gesture that is shorter than the max duration and ends at least 80 ms
 * after the last feedback. Both cancel and finish clear the gesture state.
 */
package io.openim.android.ouicore.utils;

/**
 * Keeps single-tap feedback tied to a deliberate, stationary gesture.
 */
final class TapFeedbackGestureTracker {
    private static final long MIN_FEEDBACK_INTERVAL_MS = 80L;

    private final float movementSlopSquared;
    private final long maxTapDurationMs;

    private boolean active;
    private boolean moved;
    private float downX;
    private float downY;
    private long downTimeMs;
    /**
     * A value of -1 marks that no feedback has played yet, which skips the cooldown check.
     */
    private long lastFeedbackTimeMs = -1L;

    TapFeedbackGestureTracker(float movementSlop, long maxTapDurationMs) {
        this.movementSlopSquared = movementSlop * movementSlop;
        this.maxTapDurationMs = maxTapDurationMs;
    }

    void begin(float x, float y, long eventTimeMs, boolean activeCandidate) {
        active = activeCandidate;
        moved = false;
        downX = x;
        downY = y;
        downTimeMs = eventTimeMs;
    }

    void move(float x, float y) {
        if (!active || moved) {
            return;
        }
        float deltaX = x - downX;
        float deltaY = y - downY;
        // Compares squared distances, so no square root is needed. Once true, moved stays true
        // until the next begin or cancel.
        moved = deltaX * deltaX + deltaY * deltaY > movementSlopSquared;
    }

    void cancel() {
        active = false;
        moved = false;
    }

    boolean finish(long eventTimeMs) {
        boolean quickEnough = eventTimeMs >= downTimeMs
            && eventTimeMs - downTimeMs < maxTapDurationMs;
        // Example: after feedback at 1000 ms, a tap ending at 1070 is suppressed because 70 < 80,
        // while one ending at 1080 plays.
        boolean outsideCooldown = lastFeedbackTimeMs < 0
            || eventTimeMs - lastFeedbackTimeMs >= MIN_FEEDBACK_INTERVAL_MS;
        boolean playFeedback = active && !moved && quickEnough && outsideCooldown;
        active = false;
        moved = false;
        if (playFeedback) {
            lastFeedbackTimeMs = eventTimeMs;
        }
        return playFeedback;
    }
}
