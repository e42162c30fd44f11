/*
 * Immutable snapshot of an account's deactivation state, built from a decoded map that may use
 * camelCase or snake_case keys. Missing fields default to 0, and expireAt is normalized to
 * milliseconds.
 */
package io.openim.android.demo.model;

import java.util.Map;

public class DeactivateStatus {
    private final int status;
    private final long expireAt;
    private final int remainingSeconds;

    public DeactivateStatus(int status, long expireAt, int remainingSeconds) {
        this.status = status;
        this.expireAt = expireAt;
        this.remainingSeconds = remainingSeconds;
    }

    public static DeactivateStatus fromObject(Object raw) {
        Map<String, Object> map = BusinessParsers.asMap(raw);
        int status = BusinessParsers.readInt(map, "status");
        long expireAt = BusinessParsers.readLongMillis(map, "expireAt", "expire_at");
        int remainingSeconds = BusinessParsers.readInt(map, "remainingSeconds", "remaining_seconds");
        return new DeactivateStatus(status, expireAt, remainingSeconds);
    }

    /**
     * Only status 1 counts as deactivating, so the 0 from a missing field reads as not
     * deactivating.
     */
    public boolean isDeactivating() {
        return status == 1;
    }

    public int getStatus() {
        return status;
    }

    public long getExpireAt() {
        return expireAt;
    }

    public int getRemainingSeconds() {
        return remainingSeconds;
    }
}
