/*
 * Correlates one call attempt in memory. begin creates or reuses a single active Capture per room,
 * tied to the diagnostics owner and account generation current at creation, and its CallEvidence
 * gathers events timestamped with elapsed realtime. A capture stops counting as current when
 * collecting() is off, the owner changes or the generation moves on. Snapshots are produced only
 * while the capture is current and the recorded base equals the configured chat token URL. end
 * adds a disconnect event and, if the evidence has an end category, passes the snapshot to
 * ClientDiagnostics once.
 */
package io.openim.android.ouicore.diagnostics;

import android.os.SystemClock;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import io.openim.android.ouicore.net.AppEndpoints;
import io.openim.android.ouicore.utils.Constants;

import java.util.UUID;

/**
 * Temporary, in-memory call correlation model.
 *
 * <p>Output is only produced through the bounded snapshot below.
 */
public final class TemporaryCallDiagnostics {
    private static volatile String supportedBase = "";
    private static volatile Capture active;

    /** Rollout switch; collection is currently off. */
    public static boolean collecting() {
        return false;
    }

    public static boolean supported() {
        // supportedBase is empty unless capability was last called with collecting true, and it
        // must equal the current chat token URL exactly.
        return collecting() && !supportedBase.isEmpty()
                && supportedBase.equals(Constants.getChatTokenUrl());
    }

    public static boolean window(long now, long startMillis, long endMillis) {
        // The window is half-open and at most seven days long: with start 1000 and end 5000, now
        // 1000 is inside and now 5000 is not. A zero start, or an end not after the start, is
        // always outside.
        return startMillis > 0 && endMillis > startMillis
                && endMillis - startMillis <= 7L * 24 * 60 * 60 * 1000
                && now >= startMillis && now < endMillis;
    }

    public static void capability(String chatTokenUrl, boolean collecting) {
        supportedBase = collecting ? chatTokenUrl : "";
    }

    /** Begin exactly one attempt for an identity generation and room name. */
    public static synchronized Capture begin(String room) {
        if (!collecting() || room == null || room.isEmpty()
                || ClientDiagnostics.owner().isEmpty()) return null;
        Capture capture = active;
        // A repeated begin for the same live, unended room returns the existing capture; anything
        // else replaces active with a fresh attempt ID.
        if (capture != null && !capture.ended && capture.current() && room.equals(capture.room)) {
            return capture;
        }
        active = new Capture(room, UUID.randomUUID().toString());
        return active;
    }

    /** The one currently collecting capture, if its account generation is live. */
    public static Capture active() {
        Capture capture = active;
        return capture != null && capture.current() && !capture.ended ? capture : null;
    }

    /** A room-scoped in-memory snapshot. */
    public static JsonObject snapshot(String room) {
        Capture capture = active();
        return capture != null && capture.room.equals(room) ? capture.snapshot() : null;
    }

    /**
     * Bounded, already-redacted stack envelope. Message text and thread names
     * are never carried; only module, symbol name, and non-negative line number
     * survive.
     */
    public static JsonArray frames(Throwable failure) {
        JsonArray result = new JsonArray();
        if (failure == null) return result;
        for (StackTraceElement frame : failure.getStackTrace()) {
            String className = frame.getClassName();
            String symbol = className + "." + frame.getMethodName();
            if (!symbol.matches("[A-Za-z_$][A-Za-z0-9_.$<>:+-]{0,127}")) continue;
            // Order matters here: the SDK prefix is tested before the broader io.openim. prefix,
            // so SDK frames are not labelled app.
            String module = className.startsWith("io.livekit.") ? "livekit"
                    : className.startsWith("io.openim.android.sdk.") ? "openim"
                    : className.startsWith("io.openim.") || className.startsWith("com.zucuzu.") ? "app"
                    : className.startsWith("android.") || className.startsWith("java.") ? "platform" : "other";
            JsonObject row = new JsonObject();
            row.addProperty("module", module);
            row.addProperty("symbol", symbol);
            // Negative line numbers, as for native or unknown frames, are omitted. At most 12
            // frames that pass the symbol pattern are kept.
            if (frame.getLineNumber() >= 0 && frame.getLineNumber() <= 1_000_000)
                row.addProperty("line", frame.getLineNumber());
            result.add(row);
            if (result.size() == 12) break;
        }
        return result;
    }

    public static final class Capture {
        public final String room;
        public final String owner = ClientDiagnostics.owner();
        public final long generation = AppEndpoints.accountGeneration();
        public final CallEvidence evidence;
        private boolean bound;
        private boolean ended;

        Capture(String room, String attemptId) {
            this.room = room;
            evidence = new CallEvidence(attemptId, () -> SystemClock.elapsedRealtime(), this::current);
        }

        public boolean current() {
            return collecting() && owner.equals(ClientDiagnostics.owner())
                    && generation == AppEndpoints.accountGeneration();
        }

        /**
         * The first bind marks this capture. A second bind, or a bind after end, returns a new
         * capture sharing the attempt ID, and active moves to it only if this capture was still
         * the active one.
         */
        public synchronized Capture bindRoom() {
            if (bound || ended) {
                Capture next = new Capture(room, evidence.attemptID);
                next.bound = true;
                if (active == this) active = next;
                return next;
            }
            bound = true;
            return this;
        }

        public void event(String name, String location, String detail, String code) {
            evidence.event(name, location, detail, code);
        }

        public JsonObject snapshot() {
            return current() && supported() ? evidence.snapshot() : null;
        }

        public synchronized void end(String reason) {
            if (ended) return;
            event("disconnect_call", "app", reason, null);
            // endCode is read after the disconnect event is added, and ended is set before the
            // snapshot so that active() stops returning this capture.
            String category = evidence.endCode();
            ended = true;
            JsonObject value = snapshot();
            if (category != null && value != null)
                ClientDiagnostics.recordEvidence(category, evidence.instanceID, owner, generation, value);
        }
    }

    private TemporaryCallDiagnostics() {
    }
}
