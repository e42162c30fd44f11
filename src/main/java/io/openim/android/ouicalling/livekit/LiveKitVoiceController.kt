package io.openim.android.ouicalling.livekit

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.telephony.TelephonyManager
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.LocalTrackPublication
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.VideoTrack
import io.openim.android.ouicore.base.BaseApp
import io.openim.android.ouicore.diagnostics.TemporaryCallDiagnostics
import io.openim.android.ouicore.utils.L
import io.openim.android.sdk.models.SignalingInfo
import java.util.LinkedHashSet
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class LiveKitVoiceController(context: Context, private val listener: Listener?) {

    interface JoinCallback {
        fun onSuccess(token: String)
        fun onError(code: Int, error: String)
    }

    interface MicrophoneActionCallback {
        fun onSuccess(enabled: Boolean)
        fun onError(error: String)
    }

    /**
     * Holding the application context keeps this long-lived controller from retaining the caller's
     * Activity.
     */
    private val appContext = context.applicationContext
    private val tokenClient = LiveKitTokenClient()
    private val renewalClient = LiveKitTokenClient()
    private val statusClient = CallSessionStatusClient()
    private var callChatAuth = ""
    private var latestStatusQuery = ""
    private val generation = AtomicInteger(0)
    private val attempts = CallAttemptGate()
    private val microphoneMutex = Mutex()
    private var callAuth = ""
    private var scope = newScope()
    private val audioVisualizer = CallAudioLevelVisualizer(
        onLevelChanged = { level -> listener?.onAudioLevelChanged(level) },
        peakReducer = ::calculateVisualizerPeak,
        attackResponse = ::visualizerAttackCurve,
        releaseResponse = ::visualizerReleaseCurve
    )
    private var room: Room? = null
    private var rtcSession: PlatformRtcSession? = null
    private var microphonePublication: LocalTrackPublication? = null
    private var localQaJob: Job? = null
    private var pendingJoinToken: String? = null
    private var currentRoom = ""
    private var currentIdentity = ""
    private var expectedPeerIdentity = ""
    private var speakerEnabled = true
    private var microphoneEnabled = true
    private var cameraEnabled = false
    private var cameraPosition = CameraPosition.BACK
    private val cameraOperationGeneration = AtomicInteger(0)
    private val cameraOperationMutex = Mutex()
    private var localVideoTrack: LocalVideoTrack? = null
    private var localVideoRenderer: TextureViewRenderer? = null
    private var remoteVideoTrack: VideoTrack? = null
    private var remoteVideoRenderer: TextureViewRenderer? = null
    private val remoteIdentities = LinkedHashSet<String>()
    private var localJoined = false
    private var recoveryAttempts = 0
    private var remoteSystemCallState = SYSTEM_CALL_IDLE
    private var systemCallState = SYSTEM_CALL_IDLE
    private var phoneStateReceiverRegistered = false
    private var systemCallRecoveryJob: Job? = null
    private var preferredAudioRoute: AudioRoute? = null
    private var lastQualityDiagnosticAtMs = -10_000L
    private var microphoneChangeJob: Job? = null
    private var awaitingMicrophoneRepublish = false
    private var initialTransportConnected = false
    private var retired = false
    private var closing = false
    private var joinRequested = false
    private var pendingCallback: JoinCallback? = null
    private var currentAttempt: CallAttemptGate.Attempt? = null
    private var initialRetry: InitialCallRetry? = null
    private var initialDeadlineJob: Job? = null
    private var pendingMicrophoneIntent = false
    private var pendingMicrophoneCallback: MicrophoneActionCallback? = null
    private var callEvidence: TemporaryCallDiagnostics.Capture? = null
    private var evidenceSampleJob: Job? = null

    private var connectJob: Job? = null
    private var recoveryJob: Job? = null
    private var recoveryDeadlineJob: Job? = null
    private var heartbeatJob: Job? = null
    private var eventJob: Job? = null
    private var lastRemoteHeartbeatAtMs = 0L
    private var remoteHeartbeatObserved = false
    private var remoteHeartbeatLost = false
    private var remoteHeartbeatRecoveryCount = 0
    private var heartbeatInvalidReported = false
    private var heartbeatSendFailureReported = false

    private val connectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private var networkCallbackRegistered = false
    private var localConnectivityLost = false
    private var localNetworkLossJob: Job? = null
    /**
     * The callback kind and network are ignored; available, lost and capability changes all
     * schedule the same connectivity check.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = scheduleLocalConnectivityCheck()

        override fun onLost(network: Network) = scheduleLocalConnectivityCheck()

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities
        ) = scheduleLocalConnectivityCheck()
    }
    private val phoneStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Only phone-state broadcasts with a recognised state are mapped; other actions and
            // unknown states are dropped without changing the tracked system-call state.
            if (intent?.action != TelephonyManager.ACTION_PHONE_STATE_CHANGED) return
            val nextState = when (intent?.getStringExtra(TelephonyManager.EXTRA_STATE)) {
                TelephonyManager.EXTRA_STATE_RINGING -> SYSTEM_CALL_RINGING
                TelephonyManager.EXTRA_STATE_OFFHOOK -> SYSTEM_CALL_ACTIVE
                TelephonyManager.EXTRA_STATE_IDLE -> SYSTEM_CALL_IDLE
                else -> return
            }
            handleSystemCallState(nextState)
        }
    }
    /**
     * Any change in the device list reapplies the preferred route and refreshes voice processing
     * for the current generation. Nothing happens to processing when no room exists.
     */
    private val audioDeviceListener: (List<AudioDevice>, AudioDevice?) -> Unit = { _, _ ->
        applyAudioRoute()
        room?.let { refreshVoiceProcessing(it, generation.get()) }
    }

    /**
     * No-op until beginEvidence has created a capture.
     */
    fun evidenceEvent(step: String, source: String, reason: String) {
        callEvidence?.event(step, source, reason, null)
    }

    fun beginEvidence(room: String) {
        if (callEvidence == null) {
            callEvidence = TemporaryCallDiagnostics.begin(room)
        }
    }

    /**
     * Starts a call for the invitation's room. Repeated calls are ignored silently, without
     * touching the callback, once a join was requested or the controller is retired.
     */
    fun joinVoiceRoom(signalingInfo: SignalingInfo?, callback: JoinCallback) {
        if (retired || joinRequested) return
        val invitation = signalingInfo?.invitation
        val targetRoom = (invitation?.roomID ?: "").trim()
        val localAccount = BaseApp.inst().loginCertificate?.userID.orEmpty().trim()
        val inviterAccount = (invitation?.inviterUserID ?: "").trim()
        // When this side sent the invitation, the peer is the first other non-blank invitee.
        val remoteAccount = if (inviterAccount != localAccount) inviterAccount else {
            invitation?.inviteeUserIDList?.firstOrNull { !it.isNullOrBlank() && it != localAccount }.orEmpty().trim()
        }
        // Any missing id fails with code -1. joinRequested is still false here, so the caller may
        // try again.
        if (
            targetRoom.isEmpty() ||
            localAccount.isEmpty() ||
            remoteAccount.isEmpty()
        ) {
            callback.onError(
                -1,
                BaseApp.inst().getString(io.openim.android.ouicore.R.string.voice_token_fetch_failed)
            )
            return
        }
        // Set before tearing down the previous session so a second call arriving during setup is
        // rejected by the guard above.
        joinRequested = true
        // Evidence is kept across the reset; beginEvidence below only creates a capture when none
        // exists, so one capture can span the old and the new session.
        releaseInternal(finishEvidence = false)
        // The fresh scope must exist before armInitialDeadline, which launches its timer in it.
        scope = newScope()
        // Every callback compares against this value, so responses from a superseded join are
        // dropped.
        val requestGeneration = generation.incrementAndGet()
        closing = false
        currentRoom = targetRoom
        beginEvidence(targetRoom)
        currentIdentity = localAccount
        expectedPeerIdentity = remoteAccount
        callAuth = BaseApp.inst().loginCertificate?.imToken ?: ""
        callChatAuth = BaseApp.inst().loginCertificate?.chatToken ?: ""
        // Must be assigned before armInitialDeadline. With no retry policy the deadline delay
        // falls back to 0 and the join times out at once. The flag is true when the local user
        // sent the invitation.
        initialRetry = InitialCallRetry(
            { SystemClock.elapsedRealtime() },
            invitation?.inviterUserID == localAccount
        )
        armInitialDeadline()
        val attempt = attempts.begin()
        currentAttempt = attempt
        diagnostic("token_start", attempt)
        recoveryAttempts = 0
        pendingCallback = callback
        // Base for the elapsedMs reported with token anomalies.
        val tokenStartedAt = SystemClock.elapsedRealtime()
        L.i(TAG, "join start room=$targetRoom, identity=$localAccount")
        tokenClient.request(targetRoom, localAccount, object : LiveKitTokenClient.Callback {
            override fun onSuccess(credentials: LiveKitTokenClient.Credentials) {
                if (!current(attempt) || requestGeneration != generation.get()) return
                diagnostic("token_ready", attempt)
                connect(requestGeneration, attempt, credentials, isRecovery = false)
            }

            // A server-side error ends the initial join outright. onFailure instead goes through
            // retryInitialJoin, and the cause decides whether it counts as recoverable.
            override fun onError(code: Int, error: String) {
                if (!current(attempt) || requestGeneration != generation.get()) return
                diagnostic("token_failed", attempt)
                reportAnomaly(
                    event = "rtc_join_failed",
                    reason = "token_request_failed",
                    source = "rtc_token",
                    elapsedMs = SystemClock.elapsedRealtime() - tokenStartedAt
                )
                failInitialJoin(code, error)
            }

            override fun onFailure(code: Int, error: String, cause: Throwable) {
                if (!current(attempt)) return
                reportAnomaly(
                    event = "rtc_join_failed",
                    reason = "token_request_failed",
                    source = "rtc_token",
                    elapsedMs = SystemClock.elapsedRealtime() - tokenStartedAt,
                    cause = cause
                )
                retryInitialJoin(
                    attempt,
                    code,
                    error,
                    InitialCallFailure.recoverable(cause)
                )
            }
        })
    }

    /**
     * Replaces any earlier deadline timer. When it expires it fails the join with code -2, but
     * only if the call is neither closing nor already joined. Without a retry policy the logged
     * elapsed time is -1.
     */
    private fun armInitialDeadline() {
        initialDeadlineJob?.cancel()
        initialDeadlineJob = scope.launch {
            delay(initialRetry?.remainingMs ?: 0L)
            if (!closing && !localJoined) {
                currentAttempt?.let {
                    diagnostic("initial_deadline", it, initialRetry?.elapsedMs ?: -1L)
                }
                failInitialJoin(
                    -2,
                    BaseApp.inst().getString(io.openim.android.ouicore.R.string.voice_connection_timeout)
                )
            }
        }
    }

    enum class AudioRoute { SPEAKER, BLUETOOTH, WIRED_HEADSET, EARPIECE, UNKNOWN }

    companion object {
        private const val TAG = "LiveKitVoiceController"
        private const val CONNECT_TIMEOUT_MS = 30_000L
        private const val HEARTBEAT_TOPIC = "aiyu.call.heartbeat.v1"
        private const val SYSTEM_CALL_TOPIC = "aiyu.call.system-phone.v1"
        const val SYSTEM_CALL_IDLE = 0
        const val SYSTEM_CALL_RINGING = 1
        const val SYSTEM_CALL_ACTIVE = 2
        private const val STATE_CONNECTED = 3
        private const val STATE_RECONNECTING = 4
        private const val HEARTBEAT_VERSION: Byte = 1
        private const val LOCAL_NETWORK_LOSS_CONFIRM_MS = 350L
        private const val HEARTBEAT_INTERVAL_MS = 1_000L
        /**
         * At a 1,000 ms send interval, 2,800 ms means roughly two consecutive heartbeats missed
         * plus part of a third.
         */
        private const val HEARTBEAT_TIMEOUT_MS = 2_800L
        private const val HEARTBEAT_RECOVERY_COUNT = 2
        private const val SYSTEM_CALL_AUDIO_RECOVERY_DELAY_MS = 500L
        private const val AUDIO_RECOVERY_TIMEOUT_MS = 8_000L
        private const val MAX_MANUAL_RECOVERY_ATTEMPTS = 3
        /**
         * One delay per manual recovery attempt. This array must keep at least
         * MAX_MANUAL_RECOVERY_ATTEMPTS entries, so with 3 attempts it waits 2 s, then 4 s, then 4
         * s.
         */
        private val MANUAL_RECOVERY_DELAYS_MS = longArrayOf(2_000L, 4_000L, 4_000L)
        const val NETWORK_QUALITY_UNKNOWN = 0
        const val NETWORK_QUALITY_GOOD = 1
        const val NETWORK_QUALITY_POOR = 2
        const val NETWORK_QUALITY_LOST = 3
        private val VOICE_AUDIO_OPTIONS = LocalAudioTrackOptions(
            noiseSuppression = true,
            echoCancellation = true,
            autoGainControl = true,
            typingNoiseDetection = true,
            highPassFilter = true
        )
    }

}
