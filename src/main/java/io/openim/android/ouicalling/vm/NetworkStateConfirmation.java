/*
 * Turns raw network readings into a visible level by timing each change. accept records a reading
 * and then calls advance. advance promotes or demotes the visible level once its hold has run out.
 * nextDelay tells the caller how long to wait before calling advance again, or -1 when nothing is
 * pending. All methods share the four state fields, and reset returns them to the constructor's
 * state.
 */
package io.openim.android.ouicalling.vm;

/**
 * Debounces the raw network state (0 = normal, 1 and 2 = degraded levels) into the state
 * shown to the user: abnormal states only show after {@code warningMs}, and a return to a
 * better state only shows once it has held for {@code recoveryMs}.
 */
final class NetworkStateConfirmation {
    private final long warningMs;
    private final long recoveryMs;

    private int visible;
    private int raw;
    private long stateSince;
    /**
     * Time raw last left 0. It is kept across switches between 1 and 2, so the warning hold counts
     * from the first abnormal reading; it is -1 while normal.
     */
    private long abnormalSince = -1;

    NetworkStateConfirmation(long warningMs, long recoveryMs) {
        this.warningMs = warningMs;
        this.recoveryMs = recoveryMs;
    }

    void accept(int rawState, long now) {
        if (raw != rawState) {
            stateSince = now;
            if (rawState == 0) {
                abnormalSince = -1;
            } else if (raw == 0) {
                abnormalSince = now;
            }
            raw = rawState;
        }
        advance(now);
    }

    long nextDelay(long now) {
        long base;
        long hold;
        if (raw == 0 && !isStableNormal(now)) {
            base = stateSince;
            hold = recoveryMs;
        } else if (raw != 0 && visible == 0) {
            base = abnormalSince;
            hold = warningMs;
        } else if (raw == 2 && visible != raw) {
            base = stateSince;
            hold = warningMs;
        } else if (raw == 1 && visible == 2) {
            base = stateSince;
            hold = recoveryMs;
        } else {
            return -1;
        }
        // Overdue holds give 0: base 1000, hold 3000 and now 4500 yield 0.
        return Math.max(0, base + hold - now);
    }

    int advance(long now) {
        if (raw == 0) {
            if (now - stateSince >= recoveryMs) {
                visible = 0;
            }
            return visible;
        }

        if (raw == 1 && visible == 2 && now - stateSince >= recoveryMs) {
            visible = 1;
            return visible;
        }
        // With warningMs 3000, raw going from 0 to 1 at time 1000 keeps the old visible level
        // until 4000, and then the last branch shows 1.
        if (now - abnormalSince < warningMs) {
            return visible;
        }
        if (raw == 2 && now - stateSince >= warningMs) {
            visible = 2;
        } else if (visible != 2 || raw == 1 && now - stateSince >= recoveryMs) {
            visible = 1;
        }
        return visible;
    }

    boolean isStableNormal(long now) {
        return raw == 0 && now - stateSince >= recoveryMs;
    }

    void reset() {
        visible = 0;
        raw = 0;
        abnormalSince = -1;
        stateSince = 0;
    }
}
