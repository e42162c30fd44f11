package io.openim.android.ouicalling.audit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import io.livekit.android.ConnectOptions;
import io.livekit.android.LiveKit;
import io.livekit.android.LiveKitOverrides;
import io.livekit.android.RoomOptions;
import io.livekit.android.room.Room;
import io.openim.android.ouicalling.R;
import io.openim.android.ouicore.api.OneselfService;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.net.RXRetrofit.N;
import io.openim.android.ouicore.net.RXRetrofit.Parameter;
import io.reactivex.schedulers.Schedulers;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

/**
 * Process-wide state of the reviewer's call monitor: which monitored call session is held, whether
 * it plays or is paused, and the video state of its two parties. Listeners (the video panel) and
 * the playback foreground service read it through immutable snapshots. Starting acquires the
 * server's monitor lease and joins the call's room as a listener; heartbeats keep the lease.
 * Stopping leaves the room and releases the lease; a heartbeat the server refuses (the call ended,
 * the lease lapsed, the scope changed) stops the monitor.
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
    /** The room joined as a listener while monitoring. */
    private static Room room;
    /** Counts starts and stops, so a start that a stop overtook leaves its room at once. */
    private static int generation;
    private static long heartbeatMs;
    private static final Runnable HEARTBEAT = new Runnable() {
        @Override
        public void run() {
            revalidateAuthorization();
            if (snapshot().getStatus() != Status.IDLE) MAIN.postDelayed(this, heartbeatMs);
        }
    };

    private AuditMonitorController() {
    }

    public static Snapshot snapshot() {
        synchronized (LOCK) {
            return state;
        }
    }

    /**
     * Starts monitoring the call running in roomID between userA and userB: acquires the lease,
     * joins the room as a listener and plays, with the playback notification. Runs off the main
     * thread; onFailure gets the reason on the main thread. A monitor already running on another
     * call is stopped first.
     */
    public static void start(Context context, String conversationID, String roomID, String userA,
                             String userB, Consumer<String> onFailure) {
        Context app = context.getApplicationContext();
        if (snapshot().getStatus() != Status.IDLE) stop();
        int started;
        synchronized (LOCK) {
            started = ++generation;
        }
        Schedulers.io().scheduleDirect(() -> {
            String failure = join(app, started, new Parameter().add("conversationID", conversationID)
                .add("roomID", roomID).add("userA", userA).add("userB", userB));
            if (failure != null) MAIN.post(() -> onFailure.accept(failure));
        });
    }

    /** Acquire and join; null once playing, else the reason. */
    private static String join(Context app, int started, Parameter request) {
        JSONObject data;
        Room joined = null;
        try {
            JSONObject answer = JSON.parseObject(N.API(OneselfService.class)
                .acquireMessageAuditCallMonitor(request.buildJsonBody()).blockingFirst().string());
            if (answer == null || answer.getIntValue("errCode", -1) != 0) {
                return answer == null ? app.getString(R.string.audit_monitor_failed) : answer.getString("errMsg");
            }
            data = answer.getJSONObject("data");
            joined = LiveKit.INSTANCE.create(app, new RoomOptions(), new LiveKitOverrides());
            Room listening = joined;
            // Only the parties publish; the listener subscribes to them and sends nothing.
            BuildersKt.<kotlin.Unit>runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) ->
                listening.connect(data.getString("serverUrl"), data.getString("token"),
                    new ConnectOptions(), continuation));
        } catch (Exception error) {
            if (joined != null) joined.release();
            return app.getString(R.string.audit_monitor_failed) + ": " + error.getMessage();
        }
        boolean video = "video".equals(data.getString("mediaType"));
        synchronized (LOCK) {
            if (started != generation) {
                // Stopped while joining: leave at once, and give the lease back.
                joined.release();
                release(data.getString("sessionID"));
                return null;
            }
            room = joined;
            heartbeatMs = Math.max(1000L, data.getLongValue("heartbeatIntervalMs", 10_000L));
            state = new Snapshot(false, false, Status.PLAYING, data.getString("sessionID"), video,
                data.getString("userA"), data.getString("userB"), video ? "等待视频" : "",
                video ? "等待视频" : "", false, false, data.getLongValue("connectedAt"));
        }
        MAIN.postDelayed(HEARTBEAT, heartbeatMs);
        AuditMonitorForegroundService.start(app);
        publish();
        return null;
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
        Room left;
        synchronized (LOCK) {
            generation++;
            if (state.getStatus() == Status.IDLE) {
                return;
            }
            sessionID = state.getSessionID();
            state = IDLE;
            renderers.clear();
            left = room;
            room = null;
        }
        MAIN.removeCallbacks(HEARTBEAT);
        if (left != null) {
            left.release();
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
