/*
 * Times one read operation from scheduling through network, decode, UI queueing and callback, and
 * builds a single JSON row for it. As an OkHttp EventListener it records DNS, connect, TLS and
 * response-wait spans. bodyReady, ready and dispatch are called by app code as the result moves
 * on. failure classifies an error into a reason from the current phase, and finish snapshots
 * everything once and hands the row to AuditReadTraceStore. All state is guarded by the instance
 * monitor, because network callbacks and app calls can arrive on different threads.
 */
package io.openim.android.ouicore.diagnostics;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.UnknownHostException;
import java.util.List;
import java.util.UUID;
import java.util.function.LongSupplier;

import javax.net.ssl.SSLException;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Protocol;
import okhttp3.Response;

/** Shares one non-content operation ID across network, decode, UI, and callback metrics. */
public final class AuditReadTrace extends EventListener {
    /**
     * Each operation carries a tag that requestTag exposes. The row records the enum name, not the
     * tag.
     */
    public enum Operation {
        ONGOING_CALLS("AuditOngoingCalls"),
        CONVERSATIONS("AuditConversations"),
        PERSONAL_CONVERSATIONS("AuditPersonalConversations"),
        SEARCH("AuditConversationSearch"),
        MESSAGES("AuditMessages"),
        MARKS("AuditMarks");

        final String tag;

        Operation(String tag) {
            this.tag = tag;
        }
    }

    /**
     * This random ID is generated per trace and is what operationID returns, so events from
     * different layers can be joined on it.
     */
    private final String id = UUID.randomUUID().toString();
    private final Operation operation;
    /**
     * The clock returns milliseconds. All timestamps below come from it, except the wall-clock
     * "at" field.
     */
    private final LongSupplier clock;
    private final long started;
    /**
     * phase holds the last stage entered. It is written to the row, and failure reads it to pick
     * "decode".
     */
    private String phase = "scheduled";
    private String reason = "none";
    /**
     * A value of -1 marks a point not yet reached. Snapshot fields derived from such points become
     * -1, or 0 for durations.
     */
    private long networkStarted = -1, networkEnded = -1;
    /**
     * The dnsMs, connectMs and tlsMs totals accumulate across repeated starts. The matching
     * *Started field is reset to -1 when each span closes.
     */
    private long dnsMs, dnsStarted = -1;
    private long connectMs, connectStarted = -1;
    private long tlsMs, tlsStarted = -1;
    private long sentAt = -1, bodyReady = -1, ready = -1, dispatched = -1;
    private long responseWaitMs = -1;
    private int httpStatus;
    private boolean finished;

    public AuditReadTrace(Operation operation) {
        // nanoTime divided by 1,000,000 gives monotonic milliseconds, so wall-clock changes cannot
        // skew durations.
        this(operation, () -> System.nanoTime() / 1_000_000L);
    }

    /**
     * This package-visible constructor accepts any clock. started is taken from it immediately, so
     * totalMs counts from construction.
     */
    AuditReadTrace(Operation operation, LongSupplier clock) {
        this.operation = operation;
        this.clock = clock;
        started = clock.getAsLong();
    }

    public String requestTag() { return operation.tag; }
    @Override public synchronized void callStart(Call c) { networkStarted = now(); phase = "dispatch"; }
    @Override public synchronized void dnsStart(Call c, String d) { dnsStarted = now(); phase = "dns"; }
    @Override public synchronized void dnsEnd(Call c, String d, List<InetAddress> r) { dnsMs += duration(dnsStarted); dnsStarted = -1; }
    @Override public synchronized void connectStart(Call c, InetSocketAddress a, Proxy p) { connectStarted = now(); phase = "connect"; }
    @Override public synchronized void secureConnectStart(Call c) { tlsStarted = now(); phase = "tls"; }
    @Override public synchronized void secureConnectEnd(Call c, Handshake h) { tlsMs += duration(tlsStarted); tlsStarted = -1; }
    @Override public synchronized void connectEnd(Call c, InetSocketAddress a, Proxy p, Protocol pr) { connectMs += duration(connectStarted); connectStarted = -1; }
    /**
     * A failed connect closes both the connect span and any open TLS span. Otherwise they would
     * keep growing in the snapshot.
     */
    @Override public synchronized void connectFailed(Call c, InetSocketAddress a, Proxy p, Protocol pr, IOException e) {
        connectMs += duration(connectStarted); connectStarted = -1; tlsMs += duration(tlsStarted); tlsStarted = -1;
    }
    @Override public synchronized void connectionAcquired(Call c, Connection conn) { phase = "send"; }
    @Override public synchronized void requestBodyEnd(Call c, long bytes) { sentAt = now(); phase = "response"; }
    /**
     * Response wait is measured from the end of the request body. If the body end was never seen,
     * sentAt is below 0 and the value stays -1.
     */
    @Override public synchronized void responseHeadersEnd(Call c, Response r) { httpStatus = r.code(); responseWaitMs = sentAt < 0 ? -1 : duration(sentAt); phase = "body"; }
    @Override public synchronized void callEnd(Call c) { networkEnded = now(); }
    /**
     * Network failures go through failure with the call's cancel flag, so a cancelled call is
     * reported as "canceled" whatever the exception type.
     */
    @Override public synchronized void callFailed(Call c, IOException e) { networkEnded = now(); failure(e, c.isCanceled()); }

