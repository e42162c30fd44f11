/*
 * Holds the transport facts of one RTC token request (host, request ID and a metrics map) behind
 * synchronized accessors, and classifies failures into short reason tokens. Failure carries a
 * category and the evidence through an exception chain, and failure and exceptionClass find it
 * again by walking at most eight causes.
 */
package io.openim.android.ouicore.diagnostics;

import io.openim.android.ouicore.net.ObsoleteAccountRequest;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;

/** A transport-only RTC credential request capture. */
public final class RtcRequestEvidence {
    private static final Set<String> PATHS = new HashSet<>(Arrays.asList(
            "/chat/user/rtc/get_token", "/user/rtc/get_token",
            "/rtc/token", "/chat/rtc/token"
    ));
    private final Map<String, Object> metrics = new HashMap<>();
    private String host;
    private String requestID;

    public synchronized void observe(String host, String requestID, Map<String, Object> metrics) {
        this.host = host;
        this.requestID = requestID;
        // Metrics are merged rather than replaced, so keys from an earlier observe survive unless
        // overwritten.
        this.metrics.putAll(metrics);
    }

    public synchronized void route(String host) {
        this.host = host;
    }

    public synchronized String host() {
        return host;
    }

    public synchronized String requestID() {
        return requestID;
    }

    public synchronized Map<String, Object> snapshot() {
        // Returns a shallow copy so callers can iterate it without holding the lock.
        return new HashMap<>(metrics);
    }

    public static String reason(Throwable error) {
        // Checks each cause up to eight deep, and the first match wins. ConnectException is tested
        // before its superclass SocketException, so a refused connection wrapped in a
        // RuntimeException yields tcp_refused rather than connection_reset.
        for (int index = 0; error != null && index < 8; index++, error = error.getCause()) {
            if (error instanceof ObsoleteAccountRequest) return "cancelled";
            if (error instanceof UnknownHostException) return "dns_no_address";
            if (error instanceof SSLException) return "tls_failed";
            if (error instanceof ConnectException) return "tcp_refused";
            if (error instanceof SocketTimeoutException || error instanceof TimeoutException) return "deadline";
            if (error instanceof SocketException) return "connection_reset";
            if (error instanceof CancellationException) return "cancelled";
        }
        return "unknown";
    }

    public static final class Failure extends RuntimeException {
        public final String category;
        public final RtcRequestEvidence evidence;

        public Failure(String category, Throwable cause, RtcRequestEvidence evidence) {
            super("RTC credential request failed", cause);
            this.category = category;
            this.evidence = evidence;
        }
    }

    public static Failure failure(Throwable error) {
        for (int index = 0; error != null && index < 8; index++, error = error.getCause()) {
            if (error instanceof Failure) return (Failure) error;
        }
        return null;
    }

    public static String exceptionClass(Throwable error) {
        Failure failure = failure(error);
        // A RequestFailed failure with a cause reports the cause's class name, and any other
        // category c reports RtcToken.c. An error with no Failure in its chain reports its own
        // class, and null gives null.
        if (failure != null) return "RequestFailed".equals(failure.category) && failure.getCause() != null
                ? failure.getCause().getClass().getName() : "RtcToken." + failure.category;
        return error == null ? null : error.getClass().getName();
    }

    public static boolean tokenPath(String path) {
        // Only an exact match counts, so a query string or a trailing slash makes the path fail to
        // match.
        return PATHS.contains(path);
    }
}
