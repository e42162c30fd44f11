package io.openim.android.ouicalling.livekit

import android.content.Context
import android.os.SystemClock
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.room.Room
import io.openim.android.ouicore.R
import io.openim.android.ouicore.base.BaseApp
import io.openim.android.ouicore.diagnostics.TemporaryCallDiagnostics
import io.openim.android.ouicore.net.AppDns
import io.openim.android.ouicore.utils.L
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient

class LiveKitVoiceController(
    private val listener: Listener?,
    private val appContext: Context,
    private val renewalClient: LiveKitTokenClient,
    private val attempts: CallAttemptGate,
    private val audioDeviceListener: (List<AudioDevice>, AudioDevice) -> Unit
) {
    interface Listener {
        fun onJoinRoomSuccess(room: String?, uid: String?)
        fun onRejoinRoomSuccess(room: String?, uid: String?)
        fun onJoinRoomFailed(code: Int, error: String?)
        fun onRemoteUserJoinChannelSuccess(uid: Long)
        fun onRemoteUserOffline(uid: Long)
        fun onActiveSpeaker(uid: Long)
        fun onReconnectStateChanged(isReconnecting: Boolean, code: Int, elapsedSec: Int, room: String?)
        fun onRemoteAudioStateChanged(uid: Long)
        fun onRemoteVideoStateChanged(uid: Long, state: Int, reason: Int, elapsed: Int)
        fun onRemoteFirstVideoDecoded(uid: Long, width: Int, height: Int, elapsed: Int)
        fun onCameraReady()
        fun onConnectionLost()
        fun onLiveKitRoomCreated(room: Room)
        fun onVoiceDebugStats(
            lastRemotePacketElapsedMs: Long,
            kiloBitsPerSecond: Int,
            downlinkLossRate: Float,
            uplinkLossRate: Float
        )
        fun onRemoteMuteAllVideo(mute: Boolean)
    }

    /**
     * The code is used as the recovery stage when this error ends the connect sequence.
     */
    private class AudioNotReady(val code: String) : IllegalStateException(code)

    interface JoinCallback {
        fun onSuccess(token: String)
        fun onError(code: Int, error: String)
    }

    private var currentRoom: String = ""
    private var currentIdentity: String? = null
    var room: Room? = null
        private set

    private var connectJob: Job? = null
    private var eventJob: Job? = null
    private var recoveryAttempts = 0
    private var callEvidence: TemporaryCallDiagnostics.Capture? = null
    private var localQaJob: Job? = null
    private var cameraEnabled = false
    private var localJoined = false
    private var initialTransportConnected = false
    private lateinit var scope: CoroutineScope
    private var pendingCallback: JoinCallback? = null
    private var pendingJoinToken: String? = null
    private var rtcSession: PlatformRtcSession? = null
    private var initialRetry: InitialCallRetry? = null
    private var initialDeadlineJob: Job? = null

    // Creates the room for this attempt and runs the join sequence on the controller scope.
    fun connect(
        requestGeneration: Int,
        attempt: CallAttemptGate.Attempt,
        credentials: LiveKitTokenClient.Credentials,
        isRecovery: Boolean
    ) {
        // Drops calls for a superseded attempt, and a second connect for an attempt that has
        // already claimed its connect, so each attempt builds at most one room.
        if (!current(attempt) || !attempts.claimConnect(attempt)) {
            return
        }
        callEvidence = callEvidence?.bindRoom()
        callEvidence?.event("token_received", "app", null, null)
        pendingJoinToken = credentials.token
        val newRoom = try {
            LiveKit.create(
                appContext,
                overrides = LiveKitOverrides(okHttpClient = OkHttpClient.Builder().dns(AppDns.INSTANCE).build())
            )
        } catch (error: Throwable) {
            // A missing or blank exception message falls back to the generic connection-failed
            // string.
            val detail = error.message?.takeIf { it.isNotBlank() }
                ?: BaseApp.inst().getString(R.string.voice_connection_failed)
            L.e("LiveKitVoiceController", "create room failed room=$currentRoom, error=$detail")
            if (isRecovery) {
                scheduleManualRecovery(attempt, "room_creation_failed")
            } else {
                failInitialJoin(-2, detail)
            }
            return
        }
        room = newRoom
        localTrace("room_created", attempt, newRoom)
        if (CallLocalTrace.enabled()) {
            // Captures the room name at launch, so samples keep this attempt's name even if
            // currentRoom changes later.
            val tokenRoom = currentRoom
            localQaJob = scope.launch {
                // Periodic local media snapshots while this attempt still owns the room.
                if (!ownsForLocalTrace(attempt, newRoom)) return@launch
                delay(5_000)
                while (ownsForLocalTrace(attempt, newRoom)) {
                    localTrace("media_snapshot", attempt, newRoom)
                    if (newRoom.state == Room.State.CONNECTED) {
                        CallLocalStats.sample(
                            newRoom,
                            tokenRoom,
                            connectSnapshot(attempt, newRoom)
                        )
                    }
                    if (!ownsForLocalTrace(attempt, newRoom)) return@launch
                    delay(5_000)
                }
            }
        }
        val session = PlatformRtcSession(
            credentials.rtcConfig,
            { current(attempt, newRoom) },
            sessionSupervisor(newRoom),
            { done -> renewalClient.request(currentRoom, currentIdentity, renewalCallback(attempt, newRoom, done)) },
            { diagnostic("rtc_config_refresh_failed", attempt) },
            { CallRecoveryDiagnostics.credentialRenewal(currentRoom, true, null) }
        )
        rtcSession = session
        configureAudioDefaults(newRoom)
        configureVideoDefaults(newRoom)
        initializeVideoRenderers(newRoom)
        newRoom.audioSwitchHandler?.registerAudioDeviceChangeListener(audioDeviceListener)
        eventJob = scope.launch { connectEvents(newRoom, attempt, requestGeneration) }

        // Started lazily so that connectJob holds this job before its body runs; the job is
        // started explicitly at the end of connect().
        connectJob = scope.launch(start = CoroutineStart.LAZY) {
            val totalStart = SystemClock.elapsedRealtime()
            var stage = "rtc_join"
            var stageStart = totalStart
            try {
                callEvidence?.event("connect_start", "app", null, null)
                diagnostic("connect_start", attempt)
                credentials.rtcConfig?.host?.let { host -> withContext(Dispatchers.IO) { probeHost(host) } }
                // The host probe runs on the IO dispatcher and can take a while, so ownership is
                // checked again before the 30-second join.
                if (!current(attempt, newRoom)) return@launch
                withTimeout(30_000) {
                    joinWithin(newRoom, credentials, session)
                }
                // Join can return after SDK ownership has already moved.
                if (!current(attempt, newRoom)) return@launch
                // The recurring session monitor starts only once the transport is connected.
                session.start()
                // Set only after the transport join returns and the session monitor has started.
                initialTransportConnected = true
                callEvidence?.evidence?.participant(newRoom.localParticipant.sid.value)
                callEvidence?.event("connected", "sdk", null, null)
                startEvidenceSamples(attempt, newRoom)
                diagnostic("transport_connected", attempt, SystemClock.elapsedRealtime() - totalStart)
                registerPhoneStateReceiver()
                stage = "microphone"
                stageStart = SystemClock.elapsedRealtime()
                if (microphoneExpected()) {
                    if (isRecovery) {
                        // A recovery gets at most 8 seconds to restore the microphone; the initial
                        // join applies it without its own timeout.
                        withTimeout(8_000) { microphoneRetry(newRoom, attempt) }
                    } else {
                        applyDesiredMicrophone(newRoom, attempt)
                    }
                }
                if (!current(attempt, newRoom)) return@launch
                applyAudioRoute()
                refreshVoiceProcessing(newRoom, requestGeneration)
                // The ready steps run once per attempt, and only if it still owns the room and
                // wins the ready claim.
                if (!current(attempt, newRoom) || !attempts.claimReady(attempt)) return@launch
                localJoined = true
                // The initial deadline is cancelled once audio is ready, so it cannot fail a call
                // that has already joined.
                initialDeadlineJob?.cancel()
                initialDeadlineJob = null
                initialRetry?.close()
                attempts.sdkRecovery(attempt, false)
                startFastNetworkMonitoring(newRoom, requestGeneration)
                diagnostic("audio_ready", attempt, SystemClock.elapsedRealtime() - totalStart)
                completePendingMicrophone()
                syncRemoteParticipants(newRoom)
                finishRecoveryBudget()
                listener?.onReconnectStateChanged(false, 3, 0, currentRoom)
                if (isRecovery) {
                    // The recovery counter is reset only when a recovery join reaches audio ready.
                    recoveryAttempts = 0
                    listener?.onRejoinRoomSuccess(currentRoom, currentIdentity)
                } else {
                    listener?.onJoinRoomSuccess(currentRoom, currentIdentity)
                    // Cleared after use so the join callback gets only one success.
                    pendingCallback?.onSuccess(credentials.token)
                    pendingCallback = null
                }
                syncVideoTracks(newRoom)
                // Reapplies a camera request made before the room was ready.
                if (cameraEnabled) {
                    setCameraEnabled(true)
                }
            } catch (error: Throwable) {
                // Errors the policy does not class as operational are rethrown untouched, skipping
                // the diagnostics, failure reporting and retry below.
                if (!CallFailurePolicy.operational(error)) {
                    throw error
                }
                // A failure from an attempt that no longer owns the room is ignored, so a stale
                // job cannot report or retry over a newer one.
                if (!current(attempt, newRoom)) return@launch
                diagnostic("connect_failed", attempt, SystemClock.elapsedRealtime() - totalStart)
                val localAudioFailure = error is AudioNotReady
                // Precedence: an AudioNotReady code wins, then any failure during the microphone
                // stage, and everything else counts as a join failure.
                val recoveryStage = when {
                    localAudioFailure -> (error as AudioNotReady).code
                    stage == "microphone" -> "local_audio_publish_failed"
                    else -> "rtc_join_failed"
                }
                // Remote-subscribe failures are filed under "subscription", and "heartbeat" is
                // folded into "rtc_join".
                val anomalyStage = when (recoveryStage) {
                    "remote_audio_subscribe_failed" -> "subscription"
                    else -> if (stage == "heartbeat") "rtc_join" else stage
                }
                reportAnomaly(
                    recoveryStage,
                    "connect_or_audio_failed",
                    anomalyStage,
                    when {
                        isConnectionTimeout(error) -> "deadline"
                        localAudioFailure -> "track_failed"
                        else -> "unknown"
                    },
                    SystemClock.elapsedRealtime() - stageStart,
                    error
                )
                val detail = when {
                    isConnectionTimeout(error) ->
                        BaseApp.inst().getString(R.string.voice_connection_timeout)
                    localAudioFailure ->
                        BaseApp.inst().getString(R.string.voice_connection_failed)
                    else -> error.message?.takeIf { it.isNotBlank() }
                        ?: BaseApp.inst().getString(R.string.voice_connection_failed)
                }
                L.e("LiveKitVoiceController",
                    "join failed room=$currentRoom, stage=$stage, stageElapsedMs=${SystemClock.elapsedRealtime() - stageStart}, connectElapsedMs=${SystemClock.elapsedRealtime() - totalStart}, cause=${error.javaClass.simpleName}, error=$detail")
                if (isRecovery) {
                    scheduleManualRecovery(attempt, "connect_failed")
                } else {
                    retryInitialJoin(
                        attempt,
                        -2,
                        detail,
                        stage == "rtc_join" && InitialCallFailure.recoverable(error)
                    )
                }
            }
        }
        connectJob?.start()
    }
}
