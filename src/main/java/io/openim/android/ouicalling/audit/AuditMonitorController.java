package io.openim.android.ouicalling.audit;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.openim.android.ouicore.api.OneselfService;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;
import io.reactivex.schedulers.Schedulers;

/**
 * Process-wide state of the reviewer's call monitor: which monitored call session is held, whether
 * it plays or is paused, and the video state of its two parties. Listeners (the video panel) and
 * the playback foreground service read it through immutable snapshots. Stopping releases the
 * server's monitor lease; a scope change re-checks the lease through a heartbeat and stops the
 * monitor when the server refuses it.
 */
public final class AuditMonitorController {
    public enum Status { IDLE, PLAYING, RECONNECTING, ERROR }

    public interface Listener {
        void onAuditMonitorChanged(Snapshot snapshot);
    }

    /**
     * Immutable view of the monitor. Getters are named get* for every field so Kotlin callers read
     * them as properties (snapshot.paused, snapshot.sessionID).
     */
    public static final class Snapshot {
        private final boolean paused;
        private final boolean pausedForOwnCall;
        private final Status status;
        private final String sessionID;
        private final boolean videoMonitorSupported;
        private final String userA;
        private final String userB;
        private final String videoStateA;
        private final String videoStateB;
        private final boolean cameraEnabledA;
        private final boolean cameraEnabledB;
        private final long callStartedAt;

        Snapshot(boolean paused, boolean pausedForOwnCall, Status status, String sessionID,
                 boolean videoMonitorSupported, String userA, String userB, String videoStateA,
                 String videoStateB, boolean cameraEnabledA, boolean cameraEnabledB, long callStartedAt) {
            this.paused = paused;
            this.pausedForOwnCall = pausedForOwnCall;
            this.status = status;
            this.sessionID = sessionID == null ? "" : sessionID;
            this.videoMonitorSupported = videoMonitorSupported;
            this.userA = userA == null ? "" : userA;
            this.userB = userB == null ? "" : userB;
            this.videoStateA = videoStateA == null ? "" : videoStateA;
            this.videoStateB = videoStateB == null ? "" : videoStateB;
            this.cameraEnabledA = cameraEnabledA;
            this.cameraEnabledB = cameraEnabledB;
            this.callStartedAt = callStartedAt;
        }

        public boolean getPaused() {
            return paused;
        }

        public boolean getPausedForOwnCall() {
            return pausedForOwnCall;
        }

        public Status getStatus() {
            return status;
        }

        public String getSessionID() {
            return sessionID;
        }

        public boolean getVideoMonitorSupported() {
            return videoMonitorSupported;
        }

        public String getUserA() {
            return userA;
        }

        public String getUserB() {
            return userB;
        }

        public String getVideoStateA() {
            return videoStateA;
        }

        public String getVideoStateB() {
            return videoStateB;
        }

        public boolean getCameraEnabledA() {
            return cameraEnabledA;
        }

        public boolean getCameraEnabledB() {
            return cameraEnabledB;
        }

        public long getCallStartedAt() {
            return callStartedAt;
        }

        Snapshot withPaused(boolean value) {
            return new Snapshot(value, pausedForOwnCall, status, sessionID, videoMonitorSupported, userA,
                userB, videoStateA, videoStateB, cameraEnabledA, cameraEnabledB, callStartedAt);
        }
    }

    private static final Snapshot IDLE = new Snapshot(false, false, Status.IDLE, "", false, "", "",
        "", "", false, false, 0L);
    private static final Object LOCK = new Object();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private static final List<AuditVideoRenderer> renderers = new ArrayList<>();
    private static Snapshot state = IDLE;

    private AuditMonitorController() {
    }

    public static Snapshot snapshot() {
        synchronized (LOCK) {
            return state;
        }
    }

    /**
     * Pauses or resumes the held session. Paused-for-own-call is left to the call screen, so a
     * manual toggle cannot resume audio over the reviewer's own call.
     */
    public static void togglePause() {
        synchronized (LOCK) {
            if (state.getStatus() != Status.PLAYING && state.getStatus() != Status.RECONNECTING) {
                return;
            }
            if (state.getPausedForOwnCall()) {
                return;
            }
            state = state.withPaused(!state.getPaused());
        }
        publish();
    }

    /**
     * Ends monitoring: the lease is released on the server (best effort), the renderers are
     * dropped and every listener sees IDLE.
     */
    public static void stop() {
        String sessionID;
        synchronized (LOCK) {
            if (state.getStatus() == Status.IDLE) {
                return;
            }
            sessionID = state.getSessionID();
            state = IDLE;
            renderers.clear();
        }
        if (!sessionID.isEmpty()) {
            release(sessionID);
        }
        if (BaseApp.inst() != null) {
            AuditMonitorForegroundService.stop(BaseApp.inst());
        }
        publish();
    }

    /**
     * The reviewer's audit scope changed: renew the lease once; a refusal stops the monitor.
     */
    public static void revalidateAuthorization() {
        String sessionID;
        synchronized (LOCK) {
            if (state.getStatus() == Status.IDLE || state.getSessionID().isEmpty()) {
                return;
            }
            sessionID = state.getSessionID();
        }
        try {
            N.API(OneselfService.class)
                .heartbeatMessageAuditCallMonitor(new Parameter().add("sessionID", sessionID).buildJsonBody())
                .subscribeOn(Schedulers.io())
                .subscribe(body -> {
                    String text = body.string();
                    if (!text.contains("\"errCode\":0")) {
                        stopIfCurrent(sessionID);
                    }
                }, error -> {
                    if (error instanceof retrofit2.HttpException
                        && ((retrofit2.HttpException) error).code() / 100 == 4) {
                        stopIfCurrent(sessionID);
                    }
                });
        } catch (RuntimeException error) {
            // No network layer yet: the lease stays as it is until the next check.
        }
    }

    public static void addListener(Listener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Party A's and party B's renderers; they receive the monitored tracks while bound.
     */
    public static void bindVideoRenderers(AuditVideoRenderer first, AuditVideoRenderer second) {
        synchronized (LOCK) {
            renderers.clear();
            renderers.add(first);
            renderers.add(second);
        }
    }

    public static void unbindVideoRenderers(AuditVideoRenderer first, AuditVideoRenderer second) {
        synchronized (LOCK) {
            // Only the pair that is bound is dropped, so a stale panel cannot unbind a newer one.
            if (renderers.size() == 2 && renderers.get(0) == first && renderers.get(1) == second) {
                renderers.clear();
            }
        }
    }

    private static void stopIfCurrent(String sessionID) {
        MAIN.post(() -> {
            if (sessionID.equals(snapshot().getSessionID())) {
                stop();
            }
        });
    }

    private static void release(String sessionID) {
        try {
            N.API(OneselfService.class)
                .releaseMessageAuditCallMonitor(new Parameter().add("sessionID", sessionID).buildJsonBody())
                .subscribeOn(Schedulers.io())
                .subscribe(body -> body.close(), error -> {
                    // Best effort: the server expires a lease whose heartbeats stop.
                });
        } catch (RuntimeException error) {
            // Same as above.
        }
    }

    /**
     * Listeners always run on the main thread, and the playback notification follows the state.
     */
    private static void publish() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN.post(AuditMonitorController::publish);
            return;
        }
        Snapshot current = snapshot();
        for (Listener listener : listeners) {
            listener.onAuditMonitorChanged(current);
        }
        if (current.getStatus() != Status.IDLE && BaseApp.inst() != null) {
            AuditMonitorForegroundService.refresh(BaseApp.inst());
        }
    }
}
