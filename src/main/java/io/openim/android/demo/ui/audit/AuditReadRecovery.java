package io.openim.android.demo.ui.audit;

/**
 * Cooldown after a retryable read failure. Each failure in a row doubles the wait, from 2s up to
 * 30s; a success (reset) clears it.
 */
final class AuditReadRecovery {
    private static final long BASE_DELAY_MS = 2000L;
    private static final long MAX_DELAY_MS = 30000L;

    private int failures;
    private long retryAt;

    /** Network failures (-1), timeouts, rate limiting and server errors may be retried. */
    static boolean retryable(int code) {
        return code == -1 || code == 0 || code == 408 || code == 429 || code >= 500 && code < 600;
    }

    void failed(long now) {
        failures = Math.min(failures + 1, 16);
        long delay = Math.min(MAX_DELAY_MS, BASE_DELAY_MS << Math.min(failures - 1, 4));
        retryAt = now + delay;
    }

    /** Milliseconds left in the cooldown; 0 when a read may run now. */
    long remaining(long now) {
        return failures == 0 ? 0L : Math.max(0L, retryAt - now);
    }

    boolean recovering() {
        return failures > 0;
    }

    void reset() {
        failures = 0;
        retryAt = 0L;
    }
}