    public synchronized void bodyReady() { bodyReady = now(); phase = "decode"; }
    public synchronized void ready() { ready = now(); }
    public synchronized void dispatch() { dispatched = now(); }

    /**
     * The order matters. Cancellation wins first, then UnknownHostException, SSLException and
     * InterruptedIOException, all of which are IOException subclasses and must be tested before
     * the plain IOException check. A non-IO throwable becomes "decode" only while phase is
     * "decode", and "transport" otherwise.
     */
    public synchronized void failure(Throwable t, boolean cancelled) {
        reason = cancelled ? "canceled"
                : t instanceof UnknownHostException ? "dns"
                : t instanceof SSLException ? "tls"
                : t instanceof InterruptedIOException ? "timeout"
                : t instanceof IOException ? "io"
                : "decode".equals(phase) ? "decode"
                : "transport";
    }

    /**
     * The finished flag makes only the first call produce a row. Recording happens outside the
     * lock, so the store is never called while this monitor is held.
     */
    public void finish(int resultCode, String outcome) {
        JsonObject row;
        synchronized (this) {
            if (finished) return;
            finished = true;
            row = snapshot(resultCode, outcome);
        }
        AuditReadTraceStore.record(row);
    }

    synchronized JsonObject snapshot(int resultCode, String outcome) {
        JsonObject row = new JsonObject();
        row.addProperty("at", System.currentTimeMillis());
        row.addProperty("operation", operation.name());
        row.addProperty("operationID", id);
        row.addProperty("phase", phase);
        row.addProperty("reason", reason);
        // Any outcome outside the four accepted strings, including null, is written as "unknown".
        row.addProperty("outcome", "success".equals(outcome) || "business".equals(outcome)
                || "failure".equals(outcome) || "canceled".equals(outcome) ? outcome : "unknown");
        row.addProperty("code", resultCode);
        row.addProperty("httpStatus", httpStatus);
        row.addProperty("totalMs", duration(started));
        // schedulingMs is the time from construction to callStart. For example, started 100 and
        // callStart 130 give 30.
        row.addProperty("schedulingMs", networkStarted < 0 ? -1 : networkStarted - started);
        // If the call has not ended, the current time closes the span. For example, a call started
        // at 130 with a snapshot at 180 and no end gives 50.
        row.addProperty("networkMs", networkStarted < 0 ? -1 : Math.max(0, (networkEnded < 0 ? now() : networkEnded) - networkStarted));
        // Adding duration of a still-open start includes an in-progress DNS lookup. A closed span
        // adds 0, because the start is -1.
        row.addProperty("dnsMs", dnsMs + duration(dnsStarted));
        row.addProperty("connectIncludingTlsMs", connectMs + duration(connectStarted));
        row.addProperty("tlsMs", tlsMs + duration(tlsStarted));
        // This uses the stored wait when it is set. Otherwise, if the body was sent but headers
        // never arrived, it measures from sentAt to now.
        row.addProperty("responseWaitMs", responseWaitMs >= 0 || sentAt < 0 ? responseWaitMs : duration(sentAt));
        row.addProperty("decodeMs", bodyReady < 0 ? -1 : Math.max(0, (ready < 0 ? now() : ready) - bodyReady));
        // uiQueueMs is the gap between ready and dispatch. It is -1 unless both happened.
        row.addProperty("uiQueueMs", ready < 0 || dispatched < 0 ? -1 : Math.max(0, dispatched - ready));
        row.addProperty("callbackMs", dispatched < 0 ? -1 : duration(dispatched));
        return row;
    }
    private long now() { return clock.getAsLong(); }
    /**
     * A start below 0 counts as 0 ms, and a clock reading earlier than the start is clamped to 0.
     */
    private long duration(long s) { return s < 0 ? 0 : Math.max(0, now() - s); }
    public String operationID() { return id; }
}
