/*
 * Holds the inputs of one SMS login, how many sends it has made and its deadline, and decides
 * whether a failed send gets a retry and after what delay. Callers call beginSend before each
 * send. After a failure they ask retryDelaySeconds, which reads the count that beginSend raised.
 * Every decision first checks active, so cancel or the deadline stops all further sends. The send
 * count is guarded by the object lock, and cancelled is volatile so cancel needs no lock.
 */
package io.openim.android.demo.auth;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.TimeoutException;
import java.util.function.LongSupplier;

import javax.net.ssl.SSLException;

/**
 * One SMS login attempt: up to four sends, bounded retry delays, cancellation,
 * a random attempt id and a 110 s lifetime.
 */
public final class SmsLoginAttempt {
    public final String phone, area, code, device, id;
    private final LongSupplier clock;
    private final long expires;
    private int sends;
    private volatile boolean cancelled;

    public SmsLoginAttempt(String phone, String area, String code, String device) {
        // nanoTime divided by a million gives milliseconds from a monotonic clock, so changes to
        // the wall clock do not move the deadline.
        this(phone, area, code, device, () -> System.nanoTime() / 1_000_000L);
    }

    /**
     * Package-private so a test can supply its own millisecond clock.
     */
    SmsLoginAttempt(String phone, String area, String code, String device, LongSupplier clock) {
        this.phone = phone;
        this.area = area;
        this.code = code;
        this.device = device;
        this.clock = clock;
        // The deadline is fixed once, at construction; nothing extends it.
        this.expires = clock.getAsLong() + 110_000L;
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder value = new StringBuilder();
        // The mask keeps negative bytes as two hex digits, so the id is always 32 lowercase hex
        // characters.
        for (byte b : bytes) value.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        id = value.toString();
    }

    public boolean matches(String phone, String area, String code, String device) {
        return active() && this.phone.equals(phone) && this.area.equals(area)
                && this.code.equals(code) && this.device.equals(device);
    }

    public boolean active() { return !cancelled && clock.getAsLong() < expires; }
    public long remainingMillis() { return Math.max(0L, expires - clock.getAsLong()); }

    public synchronized boolean beginSend() {
        // The check and the increment happen under one lock, so two threads cannot both take the
        // last of the four sends.
        if (!active() || sends >= 4) return false;
        sends++;
        return true;
    }

    public synchronized int retryDelaySeconds(Throwable error) {
        // -1 means no retry. Under 1, nothing has been sent yet. At 4, beginSend would refuse the
        // next send anyway.
        if (!active() || sends < 1 || sends >= 4) return -1;
        boolean retryable = error instanceof Failure && ((Failure) error).retryable()
                || error instanceof IOException && !(error instanceof SSLException)
                || error instanceof TimeoutException;
        if (!retryable) return -1;
        // The delay depends on how many sends have been made: 2 s after the first, 5 s after the
        // second, 15 s after the third. For example, with sends at 2 the delay is 5, and it is
        // given only if more than 5000 ms remain.
        int delay = new int[]{2, 5, 15}[sends - 1];
        return remainingMillis() > delay * 1_000L ? delay : -1;
    }

    public void cancel() { cancelled = true; }

    public static final class Failure extends Exception {
        public final int status, businessCode;
        public final String requestID;
        public Failure(int status, int businessCode, String requestID, String message) {
            super(message);
            this.status = status;
            this.businessCode = businessCode;
            // Keeps the request id only when it is exactly 32 lowercase hex characters; any other
            // value is stored as null.
            this.requestID = requestID != null && requestID.matches("[a-f0-9]{32}") ? requestID : null;
        }
        /**
         * Business codes 20000 to 20999 are never retried. Any other code is retried on HTTP 409
         * or a status of 500 or more. For example, status 503 with code 10001 is retried, but with
         * code 20010 it is not.
         */
        boolean retryable() {
            return (businessCode < 20000 || businessCode > 20999)
                    && (status == 409 || status >= 500);
        }
    }
}
