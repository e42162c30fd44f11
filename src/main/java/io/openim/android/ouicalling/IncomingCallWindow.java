package io.openim.android.ouicalling;

/**
 * Time left to answer an incoming invitation. The initiate time may arrive in seconds or in
 * milliseconds; values below 1e12 are taken as seconds.
 */
final class IncomingCallWindow {
    /** Window used when the invitation carries no timeout. */
    static final long DEFAULT_TIMEOUT_SECONDS = 90L;

    private IncomingCallWindow() {
    }

    /**
     * Example: initiated at 1,700,000,000 s with a 60 s timeout, asked 20 s later, gives 40,000.
     * An unknown initiate time (0 or less) gives the whole window. The result is never negative.
     */
    static long remainingMillis(long initiateTime, long timeoutSeconds, long nowMillis) {
        long windowMillis = (timeoutSeconds > 0 ? timeoutSeconds : DEFAULT_TIMEOUT_SECONDS) * 1000L;
        if (initiateTime <= 0) return windowMillis;
        long initiatedAtMillis = initiateTime < 1_000_000_000_000L
                ? initiateTime * 1000L : initiateTime;
        return Math.max(0L, initiatedAtMillis + windowMillis - nowMillis);
    }
}
