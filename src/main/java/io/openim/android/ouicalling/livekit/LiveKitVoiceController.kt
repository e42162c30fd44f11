/*
 * Runs a one-to-one LiveKit voice and video call, from the token fetch through the room join,
 * in-call media control and recovery to teardown, and reports each step to a Listener.
 * joinVoiceRoom resets state, asks tokenClient for credentials and passes them to connect, which
 * creates a Room, sends its events to handleRoomEvent and runs the join sequence in connectJob.
 * Every asynchronous result goes through current(), which ties it to the live CallAttemptGate
 * attempt, the current room object and the signed-in credentials. The generation counter is bumped
 * whenever a session is replaced or released, so late callbacks drop out. Failures before the
 * local join go through retryInitialJoin and failInitialJoin; failures after it go through
 * scheduleManualRecovery, bounded by MANUAL_RECOVERY_DELAYS_MS and a 45 s recovery budget.
 * Coroutines run on a SupervisorJob scope on Dispatchers.Main.immediate; releaseInternal cancels
 * that scope and joinVoiceRoom creates a new one.
 */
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
import java.util.UUID
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.withLock
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.AudioOptions
import io.livekit.android.audio.AudioProcessorOptions
import io.openim.android.ouicore.R
import io.openim.android.ouicore.net.AppDns
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import io.livekit.android.ConnectOptions
import io.livekit.android.RoomOptions
import io.livekit.android.events.DisconnectReason
import io.livekit.android.events.RoomEvent
import io.livekit.android.events.collect
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.Track
import java.net.SocketTimeoutException
import java.net.URL
import io.openim.android.ouicore.net.PlatformRtcConfig
import livekit.org.webrtc.PeerConnection
import kotlin.math.max
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.AudioTrack
import android.media.AudioManager
import io.openim.android.ouicore.diagnostics.ClientDiagnostics
import java.util.concurrent.Future
import android.Manifest
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import androidx.core.content.ContextCompat
import io.livekit.android.room.participant.AudioPresets
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.participant.ConnectionQuality
import io.livekit.android.room.track.DataPublishReliability
import io.livekit.android.room.track.LocalAudioTrack
import kotlinx.coroutines.isActive
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.VideoCaptureParameter
import io.livekit.android.room.track.VideoEncoding
import livekit.org.webrtc.RtpParameters
import android.util.Log
import kotlinx.coroutines.cancel
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds at most one Room at a time in room, together with the jobs, monitors and media state tied
 * to it. A room is replaced only through disposeActiveRoom, and the whole session is torn down
 * through releaseInternal. Because joinRequested is set on the first accepted join and nothing in
 * this class clears it, each instance serves a single call. Later joinVoiceRoom calls return at
 * once, without calling the callback.
 */
class LiveKitVoiceController(context: Context, private val listener: Listener?) {

    /**
     * Receives the outcome of joinVoiceRoom. onSuccess carries the join token once audio is ready.
     * onError carries a code and a message, for example -1 for an unusable invitation, -2 for a
     * timeout or connect failure, -3 for a disconnect before the join, or a code passed through
     * from the token request.
     */
    interface JoinCallback {
        fun onSuccess(token: String)
        fun onError(code: Int, error: String)
    }

    /**
     * Receives the result of a microphone change. When the change is deferred until the local
     * join, the callback is kept in pendingMicrophoneCallback. releaseInternal fails it with the
     * connection-failed message if it is still waiting.
     */
    interface MicrophoneActionCallback {
        fun onSuccess(enabled: Boolean)
        fun onError(error: String)
    }

    private val appContext = context.applicationContext
    /**
     * Serves the initial join, its single retry and each manual recovery. retryInitialJoin,
     * scheduleManualRecovery and releaseInternal cancel it.
     */
    internal val tokenClient = LiveKitTokenClient()
    /**
     * Separate from tokenClient, so tokenClient.cancel() during a retry does not drop a renewal
     * that PlatformRtcSession started. disposeActiveRoom cancels it together with the room.
     */
    private val renewalClient = LiveKitTokenClient()
    /**
     * Asks the server for the call's status before the initial join is retried; see
     * confirmInitialRetry.
     */
    private val statusClient = CallSessionStatusClient()
    /**
     * Chat token captured at join time. current() compares it with the signed-in certificate, so a
     * change of account or token ends the call.
     */
    private var callChatAuth = ""
    /**
     * UUID of the newest status query. Responses that carry an older query are ignored, and
     * releaseInternal clears it so no response matches afterwards.
     */
    private var latestStatusQuery = ""
    /**
     * Rises on every join, release and failed initial join. Coroutines capture it when they start
     * and give up once it has moved, so work from an older session cannot act on a newer one.
     */
    internal val generation = AtomicInteger(0)
    /**
     * Decides which attempt is current, and grants the connect and ready claims and the recovery
     * flags that most methods check before acting.
     */
    private val attempts = CallAttemptGate()
    /**
     * Serializes applyDesiredMicrophone so two publishes of the microphone cannot interleave on
     * the same participant.
     */
    private val microphoneMutex = Mutex()
    /**
     * IM token captured at join time; compared in current() and ownsForLocalTrace.
     */
    private var callAuth = ""
    /**
     * Recreated on each join because releaseInternal cancels the previous scope, which makes a
     * cancelled scope unusable for new launches.
     */
    private var scope = newScope()
    /**
     * Smooths the two meter levels into one pulse. The peak is the louder side, and the level
     * rises by 60 % and falls by 15 % of the gap per step.
     */
    private val audioVisualizer = CallAudioLevelVisualizer(
        onLevelChanged = { level -> listener?.onAudioLevelChanged(level) },
        peakReducer = ::calculateVisualizerPeak,
        attackResponse = ::visualizerAttackCurve,
        releaseResponse = ::visualizerReleaseCurve
    )
    internal var room: Room? = null
    /** The current room's level meters: its capture (own microphone) and render (peer) audio. */
    private var levelMeters: List<RealtimeAudioLevelMeter> = emptyList()
    private var rtcSession: PlatformRtcSession? = null
    /**
     * Last known local microphone publication. It is kept across unpublish and SDK reconnect, so
     * the track can still be silenced and its muted flag checked while the room holds no
     * publication.
     */
    private var microphonePublication: LocalTrackPublication? = null
    private var localQaJob: Job? = null
    /**
     * Set in connect and cleared in releaseInternal.
     */
    private var pendingJoinToken: String? = null
    /**
     * Room id taken from the invitation. It keys the status queries, the diagnostics and the
     * listener calls, and is empty after release.
     */
    internal var currentRoom = ""
    private var currentIdentity = ""
    /**
     * The one remote identity whose tracks, data and presence this controller acts on; all other
     * participants are ignored.
     */
    private var expectedPeerIdentity = ""
    /**
     * With no preferredAudioRoute, true selects the speakerphone and false selects Bluetooth, then
     * a wired headset, then the earpiece, as applyAudioRoute shows.
     */
    internal var speakerEnabled = true
    /**
     * The user's wanted microphone state, not the hardware state. microphoneExpected() also
     * requires that no phone call is ringing or active.
     */
    internal var microphoneEnabled = true
    /**
     * Wanted camera state. After each join or rejoin, connect re-enables the camera when this flag
     * is still set.
     */
    private var cameraEnabled = false
    private var cameraPosition = CameraPosition.BACK
    /**
     * Incremented for every camera operation and in disposeActiveRoom and releaseInternal. A
     * running operation compares its id after each suspension and stops once a newer one has
     * started.
     */
    private val cameraOperationGeneration = AtomicInteger(0)
    /**
     * Runs camera operations one at a time, so disabling, enabling and switching never overlap on
     * the same participant.
     */
    private val cameraOperationMutex = Mutex()
    private var localVideoTrack: LocalVideoTrack? = null
    private var localVideoRenderer: TextureViewRenderer? = null
    private var remoteVideoTrack: VideoTrack? = null
    private var remoteVideoRenderer: TextureViewRenderer? = null
    /**
     * Peer identities already reported through onRemoteParticipantJoined. Insertion and removal
     * from this set keep the join and offline callbacks from repeating, and a non-empty set gates
     * heartbeat sending.
     */
    private val remoteIdentities = LinkedHashSet<String>()
    /**
     * Becomes true once connect or manual recovery finishes the join. It decides whether a failure
     * goes to the initial-retry path or the recovery path, and whether microphone changes apply at
     * once.
     */
    private var localJoined = false
    /**
     * Number of manual recoveries since the last success, used as an index into
     * MANUAL_RECOVERY_DELAYS_MS; reset when a rejoin reports success.
     */
    private var recoveryAttempts = 0
    /**
     * Last phone-call state the peer sent; only changes reach the listener.
     */
    private var remoteSystemCallState = SYSTEM_CALL_IDLE
    /**
     * Local phone-call state: 0 idle, 1 ringing, 2 active. Any value other than idle makes
     * microphoneExpected() false and is sent to the peer in each heartbeat.
     */
    internal var systemCallState = SYSTEM_CALL_IDLE
    private var phoneStateReceiverRegistered = false
    private var systemCallRecoveryJob: Job? = null
    /**
     * Route picked explicitly through selectAudioRoute. Null lets speakerEnabled decide, and
     * setSpeakerEnabled clears it.
     */
    private var preferredAudioRoute: AudioRoute? = null
    /**
     * Starts at -10 000 so the first poor-quality event passes the 10 s throttle at once: for any
     * elapsedRealtime now ≥ 0, now - (-10 000) ≥ 10 000.
     */
    private var lastQualityDiagnosticAtMs = -10_000L
    private var microphoneChangeJob: Job? = null
    /**
     * True while an SDK reconnect holds an unmuted microphone publication that has not been
     * republished yet. While it is set, unmuting is refused and the local level meter stays
     * unbound.
     */
    private var awaitingMicrophoneRepublish = false
    /**
     * Set once the join transport connects and cleared by disposeActiveRoom. A disconnect before
     * the local join may retry only while it is still false.
     */
    private var initialTransportConnected = false
    /**
     * Once set by release or a duplicate-identity disconnect, joinVoiceRoom refuses further joins.
     */
    private var retired = false
    /**
     * Set first thing in releaseInternal and cleared by joinVoiceRoom. While true, current() and
     * every ownership check fail, so pending work stops.
     */
    internal var closing = false
    /**
     * Set on the first accepted join; nothing in this class clears it.
     */
    private var joinRequested = false
    private var pendingCallback: JoinCallback? = null
    internal var currentAttempt: CallAttemptGate.Attempt? = null
    /**
     * Tracks the initial-join time budget and the single retry it allows. It is closed after a
     * successful join and cleared on release.
     */
    private var initialRetry: InitialCallRetry? = null
    private var initialDeadlineJob: Job? = null
    /**
     * A microphone state has been chosen but not yet applied to a publication. It is applied after
     * the join or republish, through completePendingMicrophone or
     * applyPendingMicrophoneToPublishedTrack.
     */
    private var pendingMicrophoneIntent = false
    /**
     * At most one deferred microphone request at a time. While this is set, setMicrophoneEnabled
     * rejects new requests with the reconnecting message.
     */
    private var pendingMicrophoneCallback: MicrophoneActionCallback? = null
    /**
     * Evidence capture for the current call. It is kept across releaseInternal(finishEvidence =
     * false) at the start of a join, so one capture spans the call.
     */
    private var callEvidence: TemporaryCallDiagnostics.Capture? = null
    private var evidenceSampleJob: Job? = null

    private var connectJob: Job? = null
    private var recoveryJob: Job? = null
    private var recoveryDeadlineJob: Job? = null
    /**
     * Sends heartbeats and checks for missing peer heartbeats every FAST_HEARTBEAT_INTERVAL_MS. It
     * stops when the generation moves or stopFastNetworkMonitoring runs.
     */
    private var heartbeatJob: Job? = null
    private var eventJob: Job? = null
    /**
     * Time of the last valid peer heartbeat. Zero means none has been seen since the last reset.
     */
    private var lastRemoteHeartbeatAtMs = 0L
    private var remoteHeartbeatObserved = false
    /**
     * True after a heartbeat timeout. It is cleared only after
     * REMOTE_HEARTBEAT_RECOVERY_HEARTBEATS heartbeats arrive in a row without a timeout gap
     * between them.
     */
    private var remoteHeartbeatLost = false
    private var remoteHeartbeatRecoveryCount = 0
    private var heartbeatInvalidReported = false
    /**
     * Latches after the first heartbeat send failure, so a failing send is logged to diagnostics
     * once until a send succeeds.
     */
    internal var heartbeatSendFailureReported = false

    private val connectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private var networkCallbackRegistered = false
    /**
     * Last reported device-network state. Only changes produce a diagnostic lifecycle event; the
     * call itself is not altered.
     */
    private var localConnectivityLost = false
    private var localNetworkLossJob: Job? = null
    /**
     * Every change to the default network triggers the same debounced check. The check only
     * records diagnostics.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = scheduleLocalConnectivityCheck()

        override fun onLost(network: Network) = scheduleLocalConnectivityCheck()

        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities
        ) = scheduleLocalConnectivityCheck()
    }
    /**
     * Maps the telephony broadcast's EXTRA_STATE to the SYSTEM_CALL_* values. Broadcasts with any
     * other action or state are ignored.
     */
    private val phoneStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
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
     * Reapplies the route when the set of audio devices changes, for example when a headset is
     * plugged in, so the preferred or speaker rule can pick the new device. It then refreshes the
     * voice-processing profile for the current room.
     */
    private val audioDeviceListener: (List<AudioDevice>, AudioDevice?) -> Unit = { _, _ ->
        applyAudioRoute()
        room?.let { refreshVoiceProcessing(it, generation.get()) }
    }

    /**
     * Records an event only while a capture exists; otherwise the call does nothing.
     */
    fun evidenceEvent(step: String, source: String, reason: String) {
        callEvidence?.event(step, source, reason, null)
    }

    /**
     * Starts a capture only when none exists, so a capture kept from an earlier join on this
     * instance is reused.
     */
    fun beginEvidence(room: String) {
        if (callEvidence == null) {
            callEvidence = TemporaryCallDiagnostics.begin(room)
        }
    }

    /**
     * Accepts one call per controller instance. It validates the invitation, resets the session,
     * and starts the initial-join deadline and the token request. The token result either goes to
     * connect or fails the join, and the callback is held in pendingCallback until connect
     * finishes.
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
        // Without a room, a signed-in user or a peer, the callback fails with -1 and no state
        // changes, so a later valid call can still be accepted.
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
        // Set before releaseInternal runs, so a nested call made during teardown is refused.
        joinRequested = true
        // Clears any leftover session but keeps the evidence capture. Because this cancels scope,
        // a new scope has to be created right after.
        releaseInternal(finishEvidence = false)
        scope = newScope()
        // Captured for the token callbacks; release or failInitialJoin moves it, which makes late
        // token results drop out.
        val requestGeneration = generation.incrementAndGet()
        // releaseInternal set closing; it has to be cleared again before any ownership check can
        // pass.
        closing = false
        currentRoom = targetRoom
        beginEvidence(targetRoom)
        currentIdentity = localAccount
        expectedPeerIdentity = remoteAccount
        // The IM and chat tokens are captured here. If the signed-in certificate changes later,
        // current() ends the call.
        callAuth = BaseApp.inst().loginCertificate?.imToken ?: ""
        callChatAuth = BaseApp.inst().loginCertificate?.chatToken ?: ""
        // Built with the monotonic clock and a flag that is true when the local user sent the
        // invitation.
        initialRetry = InitialCallRetry(
            { SystemClock.elapsedRealtime() },
            invitation?.inviterUserID == localAccount
        )
        // Armed before the token request, so the whole join, the retry included, runs within the
        // budget of initialRetry.
        armInitialDeadline()
        val attempt = attempts.begin()
        currentAttempt = attempt
        diagnostic("token_start", attempt)
        recoveryAttempts = 0
        pendingCallback = callback
        val tokenStartedAt = SystemClock.elapsedRealtime()
        L.i(TAG, "join start room=$targetRoom, identity=$localAccount")
        // The callbacks check both the attempt and the generation, because either a retry
        // replacing the attempt or a release can make this result stale.
        tokenClient.request(targetRoom, localAccount, object : LiveKitTokenClient.Callback {
            override fun onSuccess(credentials: LiveKitTokenClient.Credentials) {
                if (!current(attempt) || requestGeneration != generation.get()) return
                diagnostic("token_ready", attempt)
                connect(requestGeneration, attempt, credentials, isRecovery = false)
            }

            // A definite rejection from the token service fails the join straight away, with the
            // server's code.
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

            // A transport-level failure may be retried once, if InitialCallFailure classes the
            // cause as recoverable and the retry budget still allows it.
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
     * Re-armed after every approved retry, with whatever time remains. If it fires before
     * localJoined, the join fails with -2 and the timeout message. A null tracker gives a zero
     * delay.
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

    /**
     * Output routes the UI can show. UNKNOWN covers devices the switch handler reports but that
     * this mapping does not recognise.
     */
    enum class AudioRoute { SPEAKER, BLUETOOTH, WIRED_HEADSET, EARPIECE, UNKNOWN }

    /**
     * Retries the initial join once, when the failure is flagged as retriable. The caller's
     * attempt is replaced, the token request and the room are dropped, and the status check in
     * confirmInitialRetry decides whether a new token is fetched.
     */
    private fun retryInitialJoin(
        attempt: CallAttemptGate.Attempt,
        code: Int,
        error: String?,
        tokenRejected: Boolean
    ) {
        if (!current(attempt) || localJoined) {
            return
        }
        val tracker = initialRetry
        // Example: a non-retriable failure, no tracker, or a tracker whose claimRetry() returns
        // false because its single retry is used sends the error to failInitialJoin.
        if (!tokenRejected || tracker == null || !tracker.claimRetry()) {
            failInitialJoin(code, error)
            return
        }
        // Clears the recovery flag on the old attempt first. replace returns null when that
        // attempt is no longer current, and then nothing is retried.
        attempts.sdkRecovery(attempt, false)
        val retryAttempt = attempts.replace(attempt) ?: return
        currentAttempt = retryAttempt
        tokenClient.cancel()
        // The positional true preserves media intent, so microphone, camera and phone-call state
        // survive into the retried room.
        disposeActiveRoom(true)
        confirmInitialRetry(retryAttempt, code, error) {
            diagnostic("initial_retry", retryAttempt)
            tokenClient.request(currentRoom, currentIdentity, retryInitialJoinCallback(retryAttempt, code, error))
        }
    }

    /**
     * Before a retry, checks with the server that the call is still live. Only the newest query's
     * answer counts. RETRY re-arms the deadline and runs proceed; ENDED releases the controller
     * and reports onInitialCallEnded; DENIED fails the join.
     */
    internal fun confirmInitialRetry(
        attempt: CallAttemptGate.Attempt,
        code: Int,
        error: String?,
        proceed: () -> Unit
    ) {
        if (!current(attempt) || localJoined) {
            return
        }
        val tracker = initialRetry ?: return
        val query = UUID.randomUUID().toString()
        latestStatusQuery = query
        val startedAt = SystemClock.elapsedRealtime()
        // The query may take at most the initial budget still left, so the status check cannot
        // outlast the join deadline.
        statusClient.request(
            currentRoom,
            query,
            callChatAuth,
            tracker.remainingMs,
            object : CallSessionStatusClient.Callback {
                override fun onSnapshot(value: HashMap<*, *>) {
                    if (!current(attempt) || query != latestStatusQuery) {
                        return
                    }
                    when (
                        tracker.evaluate(
                            value,
                            currentRoom,
                            query,
                            startedAt
                        )
                    ) {
                        InitialCallRetry.Decision.RETRY -> {
                            // The deadline is re-armed with the remaining time, and the attempt is
                            // checked again before proceed runs, because the callback arrives
                            // later.
                            armInitialDeadline()
                            if (current(attempt)) {
                                proceed()
                            }
                        }
                        InitialCallRetry.Decision.ENDED -> {
                            // The room id is read first because release() clears currentRoom.
                            val callId = currentRoom
                            release()
                            listener?.onInitialCallEnded(callId)
                        }
                        InitialCallRetry.Decision.DENIED ->
                            failInitialJoin(code, error)
                        else -> Unit
                    }
                }

                // With no answer from the server, the retry is not attempted and the original
                // error is reported.
                override fun onUnavailable() {
                    if (current(attempt) && query == latestStatusQuery) {
                        failInitialJoin(code, error)
                    }
                }
            })
    }

    /**
     * Applies a microphone change to the live publication through MicrophoneStateUpdate, with an 8
     * s limit. Before the join, the change is stored as intent for later. During recovery, muting
     * is allowed but unmuting is refused. On failure the previous state is restored and pushed
     * back to the publication.
     */
    fun setMicrophoneEnabled(
        enabled: Boolean,
        callback: MicrophoneActionCallback? = null
    ) {
        val activeRoom = room
        val attempt = currentAttempt
        // A change still running, or a deferred request still waiting, rejects this request
        // instead of queueing it.
        if (attempt == null ||
            !current(attempt) ||
            microphoneChangeJob?.isActive == true ||
            pendingMicrophoneCallback != null) {
            callback?.onError(
                BaseApp.inst().getString(io.openim.android.ouicore.R.string.voice_reconnecting))
            return
        }
        // During recovery, or while waiting for a republish, muting succeeds at once by silencing
        // the existing track. The muted state reaches the republished track later through
        // applyPendingMicrophoneToPublishedTrack.
        if (((attempts.recovering(attempt) || awaitingMicrophoneRepublish) && localJoined)) {
            if (!enabled) {
                microphoneEnabled = false
                pendingMicrophoneIntent = true
                silenceExistingMicrophone(activeRoom)
                callback?.onSuccess(false)
                return
            }
            callback?.onError(
                BaseApp.inst().getString(io.openim.android.ouicore.R.string.voice_reconnecting))
            return
        }
        // Intent stored before the local join is applied by connect and confirmed through
        // completePendingMicrophone.
        if (activeRoom == null || !localJoined) {
            // Until the local participant has joined, keep the intent and its callback for later.
            microphoneEnabled = enabled
            pendingMicrophoneIntent = true
            pendingMicrophoneCallback = callback
            return
        }
        // Kept so a failed change can restore the earlier user intent.
        val previous = microphoneEnabled
        microphoneEnabled = enabled
        // Muting unbinds the local meter at once rather than after the publication changes.
        if (!enabled) {
            syncAudioVisualization()
        }
        val requestGeneration = generation.get()
        microphoneChangeJob = scope.launch {
            try {
                withTimeout(8_000) {
                    applyMicrophoneChange(activeRoom, attempt)
                }
                // The profile is refreshed and success reported only if this attempt still owns
                // the same room; otherwise the outcome is dropped silently.
                if (current(attempt, activeRoom)) {
                    refreshVoiceProcessing(activeRoom, requestGeneration)
                    callback?.onSuccess(enabled)
                }
            } catch (e: Throwable) {
                if (current(attempt, activeRoom)) {
                    microphoneEnabled = previous
                    // Restoring the previous intent marks it pending, so it is pushed onto
                    // whatever publication exists now.
                    pendingMicrophoneIntent = true
                    if (!microphoneExpected()) {
                        silenceExistingMicrophone(activeRoom)
                    }
                    applyPendingMicrophoneToPublishedTrack()
                }
                // Errors that CallFailurePolicy does not class as operational are rethrown after
                // the caller hears the reconnecting message.
                if (!CallFailurePolicy.operational(e)) {
                    callback?.onError(
                        BaseApp.inst().getString(io.openim.android.ouicore.R.string.voice_reconnecting))
                    throw e
                }
                if (current(attempt, activeRoom)) {
                    reportAnomaly("local_audio_publish_failed", "microphone_change_failed")
                    callback?.onError(
                        BaseApp.inst().getString(io.openim.android.ouicore.R.string.voice_connection_failed))
                }
            }
        }
    }

    /**
     * Clears any explicit route choice so that the speaker flag decides, then reapplies the route
     * and the profile.
     */
    fun setSpeakerEnabled(enabled: Boolean) {
        preferredAudioRoute = null
        speakerEnabled = enabled
        applyAudioRoute()
        room?.let { refreshVoiceProcessing(it, generation.get()) }
    }

    /**
     * Swaps in a new renderer pair. The old pair is removed from its tracks and released, and the
     * new pair is initialized against the current room and attached to the current tracks. Passing
     * the pair already attached changes nothing.
     */
    fun attachVideoRenderers(
        localRenderer: TextureViewRenderer,
        remoteRenderer: TextureViewRenderer
    ) {
        if (localVideoRenderer === localRenderer && remoteVideoRenderer === remoteRenderer) {
            return
        }
        detachVideoRenderers()
        localVideoRenderer = localRenderer
        remoteVideoRenderer = remoteRenderer
        room?.let { initializeVideoRenderers(it) }
        syncVideoRenderers()
    }

    /**
     * Each step runs in its own try, so a failure to remove or release one renderer does not leave
     * the other attached.
     */
    fun detachVideoRenderers() {
        localVideoRenderer?.let { renderer ->
            try { localVideoTrack?.removeRenderer(renderer) } catch (_: Throwable) {}
            try { renderer.release() } catch (_: Throwable) {}
        }
        remoteVideoRenderer?.let { renderer ->
            try { remoteVideoTrack?.removeRenderer(renderer) } catch (_: Throwable) {}
            try { renderer.release() } catch (_: Throwable) {}
        }
        localVideoRenderer = null
        remoteVideoRenderer = null
    }

    /**
     * Releases the renderers only when the caller passes the pair currently attached, so a screen
     * that has already been replaced cannot tear down its successor's views.
     */
    fun detachVideoRenderers(
        localRenderer: TextureViewRenderer,
        remoteRenderer: TextureViewRenderer
    ) {
        // Only the currently attached pair may release the renderers.
        if (localVideoRenderer === localRenderer && remoteVideoRenderer === remoteRenderer) {
            detachVideoRenderers()
        }
    }

    /**
     * Re-initializes and reattaches the renderers for the current room; it does nothing without a
     * room or without any renderer.
     */
    fun refreshVideoRenderers() {
        val activeRoom = room ?: return
        if (localVideoRenderer == null && remoteVideoRenderer == null) {
            return
        }
        initializeVideoRenderers(activeRoom)
        syncVideoRenderers()
        L.i("LiveKitVoiceController", "video renderers refreshed room=$currentRoom")
    }
    /**
     * Runs the change under cameraOperationMutex with a fresh operation id. The id, the room
     * object and closing are checked before and after the SDK call, so only the newest operation
     * still tied to this room updates state and reports to the callback.
     */
    fun setCameraEnabled(enabled: Boolean, callback: CameraActionCallback? = null) {
        val activeRoom = room
        if (activeRoom == null || !localJoined || closing) {
            callback?.onError(cameraUnavailableMessage())
            return
        }
        // The id is taken before launching, so a later call made before this coroutine runs makes
        // this one stale.
        val operation = cameraOperationGeneration.incrementAndGet()
        scope.launch {
            cameraOperationMutex.withLock {
                try {
                    if (operation != cameraOperationGeneration.get() ||
                        activeRoom !== room ||
                        closing
                    ) {
                        return@withLock
                    }
                    // Enabling tries each capture mode through enableCamera; disabling goes
                    // straight to the SDK.
                    val enabledSuccess = if (enabled) {
                        enableCamera(activeRoom, operation)
                    } else {
                        activeRoom.localParticipant.setCameraEnabled(false)
                        true
                    }
                    if (operation != cameraOperationGeneration.get() ||
                        activeRoom !== room ||
                        closing
                    ) {
                        return@withLock
                    }
                    // No capture mode was accepted, so the camera is reported off rather than
                    // leaving the flag set with no track.
                    if (enabled && !enabledSuccess) {
                        cameraEnabled = false
                        updateLocalVideoTrack(null)
                        listener?.onLocalCameraStateChanged(
                            false,
                            cameraPosition == CameraPosition.FRONT
                        )
                        callback?.onError(cameraUnavailableMessage())
                        return@withLock
                    }
                    cameraEnabled = enabled
                    updateLocalVideoTrack(activeRoom)
                    listener?.onLocalCameraStateChanged(
                        cameraEnabled,
                        cameraPosition == CameraPosition.FRONT
                    )
                    callback?.onSuccess(cameraEnabled, cameraPosition == CameraPosition.FRONT)
                    L.i("LiveKitVoiceController", "camera enabled=$cameraEnabled, position=$cameraPosition, room=$currentRoom")
                } catch (error: Throwable) {
                    // Only the newest operation reports the error; a superseded failure is
                    // ignored.
                    if (operation == cameraOperationGeneration.get()) {
                        cameraEnabled = false
                        updateLocalVideoTrack(null)
                        listener?.onLocalCameraStateChanged(
                            false,
                            cameraPosition == CameraPosition.FRONT
                        )
                        val errorMessage = error.message?.takeIf { it.isNotBlank() }
                            ?: cameraUnavailableMessage()
                        L.e(
                            "LiveKitVoiceController",
                            "set camera failed room=$currentRoom, error=$errorMessage"
                        )
                        callback?.onError(errorMessage)
                    }
                }
            }
        }
    }

    /**
     * Unpublishes the current camera track and re-enables the camera at the opposite position. If
     * no mode is accepted there, the camera is reported off. Cancellation passes through
     * untouched.
     */
    fun switchCamera(callback: CameraActionCallback? = null) {
        val previousTrack = localVideoTrack
        if (!cameraEnabled || previousTrack == null || closing) {
            callback?.onError(cameraUnavailableMessage())
            return
        }
        // Example: FRONT becomes BACK and any other position becomes FRONT; the new position is
        // stored before enableCamera reads it.
        val targetPosition = if (cameraPosition == CameraPosition.FRONT) {
            CameraPosition.BACK
        } else {
            CameraPosition.FRONT
        }
        val activeRoom = room ?: return
        val operation = cameraOperationGeneration.incrementAndGet()
        scope.launch {
            cameraOperationMutex.withLock {
                if (
                    operation != cameraOperationGeneration.get() ||
                    activeRoom !== room ||
                    closing
                ) {
                    return@withLock
                }
                try {
                    // The old track is stopped and unpublished first, so only one camera capture
                    // is open at a time.
                    activeRoom.localParticipant.unpublishTrack(previousTrack, true)
                    cameraPosition = targetPosition
                    val switched = enableCamera(activeRoom, operation)
                    if (
                        operation == cameraOperationGeneration.get() &&
                        activeRoom === room &&
                        !closing
                    ) {
                        cameraEnabled = switched
                        updateLocalVideoTrack(if (switched) activeRoom else null)
                        // The local preview is mirrored only for the front camera.
                        localVideoRenderer?.setMirror(cameraPosition == CameraPosition.FRONT)
                        listener?.onLocalCameraStateChanged(
                            switched,
                            cameraPosition == CameraPosition.FRONT
                        )
                        if (switched) {
                            callback?.onSuccess(true, cameraPosition == CameraPosition.FRONT)
                        } else {
                            callback?.onError(cameraUnavailableMessage())
                        }
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    if (activeRoom === room && !closing) {
                        cameraEnabled = false
                        updateLocalVideoTrack(null)
                        listener?.onLocalCameraStateChanged(
                            false,
                            cameraPosition == CameraPosition.FRONT
                        )
                        callback?.onError(cameraUnavailableMessage())
                    }
                }
            }
        }
    }

    /**
     * Clearing the flag before the call keeps connect from turning the camera back on after a
     * rejoin, even when setCameraEnabled(false) rejects the request because no room is joined.
     */
    fun disableCameraForBackground() {
        if (!cameraEnabled && room?.localParticipant?.isCameraEnabled() != true) return
        cameraEnabled = false
        setCameraEnabled(false)
    }

    /**
     * Reads the route the switch handler has selected; with no room or no handler this is UNKNOWN.
     */
    fun getCurrentAudioRoute(): AudioRoute =
        when (room?.audioSwitchHandler?.selectedAudioDevice) {
            is AudioDevice.Speakerphone -> AudioRoute.SPEAKER
            is AudioDevice.BluetoothHeadset -> AudioRoute.BLUETOOTH
            is AudioDevice.WiredHeadset -> AudioRoute.WIRED_HEADSET
            is AudioDevice.Earpiece -> AudioRoute.EARPIECE
            else -> AudioRoute.UNKNOWN
        }

    /**
     * Ends the session for good. retired blocks any further join on this instance.
     */
    fun release() {
        retired = true
        // Bump the generation so callbacks from the old session are ignored.
        generation.incrementAndGet()
        releaseInternal()
    }

    // Creates the room for this attempt and runs the join sequence on the controller scope.
    fun connect(
        requestGeneration: Int,
        attempt: CallAttemptGate.Attempt,
        credentials: LiveKitTokenClient.Credentials,
        isRecovery: Boolean
    ) {
        // claimConnect lets only one connect run per attempt.
        if (!current(attempt) || !attempts.claimConnect(attempt)) {
            return
        }
        // Binds the evidence capture to this room, so its events and the participant SID belong to
        // this connection.
        callEvidence = callEvidence?.bindRoom()
        callEvidence?.event("token_received", "app", null, null)
        pendingJoinToken = credentials.token
        // The room uses an OkHttp client with the app's DNS resolver, and audio processors that
        // feed the level meters.
        val newRoom = try {
            LiveKit.create(
                appContext,
                overrides = LiveKitOverrides(
                    okHttpClient = OkHttpClient.Builder().dns(AppDns.INSTANCE).build(),
                    audioOptions = audioLevelOptions(),
                )
            )
        } catch (error: Throwable) {
            val detail = error.message?.takeIf { it.isNotBlank() }
                ?: BaseApp.inst().getString(R.string.voice_connection_failed)
            L.e("LiveKitVoiceController", "create room failed room=$currentRoom, error=$detail")
            // During recovery a creation failure schedules the next manual attempt; before the
            // join it fails the call with -2.
            if (isRecovery) {
                scheduleManualRecovery(attempt, "room_creation_failed")
            } else {
                failInitialJoin(-2, detail)
            }
            return
        }
        room = newRoom
        localTrace("room_created", attempt, newRoom)
        // The local QA loop runs only with local tracing on. It logs a snapshot every 5 s and
        // samples stats while the room is connected, and stops once this attempt no longer owns
        // the room.
        if (CallLocalTrace.enabled()) {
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
        // Gets the TURN config from the credentials, an ownership check for this attempt and room,
        // and a function that applies a new RTC configuration. It also gets a renewal hook that
        // fetches fresh credentials through renewalClient, plus refresh-failure and renewal
        // diagnostics hooks.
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
        // The event collector starts before the join, so Connected and participant events during
        // the join are handled.
        eventJob = scope.launch { connectEvents(newRoom, attempt, requestGeneration) }

        // Created lazily and started after assignment, because on Main.immediate an eager launch
        // from the main thread could start running before connectJob holds the job.
        connectJob = scope.launch(start = CoroutineStart.LAZY) {
            val totalStart = SystemClock.elapsedRealtime()
            var stage = "rtc_join"
            var stageStart = totalStart
            try {
                callEvidence?.event("connect_start", "app", null, null)
                diagnostic("connect_start", attempt)
                // The TURN host is prepared on the IO dispatcher before the join; the room's
                // ownership is checked again afterwards.
                credentials.rtcConfig?.host?.let { host -> withContext(Dispatchers.IO) { probeHost(host) } }
                if (!current(attempt, newRoom)) return@launch
                // The join itself may take at most CONNECT_TIMEOUT_MS (30 s), and the timeout is
                // classed later by isConnectionTimeout.
                withTimeout(CONNECT_TIMEOUT_MS) {
                    joinWithin(newRoom, credentials, session)
                }
                // Join can return after SDK ownership has already moved.
                if (!current(attempt, newRoom)) return@launch
                // The recurring session monitor starts only once the transport is connected.
                session.start()
                // From here on, a disconnect before the local join is no longer treated as
                // retriable.
                initialTransportConnected = true
                callEvidence?.evidence?.participant(newRoom.localParticipant.sid.value)
                callEvidence?.event("connected", "sdk", null, null)
                startEvidenceSamples(attempt, newRoom)
                diagnostic("transport_connected", attempt, SystemClock.elapsedRealtime() - totalStart)
                registerPhoneStateReceiver()
                // Tracks which stage failed, so the catch block can report microphone failures
                // apart from join failures.
                stage = "microphone"
                stageStart = SystemClock.elapsedRealtime()
                // A rejoin publishes the microphone under an 8 s limit through
                // applyConnectMicrophone; the first join publishes the wanted state through
                // applyDesiredMicrophone.
                if (microphoneExpected()) {
                    if (isRecovery) {
                        withTimeout(AUDIO_RECOVERY_TIMEOUT_MS) { microphoneRetry(newRoom, attempt) }
                    } else {
                        applyDesiredMicrophone(newRoom, attempt)
                    }
                }
                if (!current(attempt, newRoom)) return@launch
                applyAudioRoute()
                refreshVoiceProcessing(newRoom, requestGeneration)
                // Only after the gate grants the ready claim is the call marked joined; a second
                // claimant for the same attempt stops here.
                if (!current(attempt, newRoom) || !attempts.claimReady(attempt)) return@launch
                localJoined = true
                initialDeadlineJob?.cancel()
                initialDeadlineJob = null
                // Closing the retry tracker and cancelling the deadline ends the initial-join
                // budget; later failures go through manual recovery.
                initialRetry?.close()
                attempts.sdkRecovery(attempt, false)
                startFastNetworkMonitoring(newRoom, requestGeneration)
                diagnostic("audio_ready", attempt, SystemClock.elapsedRealtime() - totalStart)
                // Confirms any microphone request deferred before the join, with the state now in
                // effect.
                completePendingMicrophone()
                syncRemoteParticipants(newRoom)
                finishRecoveryBudget()
                listener?.onReconnectStateChanged(false, STATE_CONNECTED, 0, currentRoom)
                // A rejoin resets the recovery counter and reports onRejoinRoomSuccess. The first
                // join reports onJoinRoomSuccess and completes the join callback with the token,
                // once.
                if (isRecovery) {
                    recoveryAttempts = 0
                    listener?.onRejoinRoomSuccess(currentRoom, currentIdentity)
                } else {
                    listener?.onJoinRoomSuccess(currentRoom, currentIdentity)
                    pendingCallback?.onSuccess(credentials.token)
                    pendingCallback = null
                }
                syncVideoTracks(newRoom)
                // Brings the camera back when it was on before the join or rejoin, now that
                // localJoined allows setCameraEnabled.
                if (cameraEnabled) {
                    setCameraEnabled(true)
                }
            } catch (error: Throwable) {
                // Errors that CallFailurePolicy does not class as operational, such as the
                // failures of a retired operation, are rethrown rather than turned into a retry.
                if (!CallFailurePolicy.operational(error)) {
                    throw error
                }
                if (!current(attempt, newRoom)) return@launch
                diagnostic("connect_failed", attempt, SystemClock.elapsedRealtime() - totalStart)
                // Example: AudioNotReady("local_audio_publish_failed") from the microphone stage
                // sets recoveryStage to that code; a plain failure during the join sets
                // rtc_join_failed.
                val localAudioFailure = error is AudioNotReady
                val recoveryStage = when {
                    localAudioFailure -> (error as AudioNotReady).code
                    stage == "microphone" -> "local_audio_publish_failed"
                    else -> "rtc_join_failed"
                }
                // Example: recoveryStage rtc_join_failed with stage rtc_join gives the anomaly
                // stage rtc_join; a remote subscribe failure maps to subscription.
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
                // A timeout anywhere in the cause chain gives the timeout message; a microphone
                // failure gives the generic message; otherwise the error's own text is used when
                // it is not blank.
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

    /**
     * Walks the cause chain, so a timeout wrapped by the SDK is still found. Example: an
     * IOException caused by a SocketTimeoutException returns true.
     */
    internal fun isConnectionTimeout(error: Throwable?): Boolean {
        var cause: Throwable? = error
        while (cause != null) {
            if (cause is TimeoutCancellationException || cause is SocketTimeoutException) {
                return true
            }
            cause = cause.cause
        }
        return false
    }

    /**
     * Handles room events in three passes. First, events that can change the peer's media
     * readiness re-check it. Then each event type updates participants, publications, video,
     * recovery state or data. Last, the level meters are rebound, leaving out the track that the
     * event is about to remove.
     */
    internal fun handleRoomEvent(event: RoomEvent, attempt: CallAttemptGate.Attempt) {
        if (
            event is RoomEvent.Connected ||
            event is RoomEvent.ParticipantConnected ||
            event is RoomEvent.ParticipantStateChanged && event.participant is RemoteParticipant ||
            event is RoomEvent.TrackPublished && event.publication.source == Track.Source.MICROPHONE ||
            event is RoomEvent.TrackSubscribed && event.publication.source == Track.Source.MICROPHONE ||
            event is RoomEvent.TrackUnsubscribed && event.publications.source == Track.Source.MICROPHONE ||
            event is RoomEvent.TrackMuted && event.publication.source == Track.Source.MICROPHONE ||
            event is RoomEvent.TrackUnmuted && event.publication.source == Track.Source.MICROPHONE ||
            event is RoomEvent.TrackSubscriptionFailed
        ) room?.let(::syncRemoteMediaReadiness)
        when (event) {
            is RoomEvent.ParticipantConnected -> remoteConnected(event.participant)
            is RoomEvent.ParticipantDisconnected -> {
                remoteDisconnected(event.participant, 0)
                syncRemoteVideoTrack(room)
            }
            is RoomEvent.TrackPublished -> {
                // When the local microphone is published, the publication is stored, the republish
                // wait ends and any pending mute or unmute is applied to it.
                if (
                    event.participant == room?.localParticipant &&
                    event.publication.source == Track.Source.MICROPHONE
                ) {
                    callEvidence?.evidence?.participant(event.participant.sid.value)
                    callEvidence?.event("local_published", "sdk", null, null)
                    microphonePublication = event.publication as? LocalTrackPublication
                    awaitingMicrophoneRepublish = false
                    applyPendingMicrophoneToPublishedTrack()
                }
            }
            is RoomEvent.TrackMuted -> if (
                event.publication.source == Track.Source.CAMERA &&
                event.participant is RemoteParticipant &&
                isExpectedPeer(event.participant)
            ) updateRemoteVideoTrack(null)
            is RoomEvent.TrackUnmuted -> if (
                event.publication.source == Track.Source.CAMERA &&
                event.participant is RemoteParticipant &&
                isExpectedPeer(event.participant)
            ) syncRemoteVideoTrack(room)
            is RoomEvent.TrackPublicationFailed -> {
                val activeRoom = room
                // Only a failure of the microphone track that was waiting for republish, in the
                // room this attempt owns, is handled here.
                if (
                    activeRoom != null &&
                    current(attempt, event.room) &&
                    event.participant == activeRoom.localParticipant &&
                    awaitingMicrophoneRepublish &&
                    event.track === microphonePublication?.track
                ) {
                    // A failed microphone track must never be treated as live hardware.
                    // Mark the desired state as unresolved and require a user-initiated
                    // capture attempt.
                    awaitingMicrophoneRepublish = false
                    microphoneEnabled = false
                    pendingMicrophoneIntent = true
                    // The failed track is disabled so it cannot capture while the state is
                    // unresolved.
                    event.track.enabled = false
                    listener?.onMicrophoneRestoreRequiresUserAction()
                }
            }
            is RoomEvent.TrackUnsubscribed -> if (event.track === remoteVideoTrack) {
                updateRemoteVideoTrack(null)
            }
            is RoomEvent.TrackUnpublished -> {
                // The local microphone was unpublished; during recovery, the wait for a republish
                // is armed only if that publication was not muted.
                if (
                    event.participant == room?.localParticipant &&
                    event.publication.source == Track.Source.MICROPHONE
                ) {
                    microphonePublication = event.publication as? LocalTrackPublication
                    if (attempts.recovering(attempt)) {
                        awaitingMicrophoneRepublish = microphonePublication?.muted == false
                    }
                    if (!microphoneExpected()) silenceExistingMicrophone(room)
                }
                if (
                    event.publication.source == Track.Source.CAMERA &&
                    event.participant is RemoteParticipant &&
                    isExpectedPeer(event.participant)
                ) updateRemoteVideoTrack(null)
            }
            is RoomEvent.DataReceived -> {
                // Data from any participant other than the expected peer is dropped, ending the
                // whole handler for this event.
                if (event.participant?.identity?.value != expectedPeerIdentity) return
                if (event.topic == "aiyu.call.heartbeat.v1") handleRemoteHeartbeat(event.data)
                else if (event.topic == SYSTEM_PHONE_TOPIC) {
                    // The first byte carries the peer's phone-call state; an empty payload gives
                    // null, and null is ignored.
                    handleRemoteSystemCallState(event.data.firstOrNull()?.toInt())
                }
            }
            is RoomEvent.TrackSubscribed -> {
                if (isExpectedPeer(event.participant) && event.publication.source == Track.Source.MICROPHONE) {
                    callEvidence?.event("remote_subscribed", "sdk", null, null)
                }
                if (
                    isExpectedPeer(event.participant) &&
                    event.publication.source == Track.Source.CAMERA &&
                    !event.publication.muted &&
                    event.track is VideoTrack
                ) {
                    updateRemoteVideoTrack(event.track as VideoTrack)
                }
            }
            is RoomEvent.ConnectionQualityChanged -> {
                // Null means the participant is neither local nor the room's current peer object,
                // so nothing is reported.
                val quality = notifyCurrentQuality(event.participant) ?: return
                if (quality == NETWORK_QUALITY_POOR || quality == NETWORK_QUALITY_LOST) {
                    val now = SystemClock.elapsedRealtime()
                    // Diagnostics for poor or lost quality are limited to one per 10 s; the
                    // listener still hears every change.
                    if (now - lastQualityDiagnosticAtMs >= 10_000L) {
                        lastQualityDiagnosticAtMs = now
                        diagnostic(
                            if (quality == NETWORK_QUALITY_LOST) "quality_lost" else "quality_poor",
                            attempt,
                        )
                    }
                }
            }
            is RoomEvent.Reconnecting -> {
                // Remember the microphone publication so it can be republished once the SDK reconnects.
                finishRecoveryBudget()
                // The room's current publication replaces the stored one when it exists; otherwise
                // the last known publication is kept.
                room?.localParticipant?.getTrackPublication(Track.Source.MICROPHONE)?.let {
                    microphonePublication = it
                }
                // A republish is expected only for a publication that was live (unmuted) when the
                // SDK began reconnecting.
                awaitingMicrophoneRepublish = microphonePublication?.muted == false
                attempts.sdkRecovery(attempt, started = true)
                diagnostic("sdk_reconnecting", attempt)
                audioVisualizer.clear()
                listener?.onRemoteSnapshot(false)
                listener?.onReconnectStateChanged(true, STATE_RECONNECTING, 0, currentRoom)
            }
            is RoomEvent.Reconnected -> {
                // The RTC configuration is reapplied in a separate coroutine, so the rest of this
                // event is handled without waiting for it.
                scope.launch { rtcSession?.reapply() }
                attempts.sdkRecovery(attempt, started = false)
                val activeRoom = room ?: return
                callEvidence?.evidence?.participant(activeRoom.localParticipant.sid.value)
                callEvidence?.event("connected", "sdk", null, null)
                diagnostic("sdk_transport_restored", attempt)
                syncRemoteParticipants(activeRoom)
                syncVideoTracks(activeRoom)
                applyAudioRoute()
                listener?.onReconnectStateChanged(false, STATE_CONNECTED, 0, currentRoom)
                if (localJoined) {
                    // Rejoin success is reported only when the gate grants the ready claim for
                    // this attempt again.
                    if (attempts.claimReady(attempt)) {
                        recoveryAttempts = 0
                        listener?.onRejoinRoomSuccess(currentRoom, currentIdentity)
                    }
                    applyPendingMicrophoneToPublishedTrack()
                    // A muted publication that was not republished needs the user
                    // to restore the microphone.
                    if (
                        pendingMicrophoneIntent &&
                        microphoneExpected() &&
                        activeRoom.localParticipant.getTrackPublication(Track.Source.MICROPHONE) == null &&
                        microphonePublication?.muted == true
                    ) {
                        microphoneEnabled = false
                        pendingMicrophoneIntent = false
                        listener?.onMicrophoneRestoreRequiresUserAction()
                    }
                }
            }
            is RoomEvent.Disconnected -> handleDisconnected(event, attempt)
            is RoomEvent.FailedToConnect -> L.e(TAG, "failed to connect event room=$currentRoom, error=${event.error.message}")
            else -> Unit
        }
        // For mute, unpublish and unsubscribe events, the affected track is passed as excluded,
        // because the room may still list it while the event is handled.
        when (event) {
            is RoomEvent.TrackMuted -> syncAudioVisualization(excludedLocal = event.publication.track)
            is RoomEvent.TrackPublished,
            is RoomEvent.TrackSubscribed,
            is RoomEvent.TrackUnmuted,
            is RoomEvent.TrackPublicationFailed,
            is RoomEvent.Reconnected -> syncAudioVisualization()
            is RoomEvent.TrackUnpublished -> syncAudioVisualization(excludedLocal = event.publication.track)
            is RoomEvent.TrackUnsubscribed -> syncAudioVisualization(excludedLocal = event.track)
            is RoomEvent.ParticipantDisconnected -> syncAudioVisualization(excludedRemote = event.participant)
            else -> Unit
        }
    }

    /**
     * Sorts an unexpected disconnect. Duplicate identity retires the controller; reasons that
     * CallDisconnectPolicy marks unrecoverable end the call; anything else schedules manual
     * recovery after the join, or an initial retry before it.
     */
    private fun handleDisconnected(event: RoomEvent.Disconnected, attempt: CallAttemptGate.Attempt) {
        if (current(attempt, event.room)) callEvidence?.event(
            "sdk_disconnected",
            "sdk",
            if (event.reason.name == "JOIN_FAILURE") "join_failed" else event.reason.name.lowercase(),
            null,
        )
        // CLIENT_INITIATED comes from this controller's own disconnect in disposeActiveRoom, so it
        // is not treated as a failure.
        if (closing || event.reason == DisconnectReason.CLIENT_INITIATED) return
        if (!current(attempt, event.room)) return
        audioVisualizer.clear()
        attempts.sdkRecovery(attempt, started = false)
        // Another session with the same identity has taken over the room, so this one is closed
        // instead of fighting for it.
        if (event.reason == DisconnectReason.DUPLICATE_IDENTITY) {
            diagnostic("terminal_duplicate_identity", attempt)
            val previousRoom = currentRoom
            val cleanupGeneration = generation.get()
            closing = true
            retired = true
            attempts.close()
            try {
                listener?.onLocalSessionRetired(previousRoom)
            } finally {
                // The listener may start a replacement synchronously. Dispose
                // the retired attempt only if no replacement incremented the
                // controller generation.
                if (generation.get() == cleanupGeneration) release()
            }
            return
        }
        if (!CallDisconnectPolicy.recoverable(event.reason)) {
            diagnostic("terminal_${event.reason.name.lowercase()}", attempt)
            endFailedConnection()
            return
        }
        val reason = event.reason.name
        val message = BaseApp.inst().getString(R.string.voice_connection_failed)
        L.e(TAG, "unexpected disconnect room=$currentRoom, reason=${event.reason}, error=$reason")
        // Before the local join, a retry is allowed only if the transport never connected;
        // otherwise the join fails with -3.
        if (localJoined) scheduleManualRecovery(attempt, reason) else retryInitialJoin(attempt, -3, message, !initialTransportConnected)
    }

    /**
     * Replaces the attempt, disposes the room while keeping media intent, waits
     * MANUAL_RECOVERY_DELAYS_MS[n], fetches a new token and rejoins in a nested job. Any failure
     * in that chain schedules the next step. A fourth call after three failed attempts ends the
     * call, and the 45 s recovery budget started here can end it sooner.
     */
    internal fun scheduleManualRecovery(previous: CallAttemptGate.Attempt, reason: String) {
        if (!current(previous)) return
        // An attempt already marked as recovering is not scheduled twice.
        if (attempts.recovering(previous)) return
        startRecoveryBudget()
        // Example: with three delays, calls one to three schedule rejoins after 2 s, 4 s and 4 s;
        // the next call ends the call.
        if (recoveryAttempts >= MANUAL_RECOVERY_DELAYS_MS.size) {
            reportAnomaly("reconnect_failed", "attempt_limit_reached")
            endFailedConnection()
            return
        }
        // From here on, results that belong to the previous attempt fail current().
        val attempt = attempts.replace(previous) ?: return
        currentAttempt = attempt
        recoveryAttempts += 1
        val expectedGeneration = generation.get()
        val roomId = currentRoom
        val identity = currentIdentity
        val delayMs = MANUAL_RECOVERY_DELAYS_MS[recoveryAttempts - 1]
        diagnostic("manual_recovery_scheduled", attempt)
        L.w(TAG, "manual recovery attempt=${attempt.id}, reason=$reason")
        listener?.onReconnectStateChanged(true, STATE_RECONNECTING, -3, roomId)
        // Drop the obsolete token request and the current room before the delayed rejoin.
        tokenClient.cancel()
        recoveryJob?.cancel()
        disposeActiveRoom(preserveMediaIntent = true)
        // The generation and room id are captured, so a release or a new call during the delay
        // abandons this recovery.
        recoveryJob = scope.launch {
            try {
                delay(delayMs)
                if (closing || generation.get() != expectedGeneration || currentRoom != roomId) {
                    return@launch
                }
                if (roomId == null || identity == null) return@launch
                // A token fetch failure schedules the next attempt, which uses the next delay or
                // ends the call once the delays are used up.
                val grant = tokenClient.fetch(expectedGeneration, roomId, identity).getOrElse { error ->
                    diagnostic("manual_recovery_token_failed", attempt)
                    reportAnomaly("reconnect_failed", "token_unavailable", note = error.message, cause = error)
                    if (current(attempt)) scheduleManualRecovery(attempt, "token_unavailable")
                    return@launch
                }
                if (
                    closing ||
                    !current(attempt) ||
                    !attempts.swapGrant(attempt, grant.server.value, grant.token.value)
                ) {
                    return@launch
                }
                // The rejoin runs as a separate job stored in recoveryJob, so release or a later
                // recovery can cancel it after the outer job has finished.
                recoveryJob = scope.launch {
                    try {
                        disposeActiveRoom(preserveMediaIntent = true)
                        val newRoom = LiveKit.create(
                            appContext = BaseApp.inst(),
                            options = RoomOptions(
                                adaptiveStream = true,
                                dynacast = true,
                            ),
                            overrides = LiveKitOverrides(audioOptions = audioLevelOptions()),
                        )
                        // Events of the rejoined room are handled under the new attempt.
                        eventJob = scope.launch {
                            newRoom.events.collect { event ->
                                handleRoomEvent(event, attempt)
                            }
                        }
                        room = newRoom
                        configureRoomAfterCreate(newRoom)
                        rtcSession = createRtcSession(newRoom, URL(grant.server.value), grant.token.value, grant.rtcConfig)
                        rtcSession?.start()
                        // Connects without audio; the microphone is published explicitly below,
                        // only when it is expected.
                        newRoom.connect(
                            url = grant.server.value,
                            token = grant.token.value,
                            options = ConnectOptions(audio = false),
                        )
                        // The same checks run again after the suspending connect, because the call
                        // may have been released or replaced meanwhile.
                        if (
                            closing ||
                            !current(attempt, newRoom) ||
                            !attempts.swapGrant(attempt, grant.server.value, grant.token.value)
                        ) {
                            return@launch
                        }
                        localJoined = true
                        if (!attempts.touch(attempt)) return@launch
                        initialTransportConnected = true
                        callEvidence?.evidence?.participant(newRoom.localParticipant.sid.value)
                        applyAudioRoute()
                        if (microphoneExpected()) {
                            newRoom.localParticipant.setMicrophoneEnabled(true)
                            notifyMicrophoneDiagnostic(newRoom, "startup_publish_after_delayed_reconnect")
                            tuneMicrophonePublication(newRoom)
                        }
                        syncRemoteMediaReadiness(newRoom)
                        if (newRoom.localParticipant.getTrackPublication(Track.Source.MICROPHONE) != null) {
                            callEvidence?.event("local_published", "sdk", null, null)
                        }
                        listener?.onReconnectStateChanged(false, 4, 0, roomId)
                        diagnostic("manual_recovery_connected", attempt)
                        syncRemoteParticipants(newRoom)
                        syncVideoTracks(newRoom)
                        syncAudioVisualization()
                        // The recovery counter resets and rejoin success is reported only when the
                        // gate grants the ready claim for this attempt.
                        if (attempts.claimReady(attempt)) {
                            recoveryAttempts = 0
                            syncAudioVisualization()
                            listener?.onRejoinRoomSuccess(roomId, identity)
                        }
                    } catch (cancelled: CancellationException) {
                        if (current(attempt)) {
                            disposeActiveRoom(preserveMediaIntent = true)
                            scheduleManualRecovery(attempt, "reconnect_cancelled")
                        }
                    } catch (error: Throwable) {
                        if (current(attempt)) {
                            diagnostic("manual_recovery_failed", attempt)
                            reportAnomaly("reconnect_failed", "join_rejected", note = error.message, cause = error)
                            disposeActiveRoom(preserveMediaIntent = true)
                            scheduleManualRecovery(attempt, if (isConnectionTimeout(error)) "connect_timeout" else "reconnect_failed")
                        }
                    }
                }
            } finally {
                // Clears recoveryJob only while it still points at this coroutine, so the nested
                // rejoin job stored above is not lost.
                if (recoveryJob === kotlinx.coroutines.currentCoroutineContext()[kotlinx.coroutines.Job]) recoveryJob = null
            }
        }
    }

    /**
     * Tears down first and reports the engine error (-3) afterwards, so a listener that starts
     * something new sees a released controller.
     */
    private fun endFailedConnection() {
        release()
        listener?.onEngineError(
            -3,
            BaseApp.inst().getString(R.string.voice_connection_failed),
        )
    }

    /**
     * Describes the active network for diagnostics: none, wifi, cellular, other, or unknown if the
     * query throws.
     */
    private fun networkType(): String = try {
        val manager = connectivityManager
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork)
        when {
            capabilities == null -> "none"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            else -> "other"
        }
    } catch (_: RuntimeException) {
        "unknown"
    }

    /**
     * The ownership test used throughout. The controller must not be closing, the gate must accept
     * the attempt, and the room, when given, must be the live one. Before the join, the initial
     * budget must not be spent. The call's tokens and user must still match the signed-in
     * certificate. On a credential mismatch it also starts a release with onEngineError(-3).
     */
    internal fun current(attempt: CallAttemptGate.Attempt, activeRoom: Room? = null): Boolean {
        if (closing || !attempts.current(attempt) || (activeRoom != null && activeRoom !== room)) return false
        // Once the initial budget reaches zero, no result that arrives before the join counts.
        if (!localJoined && initialRetry?.remainingMs == 0L) return false
        if (callAuth == (BaseApp.inst().loginCertificate?.imToken ?: "") &&
            callChatAuth == (BaseApp.inst().loginCertificate?.chatToken ?: "") &&
            currentIdentity == (BaseApp.inst().loginCertificate?.userID ?: "")
        ) return true
        // The signed-in credentials no longer match this call's; end it.
        scope.launch {
            if (!closing && attempts.current(attempt)) {
                release(); listener?.onEngineError(-3, "")
            }
        }
        return false
    }

    /**
     * Reports the state now in effect, not necessarily the one first requested, because intent can
     * change while the request waits.
     */
    private fun completePendingMicrophone() {
        val callback = pendingMicrophoneCallback
        pendingMicrophoneCallback = null
        pendingMicrophoneIntent = false
        callback?.onSuccess(microphoneEnabled)
    }

    /**
     * Capturing the generation keeps a stale timer from ending a different call
     * after the generation has moved on.
     */
    private fun startRecoveryBudget() {
        // The budget starts at the first manual recovery and is not restarted by later ones; it
        // runs for 45 s in total.
        if (recoveryDeadlineJob != null) return
        val attemptGeneration = generation.get()
        recoveryDeadlineJob = scope.launch {
            delay(RecoveryDeadlineMs)
            if (!closing && generation.get() == attemptGeneration) {
                currentAttempt?.let { diagnostic("recovery_deadline", it, RecoveryDeadlineMs) }
                reportAnomaly("reconnect_failed", "total_recovery_deadline")
                endFailedConnection()
            }
        }
    }

    private fun finishRecoveryBudget() {
        recoveryDeadlineJob?.cancel(); recoveryDeadlineJob = null
    }

    /**
     * An empty expected identity matches nobody, so nothing counts as the peer after release.
     */
    internal fun isExpectedPeer(participant: Participant): Boolean =
        expectedPeerIdentity.isNotEmpty() && participant.identity?.value == expectedPeerIdentity

    /**
     * The peer counts as ready when the room is connected and the expected peer is ACTIVE or has a
     * subscribed microphone audio track.
     */
    private fun remoteAudioReady(activeRoom: Room): Boolean =
        activeRoom.state == Room.State.CONNECTED &&
            activeRoom.remoteParticipants.values.any { participant ->
                isExpectedPeer(participant) &&
                    (participant.state == Participant.State.ACTIVE ||
                        participant.trackPublications.values.any { it.source == Track.Source.MICROPHONE && it.subscribed && it.track is AudioTrack })
            }

    private fun syncRemoteMediaReadiness(activeRoom: Room) {
        // Called on each qualifying event, so onRemoteMediaReady can fire more than once per call.
        if (remoteAudioReady(activeRoom)) listener?.onRemoteMediaReady()
    }

    /**
     * Binds the level meters to the live local microphone track and to the
     * expected peer's subscribed, unmuted microphone track. The meters are
     * cleared while closing, before the local join and during recovery.
     */
    private fun syncAudioVisualization(
        excludedLocal: Track? = null,
        excludedRemote: Participant? = null
    ) {
        val activeRoom = room
        if (closing || !localJoined || activeRoom == null || currentAttempt?.let(attempts::recovering) == true) {
            audioVisualizer.clear(); return
        }
        // The local meter is bound only when the microphone should be live and no republish is
        // awaited.
        val local = if (microphoneExpected() && !awaitingMicrophoneRepublish)
            activeRoom.localParticipant.getTrackPublication(Track.Source.MICROPHONE)
                ?.track?.takeIf { it !== excludedLocal } as? AudioTrack
        else null
        val remote = activeRoom.remoteParticipants.values.firstOrNull {
            isExpectedPeer(it) && it !== excludedRemote
        }?.trackPublications?.values?.firstNotNullOfOrNull {
            (it.track as? AudioTrack)?.takeIf { track ->
                it.source == Track.Source.MICROPHONE && it.subscribed && !it.muted && track !== excludedLocal
            }
        }
        audioVisualizer.bind(local, remote)
    }

    /**
     * Publishes the desired microphone state, repeating the publish until the
     * desired state no longer changes while it is being applied.
     */
    internal suspend fun applyDesiredMicrophone(activeRoom: Room, attempt: CallAttemptGate.Attempt) {
        microphoneMutex.withLock {
            // Example: while publishing with the microphone on, the user mutes; the state differs
            // afterwards, so the loop publishes again with false.
            while (current(attempt, activeRoom) && !attempts.recovering(attempt)) {
                val expected = microphoneExpected()
                diagnostic("microphone_publish_start", attempt)
                val success = activeRoom.localParticipant.setMicrophoneEnabled(expected)
                // Ownership is lost during the SDK call, so a CancellationException is thrown; the
                // connect catch rethrows it or drops it on its ownership check.
                if (!current(attempt, activeRoom)) throw CancellationException("Retired microphone operation")
                // The SDK reported failure; AudioNotReady carries the stage code that the connect
                // catch block reports.
                if (!success) throw AudioNotReady("local_audio_publish_failed")
                microphonePublication = activeRoom.localParticipant
                    .getTrackPublication(Track.Source.MICROPHONE)
                // Repeat if the desired state changed while publishing.
                if (microphoneExpected() == expected) {
                    diagnostic("microphone_publish_done", attempt)
                    syncAudioVisualization()
                    return
                }
            }
            // Reached when the attempt is no longer current or has entered recovery before a
            // stable publish.
            throw CancellationException("Retired microphone operation")
        }
    }

    /**
     * Silences the existing local microphone track, preferring the publication
     * currently held by the room.
     */
    private fun silenceExistingMicrophone(activeRoom: Room?) {
        microphonePublication = activeRoom?.localParticipant?.getTrackPublication(Track.Source.MICROPHONE)
            ?: microphonePublication
        microphonePublication?.track?.setEnabled(false)
        syncAudioVisualization()
    }

    private fun applyPendingMicrophoneToPublishedTrack() {
        // Nothing happens when no intent is pending or a republish is still awaited; the intent
        // stays for a later call.
        if (!pendingMicrophoneIntent || awaitingMicrophoneRepublish) return
        val activeRoom = room ?: return
        val publication = activeRoom.localParticipant
            .getTrackPublication(Track.Source.MICROPHONE) ?: return
        microphonePublication = publication
        // Both the publication's muted flag and the track's enabled state follow
        // microphoneExpected(), so a phone call keeps the microphone silent whatever the user
        // chose.
        publication.muted = !microphoneExpected()
        publication.track?.setEnabled(microphoneExpected())
        syncAudioVisualization()
        completePendingMicrophone()
    }

  /**
   * Null when there is no room; otherwise whether a local microphone publication with a track
   * exists.
   */
  private fun localPublicationEvidence(): Boolean? {
    val activeRoom = room ?: return null
    val publication = activeRoom.localParticipant.getTrackPublication(
      Track.Source.MICROPHONE
    )
    return publication?.track != null
  }

  /**
   * Null when there is no room or no microphone publication from the expected peer; true if any of
   * them is subscribed with a track.
   */
  private fun remoteSubscriptionEvidence(): Boolean? {
    val activeRoom = room ?: return null
    val remotes = activeRoom.remoteParticipants?.values ?: return null
    val publications = remotes
      .filter { isExpectedPeer(it) }
      .flatMap { it.trackPublications.values }
      .filter { it.source == Track.Source.MICROPHONE }
    if (publications.isEmpty()) return null
    return publications.any { publication ->
      publication.subscribed && publication.track != null
    }
  }

  /**
   * Records a local trace and, with client diagnostics on, a recovery event. For the listed stages
   * it also records RTC candidate and audio stats, and returns that Future, or null otherwise.
   * call_evidence_sample records only the stats.
   */
  internal fun diagnostic(
      stage: String,
      attempt: CallAttemptGate.Attempt,
      elapsed: Long = -1,
  ): Future<*>? {
    localTrace(stage, attempt, room)
    if (!ClientDiagnostics.enabled()) return null
    val evidence = callEvidence
    // Deadline stages also write a disconnect_call event into the evidence capture.
    if (stage in setOf("initial_deadline", "recovery_deadline")) {
      evidence?.event(
          "disconnect_call",
          "app",
          "app_deadline",
          null,
      )
    }
    // Captured now, so stats gathered later are attached only if the participant SID has not
    // changed meanwhile.
    val initialParticipantSid = evidence?.evidence?.participantSID()
    val candidateFuture = if (stage in setOf(
            "audio_ready", "sdk_audio_ready", "heartbeat_send_start",
            "heartbeat_send_failed",
            "initial_deadline", "recovery_deadline", "sdk_reconnecting",
            "sdk_transport_restored", "quality_poor", "quality_lost",
            "heartbeat_missing", "call_evidence_sample",
        )
    ) {
      // The room is captured, so the stats callback and its ownership check refer to the room at
      // call time.
      val capturedRoom = room
      RtcCandidateDiagnostics.record(
          room = capturedRoom,
          stage = stage,
          attempt = attempt.id,
          elapsedMs = elapsed,
          observe = { _, stats ->
            val route = when (currentAudioRoute) {
              AudioRoute.SPEAKER -> "speaker"
              AudioRoute.EARPIECE -> "earpiece"
              AudioRoute.BLUETOOTH -> "bluetooth"
              AudioRoute.WIRED_HEADSET -> "wired"
              AudioRoute.UNKNOWN -> "unknown"
            }
            val fields = mutableMapOf<String, Any?>("route" to route)
            runCatching {
              // Example: voice-call volume 5 with a maximum of 10 records outputLevel 0.5; a
              // maximum of 0 skips the field.
              val audio = appContext.getSystemService(Context.AUDIO_SERVICE)
                as AudioManager
              val max = audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)
              if (max > 0) {
                fields["outputLevel"] = audio.getStreamVolume(
                    AudioManager.STREAM_VOICE_CALL
                ).toDouble() / max.toDouble()
              }
            }
            capturedRoom?.remoteParticipants?.values
              ?.filter { isExpectedPeer(it) }
              ?.flatMap { it.trackPublications.values }
              ?.filter { it.source == Track.Source.MICROPHONE }
              ?.singleOrNull()
              ?.let { fields["remoteMuted"] = it.muted }
            evidence?.evidence?.let { callRecord ->
              synchronized(callRecord) {
                val participantSid = callRecord.participantSID()
                // Stats are attributed only if the record's participant SID is still the one seen
                // when diagnostic was called, so a rejoin does not mix sessions.
                if (participantSid == initialParticipantSid) {
                  RtcCandidateDiagnostics.observeAudio(
                      callRecord,
                      stats,
                      fields,
                  )
                }
              }
            }
          },
          current = {
            val authData = BaseApp.inst().loginCertificate
            !closing && attempts.current(attempt) && room === capturedRoom &&
              callAuth == (authData?.imToken ?: "") &&
              callChatAuth == (authData?.chatToken ?: "") &&
              currentIdentity == (authData?.userID ?: "")
          },
      )
    } else {
      null
    }
    // Periodic samples stop after the stats step and do not produce a recovery event.
    if (stage == "call_evidence_sample") return candidateFuture
    CallRecoveryDiagnostics.event(
        context = appContext,
        roomName = currentRoom,
        participantName = attempt.id,
        stage = stage,
        elapsedMs = elapsed,
        localPublication = localPublicationEvidence(),
        remoteSubscription = remoteSubscriptionEvidence(),
        microphoneDenied = !microphoneExpected(),
        route = currentAudioRoute.name,
        networkType = networkType(),
        current = {
          val authData = BaseApp.inst().loginCertificate
          !closing && attempts.current(attempt) &&
            callAuth == (authData?.imToken ?: "") &&
            callChatAuth == (authData?.chatToken ?: "") &&
            currentIdentity == (authData?.userID ?: "")
        },
    )
    return candidateFuture
  }

  internal fun reportAnomaly(
      event: String,
      reason: String,
      source: String? = null,
      clientReason: String = "unknown",
      elapsedMs: Long = -1,
      cause: Throwable? = null,
      note: String? = null,
      phase: String? = null,
  ) {
    // The callers name the anomaly (event), its detail (reason) and where it happened (source,
    // or phase); an optional note is appended to the detail.
    val stage = source ?: phase ?: when (event) {
      "local_audio_publish_failed" -> "microphone"
      "remote_audio_subscribe_failed" -> "subscription"
      "reconnect_failed" -> "reconnect"
      else -> "rtc_join"
    }
    // Example: reportAnomaly("reconnect_failed", "token_unavailable", note = "timeout") sends
    // stage reconnect and detail "token_unavailable: timeout".
    CallRecoveryDiagnostics.report(
        roomName = currentRoom,
        cause = event,
        detail = if (note.isNullOrBlank()) reason else "$reason: $note",
        recoveryAttempts = recoveryAttempts,
        localPublication = localPublicationEvidence(),
        remoteSubscription = remoteSubscriptionEvidence(),
        microphoneDenied = !microphoneExpected(),
        route = currentAudioRoute.name,
        stage = stage,
        clientReason = clientReason,
        elapsedMs = elapsedMs,
        networkType = networkType(),
        throwable = cause,
    )
  }

  /**
   * Samples call evidence every CALL_EVIDENCE_SAMPLE_MS (5 s) for as long as the capture, the
   * attempt and the room stay the same; a previous sampler is cancelled first.
   */
  private fun startEvidenceSamples(
      attempt: CallAttemptGate.Attempt,
      activeRoom: Room,
  ) {
    evidenceSampleJob?.cancel()
    val evidence = callEvidence ?: return
    if (!evidence.current()) return
    fun observing(): Boolean =
      evidence.current() && !closing && attempts.current(attempt) &&
        room === activeRoom
    // Records a sample after each interval while this attempt and room stay active.
    evidenceSampleJob = scope.launch {
      while (observing()) {
        delay(CALL_EVIDENCE_SAMPLE_MS)
        if (!observing()) return@launch
        diagnostic("call_evidence_sample", attempt)
      }
    }
  }

    /**
     * Reconciles remoteIdentities with the expected peers present in the room. Departed identities
     * are reported offline before new ones are reported joined, then the presence snapshot, media
     * readiness and meters are refreshed.
     */
    private fun syncRemoteParticipants(activeRoom: Room) {
        syncConnectionQuality(activeRoom)
        // Only the expected peer counts, and blank identities are dropped, so the set holds at
        // most that one identity.
        val expected = activeRoom.remoteParticipants.values
            .filter(::isExpectedPeer)
            .map(::participantIdentity)
            .filter { it.isNotEmpty() }
            .toSet()
        remoteIdentities.filter { it !in expected }.forEach {
            remoteIdentities.remove(it)
            listener?.onRemoteParticipantOffline(it, 0)
        }
        expected.forEach { identity ->
            if (remoteIdentities.add(identity)) {
                L.i("LiveKitVoiceController", "remote joined room=$currentRoom, identity=$identity")
                listener?.onRemoteParticipantJoined(identity)
            }
        }
        listener?.onRemoteSnapshot(expected.isNotEmpty())
        syncRemoteMediaReadiness(activeRoom)
        syncAudioVisualization()
    }

    /**
     * Maps the SDK quality to 1 good (excellent or good), 2 poor, 3 lost or 0 unknown, and reports
     * it for the local participant or the room's current peer object.
     */
    private fun notifyCurrentQuality(participant: Participant): Int? {
        val activeRoom = room ?: return null
        val local = participant === activeRoom.localParticipant
        if (!local && (participant.identity?.value != expectedPeerIdentity ||
                    activeRoom.remoteParticipants[participant.identity] !== participant)
        ) return null
        // Levels: 0 unknown, 1 good, 2 poor, 3 lost.
        val level = when (participant.connectionQuality) {
            ConnectionQuality.EXCELLENT, ConnectionQuality.GOOD -> NETWORK_QUALITY_GOOD
            ConnectionQuality.POOR -> NETWORK_QUALITY_POOR
            ConnectionQuality.LOST -> NETWORK_QUALITY_LOST
            else -> NETWORK_QUALITY_UNKNOWN
        }
        listener?.onConnectionQualityChanged(local, level, currentRoom)
        return level
    }

    private fun syncConnectionQuality(activeRoom: Room) {
        if (activeRoom !== room) return
        activeRoom.localParticipant?.let { notifyCurrentQuality(it) }
        activeRoom.remoteParticipants.values.forEach { notifyCurrentQuality(it) }
    }

    private fun startFastNetworkMonitoring(activeRoom: Room, requestGeneration: Int) {
        // Restarts monitoring but keeps the heartbeat counters and the phone-call state, so an
        // earlier timeout or interruption carries over.
        stopFastNetworkMonitoring(resetSystemCallState = false, clearHeartbeatState = false)
        localConnectivityLost = false
        registerPhoneStateReceiver()
        runCatching {
            // The default-network callback may fail to register; monitoring then goes on without
            // it, and only the failure is logged.
            connectivityManager.registerDefaultNetworkCallback(networkCallback)
            networkCallbackRegistered = true
            scheduleLocalConnectivityCheck()
        }.onFailure {
            L.w("LiveKitVoiceController", "register network callback failed: ${it.message}")
        }
        heartbeatJob = scope.launch {
            // Loops until the generation moves or stopFastNetworkMonitoring cancels the job.
            // Heartbeats are sent only while joined with a peer present.
            while (isActive && generation.get() == requestGeneration) {
                if (!closing && localJoined && !remoteIdentities.isEmpty()) {
                    try {
                        publishHeartbeat(activeRoom)
                        if (heartbeatSendFailureReported) {
                            heartbeatSendFailureReported = false
                            L.i("LiveKitVoiceController", "heartbeat send recovered room=$currentRoom")
                            CallRecoveryDiagnostics.lifecycle(currentRoom, "heartbeat_send_recovered", "control_channel")
                        }
                    } catch (e: TimeoutCancellationException) {
                        L.w("LiveKitVoiceController", "heartbeat send timeout room=$currentRoom")
                        if (!heartbeatSendFailureReported) {
                            heartbeatSendFailureReported = true
                            CallRecoveryDiagnostics.lifecycle(currentRoom, "heartbeat_send_timeout", "control_channel")
                        }
                    } catch (e: Throwable) {
                        L.w("LiveKitVoiceController", "heartbeat send failed: ${e.message}")
                        if (!heartbeatSendFailureReported) {
                            heartbeatSendFailureReported = true
                            CallRecoveryDiagnostics.lifecycle(currentRoom, "heartbeat_send_failed", "control_channel")
                        }
                    }
                    // The missing-heartbeat check runs on the same tick, after the send.
                    checkRemoteHeartbeatTimeout()
                }
                delay(FAST_HEARTBEAT_INTERVAL_MS)
            }
        }
    }

    /**
     * Sends a two-byte lossy packet on the heartbeat topic within DATA_PUBLISH_TIMEOUT_MS (8 s); a
     * timeout surfaces as TimeoutCancellationException to the loop above.
     */
    internal suspend fun publishHeartbeat(activeRoom: Room) {
        withTimeout(DATA_PUBLISH_TIMEOUT_MS) {
            // Payload: [version, local system call state]
            val payload = ByteArray(2)
            payload[0] = HEARTBEAT_VERSION.toByte()
            payload[1] = systemCallState.toByte()
            activeRoom.localParticipant.publishData(
                data = payload,
                reliability = DataPublishReliability.LOSSY,
                topic = ControlMessage.HEARTBEAT_TOPIC,
            )
        }
    }

    /**
     * Accepts packets whose first byte is HEARTBEAT_VERSION and which hold at least two bytes. It
     * applies the peer's phone-call state from byte 1 and tracks recovery after a timeout.
     */
    private fun handleRemoteHeartbeat(data: ByteArray) {
        if (data.size < 2 ||
            data[0].toInt() != HEARTBEAT_VERSION
        ) {
            // An invalid packet is reported once until stopFastNetworkMonitoring clears the flag.
            if (!heartbeatInvalidReported) {
                heartbeatInvalidReported = true
                CallRecoveryDiagnostics.lifecycle(currentRoom, "heartbeat_invalid", "version_or_size")
            }
            return
        }
        val now = SystemClock.elapsedRealtime()
        // Gap since the previous valid heartbeat. The first one after a reset measures from 0, so
        // the gap is large.
        val interval = now - lastRemoteHeartbeatAtMs
        lastRemoteHeartbeatAtMs = now
        if (data.size >= 2 &&
            data[0].toInt() == HEARTBEAT_VERSION
        ) {
            handleRemoteSystemCallState(data[1].toInt())
        }
        if (!remoteHeartbeatObserved) {
            remoteHeartbeatObserved = true
            CallRecoveryDiagnostics.lifecycle(currentRoom, "heartbeat_received", "v1")
            L.i("LiveKitVoiceController", "call heartbeat active room=$currentRoom")
        }
        if (!remoteHeartbeatLost) {
            remoteHeartbeatRecoveryCount = 0
            return
        }
        // Example: after a timeout, beats at 1 s intervals raise the count to 1, then 2, and the
        // heartbeat is marked recovered; a gap of 2 800 ms or more first resets the count to 0.
        if (interval >= REMOTE_HEARTBEAT_TIMEOUT_MS) {
            remoteHeartbeatRecoveryCount = 0
        }
        remoteHeartbeatRecoveryCount += 1
        if (remoteHeartbeatRecoveryCount < REMOTE_HEARTBEAT_RECOVERY_HEARTBEATS) return
        remoteHeartbeatLost = false
        remoteHeartbeatRecoveryCount = 0
        L.i("LiveKitVoiceController", "remote heartbeat recovered room=$currentRoom")
        CallRecoveryDiagnostics.lifecycle(currentRoom, "heartbeat_recovered", "control_channel")
    }

    /**
     * Marks the heartbeat lost when at least one heartbeat has been seen, a peer is present and 2
     * 800 ms have passed since the last one. With the 1 s loop this is noticed at the first tick
     * after that.
     */
    internal fun checkRemoteHeartbeatTimeout() {
        if (!remoteHeartbeatObserved || remoteHeartbeatLost || remoteIdentities.isEmpty()) return
        val elapsed = SystemClock.elapsedRealtime() - lastRemoteHeartbeatAtMs
        if (elapsed < REMOTE_HEARTBEAT_TIMEOUT_MS) return
        remoteHeartbeatLost = true
        remoteHeartbeatRecoveryCount = 0
        L.w("LiveKitVoiceController", "remote heartbeat timeout room=$currentRoom, elapsedMs=$elapsed")
        CallRecoveryDiagnostics.lifecycle(currentRoom, "heartbeat_missing", "control_channel")
        currentAttempt?.let { attempt -> diagnostic("heartbeat_missing", attempt, elapsed) }
    }

    /**
     * Debounced check of the device network. Each callback cancels the pending check. When no
     * usable network is found, it waits 350 ms and looks again, so a short gap during a network
     * handover is not logged as loss. The result is only recorded in diagnostics.
     */
    private fun scheduleLocalConnectivityCheck() {
        if (closing || !localJoined) return
        localNetworkLossJob?.cancel()
        localNetworkLossJob = scope.launch {
            if (!hasUsableNetwork()) delay(LOCAL_NETWORK_LOSS_CONFIRM_MS)
            if (closing || !localJoined) return@launch
            val available = hasUsableNetwork()
            L.i("LiveKitVoiceController", "local connectivity available=$available, room=$currentRoom")
            when {
                !available && !localConnectivityLost -> {
                    localConnectivityLost = true
                    CallRecoveryDiagnostics.lifecycle(currentRoom, "device_network_unavailable", "diagnostic_only")
                }
                available && localConnectivityLost -> {
                    localConnectivityLost = false
                    CallRecoveryDiagnostics.lifecycle(currentRoom, "device_network_available", "diagnostic_only")
                }
            }
        }
    }

    private fun hasUsableNetwork(): Boolean {
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        // Usable here means the active network declares the INTERNET capability.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /**
     * Stops the heartbeat, the network-loss check, the phone-call recovery, the phone receiver and
     * the network callback. Heartbeat state and phone-call state are reset unless the caller asks
     * to keep them.
     */
    private fun stopFastNetworkMonitoring(
        resetSystemCallState: Boolean = true,
        clearHeartbeatState: Boolean = true,
    ) {
        heartbeatJob?.cancel()
        heartbeatJob = null
        localNetworkLossJob?.cancel()
        localNetworkLossJob = null
        systemCallRecoveryJob?.cancel()
        systemCallRecoveryJob = null
        unregisterPhoneStateReceiver()
        if (networkCallbackRegistered) {
            runCatching { connectivityManager.unregisterNetworkCallback(networkCallback) }
            networkCallbackRegistered = false
        }
        if (clearHeartbeatState) {
            remoteHeartbeatObserved = false
            remoteHeartbeatLost = false
            remoteHeartbeatRecoveryCount = 0
            lastRemoteHeartbeatAtMs = 0L
            heartbeatSendFailureReported = false
            heartbeatInvalidReported = false
            lastQualityDiagnosticAtMs = -10_000L
        }
        localConnectivityLost = false
        if (resetSystemCallState) {
            // Both states return to idle (0) when the session's media intent is not preserved.
            systemCallState = 0
            remoteSystemCallState = 0
        }
    }

    private fun registerPhoneStateReceiver() {
        // Requires READ_PHONE_STATE; registration is skipped when it is missing or the receiver is
        // already registered.
        if (phoneStateReceiverRegistered ||
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_PHONE_STATE) !=
            PackageManager.PERMISSION_GRANTED) {
            L.i("LiveKitVoiceController", "phone state monitor unavailable: permission not granted")
            return
        }
        runCatching {
            // Exported, because the phone-state broadcast comes from the system rather than from
            // this app.
            ContextCompat.registerReceiver(
                appContext,
                phoneStateReceiver,
                IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED),
                ContextCompat.RECEIVER_EXPORTED,
            )
            phoneStateReceiverRegistered = true
            // Reads the phone-call state at registration, so a call already in progress is applied
            // without waiting for a broadcast.
            val initialState = (appContext.getSystemService(Context.TELEPHONY_SERVICE)
                    as TelephonyManager).callState.let { state ->
                when (state) {
                    TelephonyManager.CALL_STATE_OFFHOOK -> SYSTEM_CALL_ACTIVE
                    TelephonyManager.CALL_STATE_RINGING -> SYSTEM_CALL_RINGING
                    else -> SYSTEM_CALL_IDLE
                }
            }
            // Apply the call state already present at registration time.
            handleSystemCallState(initialState)
        }.onFailure {
            L.w("LiveKitVoiceController", "register phone state receiver failed: ${it.message}")
            unregisterPhoneStateReceiver()
        }
    }

    private fun unregisterPhoneStateReceiver() {
        if (!phoneStateReceiverRegistered) return
        runCatching {
            appContext.unregisterReceiver(phoneStateReceiver)
        }
        phoneStateReceiverRegistered = false
    }

    /**
     * Applies a new local phone-call state. It notifies the listener and the peer, then mutes the
     * microphone while a call rings or is active. Once the state is idle again, it restores the
     * microphone after SYSTEM_CALL_RECOVERY_DELAY_MS (800 ms) if the state stays idle and the room
     * is unchanged.
     */
    private fun handleSystemCallState(nextState: Int) {
        if (nextState !in SYSTEM_CALL_IDLE..SYSTEM_CALL_ACTIVE ||
            nextState == systemCallState) return
        systemCallState = nextState
        // A ringing or active call makes the microphone unexpected, so the local meter is unbound
        // at once.
        if (nextState != SYSTEM_CALL_IDLE) syncAudioVisualization()
        systemCallRecoveryJob?.cancel()
        systemCallRecoveryJob = null
        L.i("LiveKitVoiceController", "system call state=$nextState, room=$currentRoom")
        listener?.onSystemCallInterruptionChanged(true, nextState, currentRoom)
        publishSystemCallState(nextState)
        val activeRoom = room ?: return
        val currentAttempt = this.currentAttempt
        // During recovery or while a republish is awaited, the state is recorded as pending intent
        // and the existing track is silenced; the republish applies it later.
        if (currentAttempt?.let { attempts.recovering(it) } == true || awaitingMicrophoneRepublish) {
            pendingMicrophoneIntent = true
            if (nextState != SYSTEM_CALL_IDLE) silenceExistingMicrophone(activeRoom)
            return
        }
        val requestGeneration = generation.get()
        if (nextState != SYSTEM_CALL_IDLE) {
            // Muting goes through the SDK. A failure is only logged, because the heartbeat already
            // tells the peer about the interruption.
            scope.launch {
                runCatching {
                    activeRoom.localParticipant.setMicrophoneEnabled(false)
                }.onFailure {
                    if (it is CancellationException) throw it
                    L.w("LiveKitVoiceController", "mute for system call failed: ${it.message}")
                }
                if (requestGeneration != generation.get() || activeRoom !== room) {
                    return@launch
                }
                syncAudioVisualization()
            }
            return
        }
        // Restoring waits so that a short idle flicker between calls does not restart capture; the
        // job is cancelled if the state changes again.
        systemCallRecoveryJob = scope.launch {
            delay(SYSTEM_CALL_RECOVERY_DELAY_MS)
            if (requestGeneration != generation.get() ||
                systemCallState != SYSTEM_CALL_IDLE ||
                activeRoom !== room) return@launch
            runCatching {
                recoverLocalMicrophone(activeRoom, requestGeneration)
            }.onFailure {
                if (it is CancellationException) throw it
                L.w("LiveKitVoiceController", "system call microphone recovery failed: ${it.message}")
            }
        }
    }

    /**
     * Sends the new state at once in the heartbeat format (version byte, then state byte) instead
     * of waiting for the next heartbeat tick. Failures are logged only while the generation is
     * unchanged.
     */
    private fun publishSystemCallState(state: Int) {
        val activeRoom = room ?: return
        val requestGeneration = generation.get()
        scope.launch {
            try {
                withTimeout(DATA_PUBLISH_TIMEOUT_MS) {
                    activeRoom.localParticipant.publishData(
                        data = ByteArray(2).apply {
                            this[0] = HEARTBEAT_VERSION.toByte()
                            this[1] = state.toByte()
                        },
                        reliability = DataPublishReliability.LOSSY,
                        topic = ControlMessage.HEARTBEAT_TOPIC,
                    )
                }
            } catch (e: TimeoutCancellationException) {
                if (requestGeneration == generation.get()) {
                    L.w("LiveKitVoiceController", "system call state send timeout room=$currentRoom")
                    CallRecoveryDiagnostics.lifecycle(currentRoom, "system_call_state_send_timeout", "control_channel")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                if (requestGeneration == generation.get()) {
                    L.w("LiveKitVoiceController", "system call state send failed: ${e.message}")
                    CallRecoveryDiagnostics.lifecycle(currentRoom, "system_call_state_send_failed", "control_channel")
                }
            }
        }
    }

    /**
     * Peer states outside 0..2 and repeats are ignored; the listener is called with local = false.
     */
    private fun handleRemoteSystemCallState(state: Int?) {
        if (state == null || state !in SYSTEM_CALL_IDLE..SYSTEM_CALL_ACTIVE ||
            state == remoteSystemCallState) return
        remoteSystemCallState = state
        L.i("LiveKitVoiceController", "remote system call state=$state, room=$currentRoom")
        listener?.onSystemCallInterruptionChanged(false, state, currentRoom)
    }

    /**
     * New microphone tracks use VOICE_AUDIO_OPTIONS and publish at the speech bitrate with DTX and
     * redundant audio (RED).
     */
    private fun configureAudioDefaults(activeRoom: Room) {
        activeRoom.audioTrackCaptureDefaults = VOICE_AUDIO_OPTIONS
        activeRoom.audioTrackPublishDefaults =
            AudioTrackPublishDefaults(
                audioBitrate = AudioPresets.SPEECH.maxBitrate,
                dtx = true,
                red = true,
            )
    }

    /**
     * Applies the device profile for the current output in a coroutine. The profile decides the
     * loudspeaker, media-output and echo-filter output options and whether the SDK's voice
     * processing is on for every local audio track. Failures other than cancellation are logged
     * and otherwise ignored.
     */
    internal fun refreshVoiceProcessing(activeRoom: Room, requestGeneration: Int) {
        scope.launch {
            runCatching {
                val mediaPanel = VoiceHostController.mediaPanel()
                val manager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                val communicationOutput = manager.communicationDevice
                val outputType = communicationOutput?.type
                val outputStabilization = mediaPanel.applyOutputAudioStabilization(activeRoom)
                val profile = DeviceProfileCatalog.forRoom(
                    activeRoom,
                    currentRoom,
                    outputDeviceType = outputType ?: AudioDeviceInfo.TYPE_UNKNOWN,
                    outputStabilization = outputStabilization,
                    diagnosticContext = appContext,
                )
                @CallCodec val codec = profile.codec
                // The profile is dropped if the session moved on while it was computed, or if its
                // codec does not run at AUDIO_SAMPLE_RATE_HZ (48 000 Hz).
                if (requestGeneration != generation.get() || activeRoom !== room || closing ||
                    audioSampleRateForCodec(codec) != AUDIO_SAMPLE_RATE_HZ) {
                return@launch
                }
                val options = Options(
                    forceLoudSpeaker = profile.forceLoudSpeaker,
                    excludeSystemAudio = false,
                    preferMediaOutput = profile.preferMediaOutput,
                    filterLocalOutputEcho = profile.filterLocalOutputEcho,
                    adjustSubsystemVolume = false,
                )
                mediaPanel.forceSpeaker(requestGeneration, options)
                VoiceHostController.setOutputForceLoudSpeaker(profile.forceLoudSpeaker)
                VoiceHostController.setOutputExcludeSystemAudio(false)
                VoiceHostController.setOutputPreferMediaAudio(profile.preferMediaOutput)
                VoiceHostController.setOutputFilterLocalPlaybackEcho(profile.filterLocalOutputEcho)
                // Echo cancellation, noise suppression and automatic gain control follow the
                // profile's single voiceProcessing flag; the other capture options stay as in
                // VOICE_AUDIO_OPTIONS.
                activeRoom.localParticipant.trackPublications.values.forEach { publication ->
                    (publication.track as? LocalAudioTrack)
                        ?.applyOptions(VOICE_AUDIO_OPTIONS.copy(
                        echoCancellation = profile.voiceProcessing,
                        noiseSuppression = profile.voiceProcessing,
                        autoGainControl = profile.voiceProcessing,
                    ))
                }
                L.i("LiveKitVoiceController", "[PROFILE] applied for codec=$codec, room=$currentRoom " +
                        "outputRoute=0x${Integer.toHexString(outputStabilization.selectedRoute)} " +
                        "outputAssessment=${outputStabilization.assessment} " +
                        "speaker=${profile.forceLoudSpeaker} " +
                        "media=${profile.preferMediaOutput} excludeSystem=false localAecFilter=${profile.filterLocalOutputEcho} " +
                        "ap=${profile.voiceProcessing} voiceProcessing=${profile.voiceProcessing}")
            }.onFailure {
                if (it is CancellationException) throw it
                L.w("LiveKitVoiceController", "apply codec profile failed, room=$currentRoom: ${it.message}")
            }
        }
    }

    // Tries each supported capture mode in order, dropping a failed camera track before the next attempt.
    private suspend fun enableCamera(
        activeRoom: Room,
        operation: Int? = null,
    ): Boolean {
        // The device's camera capability is looked up on the IO dispatcher.
        val capability = withContext(Dispatchers.IO) {
            CallVideoQuality.available(appContext, cameraPosition)
        }
        modes@ for ((modeIndex, mode) in capability.modes.withIndex()) {
            if (modeIndex > 0) {
                // Before each fallback mode, the camera track left by the failed mode is
                // unpublished.
                if (activeRoom !== room || closing) return false
                activeRoom.localParticipant.getTrackPublication(Track.Source.CAMERA)
                    ?.track
                    ?.let { activeRoom.localParticipant.unpublishTrack(it, true) }
            }
            if (activeRoom !== room || closing) return false
            // A newer camera operation makes this one stop between modes.
            if (operation != null && operation != cameraOperationGeneration.get()) return false
            configureVideoDefaults(activeRoom, mode, capability.deviceId)
            val accepted = try {
                activeRoom.localParticipant.setCameraEnabled(true)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                false
            }
            if (accepted) return true
        }
        return false
    }

    /**
     * Sets the capture size and frame rate from the mode and publishes with simulcast at the
     * mode's bitrate. With no mode given, CallVideoQuality.fallback is used.
     */
    private fun configureVideoDefaults(
        activeRoom: Room,
        mode: CallVideoMode = CallVideoQuality.fallback,
        deviceId: String? = null,
    ) {
        val position = cameraPosition
        activeRoom.videoTrackCaptureDefaults =
            LocalVideoTrackOptions(
                deviceId = deviceId,
                position = position,
                captureParams = VideoCaptureParameter(
                    width = mode.width,
                    height = mode.height,
                    maxFps = mode.fps,
                ),
            )
        activeRoom.videoTrackPublishDefaults =
            VideoTrackPublishDefaults(
                videoEncoding = VideoEncoding(mode.bitrate, mode.fps),
                simulcast = true,
                degradationPreference = RtpParameters.DegradationPreference.BALANCED,
            )
    }

    /**
     * Each renderer is released and initialized again against this room, so a renderer set up for
     * an earlier room can be reused.
     */
    private fun initializeVideoRenderers(activeRoom: Room) {
        localVideoRenderer?.let { renderer ->
            runCatching { renderer.release() }
            activeRoom.initVideoRenderer(renderer)
            renderer.setMirror(cameraPosition == CameraPosition.FRONT)
        }
        remoteVideoRenderer?.let { renderer ->
            runCatching { renderer.release() }
            activeRoom.initVideoRenderer(renderer)
            renderer.setMirror(false)
        }
    }

    private fun syncVideoTracks(activeRoom: Room?) {
        updateLocalVideoTrack(activeRoom)
        syncRemoteVideoTrack(activeRoom)
    }

    /**
     * The local track is shown only while cameraEnabled is set and the room has a local camera
     * track; otherwise the preview is cleared.
     */
    private fun updateLocalVideoTrack(activeRoom: Room?) {
        val localTrack = activeRoom?.localParticipant
            ?.getTrackPublication(Track.Source.CAMERA)
            ?.track as? LocalVideoTrack
        if (!cameraEnabled || localTrack == null) {
            setLocalVideoTrack(null)
            return
        }
        setLocalVideoTrack(localTrack)
    }

    private fun setLocalVideoTrack(track: LocalVideoTrack?) {
        val previous = localVideoTrack
        // Re-setting the same track does nothing, so repeated syncs do not re-add the renderer.
        if (previous === track) return
        if (localVideoRenderer != null && previous != null) {
            runCatching { previous.removeRenderer(localVideoRenderer!!) }
        }
        localVideoTrack = track
        localVideoRenderer?.let { renderer ->
            runCatching {
                track?.addRenderer(renderer)
                renderer.setMirror(cameraPosition == CameraPosition.FRONT)
            }.onFailure {
                L.e("LiveKitVoiceController", "attach local camera renderer failed: ${it.message}")
            }
        }
    }

    private fun syncRemoteVideoTrack(activeRoom: Room?) {
        // Picks the first unmuted camera video track of the expected peer; null clears the remote
        // view.
        val remoteTrack = activeRoom?.remoteParticipants
            ?.values
            ?.asSequence()
            ?.filter { isExpectedPeer(it) }
            ?.flatMap { participant ->
                participant.trackPublications.values
                    .asSequence()
                    .mapNotNull { publication -> publication.track?.let { publication to it } }
            }
            ?.firstOrNull { (publication, track) ->
                publication.source == Track.Source.CAMERA &&
                    !publication.muted &&
                    track is VideoTrack
            }
            ?.second as? VideoTrack
        updateRemoteVideoTrack(remoteTrack)
    }

    private fun updateRemoteVideoTrack(track: VideoTrack?) {
        val previous = remoteVideoTrack
        // The listener is told the state even when the track is unchanged, so every sync
        // re-reports it.
        if (previous === track) {
            listener?.onRemoteCameraStateChanged(track != null)
            return
        }
        if (remoteVideoRenderer != null && previous != null) {
            runCatching { previous.removeRenderer(remoteVideoRenderer!!) }
        }
        remoteVideoTrack = track
        if (remoteVideoRenderer != null && track != null) {
            runCatching { track.addRenderer(remoteVideoRenderer!!) }
                .onFailure {
                    L.e("LiveKitVoiceController", "attach remote camera renderer failed: ${it.message}")
                }
        }
        listener?.onRemoteCameraStateChanged(track != null)
    }

    private fun syncVideoRenderers() {
        localVideoRenderer?.let { renderer ->
            localVideoTrack?.addRenderer(renderer)
            renderer.setMirror(cameraPosition == CameraPosition.FRONT)
        }
        remoteVideoRenderer?.let { renderer ->
            remoteVideoTrack?.addRenderer(renderer)
            renderer.setMirror(false)
        }
    }

    private fun cameraUnavailableMessage(): String =
        BaseApp.inst().getString(io.openim.android.ouicalling.R.string.call_camera_unavailable)

    private fun remoteConnected(participant: RemoteParticipant) {
        if (!isExpectedPeer(participant)) return

        // A null result means there is no room or the participant is not the room's current object
        // for that identity, so the join is not reported.
        notifyCurrentQuality(participant) ?: return

        val identity = participantIdentity(participant)
        // A blank identity or one already in the set is not reported again.
        if (identity.isEmpty() || !remoteIdentities.add(identity)) return
        L.i("LiveKitVoiceController", "remote joined room=$currentRoom, identity=$identity")
        listener?.onRemoteParticipantJoined(identity)
    }

    private fun remoteDisconnected(participant: RemoteParticipant, reason: Int) {
        if (!isExpectedPeer(participant)) return

        val current = room
            ?.remoteParticipants
            ?.get(participant.identity)
        // A stale participant object whose identity has already reconnected as a new object does
        // not mark the peer offline.
        if (current != null && current !== participant) return
        listener?.onRemoteSnapshot(false)

        val identity = participantIdentity(participant)
        if (identity.isEmpty() || !remoteIdentities.remove(identity)) return
        L.i("LiveKitVoiceController", "remote offline room=$currentRoom, identity=$identity")
        listener?.onRemoteParticipantOffline(identity, reason)
    }

    /**
     * Falls back to the participant SID when no identity is set.
     */
    private fun participantIdentity(participant: RemoteParticipant): String =
        participant.identity?.value ?: participant.sid.value

    /**
     * Empty without a room or switch handler; devices that map to UNKNOWN are left out.
     */
    fun availableAudioRoutes(): List<AudioRoute> {
        val handler = room?.audioSwitchHandler ?: return emptyList()
        return handler.availableAudioDevices
            .map(::audioRouteOf)
            .filterNot { it == AudioRoute.UNKNOWN }
    }

    interface CameraActionCallback {
        fun onSuccess(enabled: Boolean, frontFacing: Boolean)
        fun onError(error: String)
    }

    interface Listener {
        fun onRemoteParticipantJoined(identity: String) {}

        fun onRemoteMediaReady() {}

        fun onRemoteParticipantOffline(identity: String, reason: Int) {}

        fun onRemoteCameraStateChanged(enabled: Boolean) {}

        fun onRemoteSnapshot(present: Boolean) {}

        fun onLocalCameraStateChanged(enabled: Boolean, frontFacing: Boolean) {}

        fun onAudioLevelChanged(level: Float) {}

        fun onEngineError(code: Int, error: String) {}

        fun onJoinRoomSuccess(room: String, identity: String) {}

        fun onRejoinRoomSuccess(room: String, identity: String) {}

        fun onInitialCallEnded(room: String) {}

        fun onLocalSessionRetired(room: String) {}

        fun onConnectionQualityChanged(local: Boolean, quality: Int, room: String) {}

        fun onFastConnectivityChanged(local: Boolean, connected: Boolean, room: String) {}

        fun onReconnectStateChanged(reconnecting: Boolean, state: Int, reason: Int, room: String) {}

        fun onSystemCallInterruptionChanged(local: Boolean, state: Int, room: String) {}

        fun onMicrophoneRestoreRequiresUserAction() {}
    }

    /**
     * Its code is the anomaly event name that the connect catch block reports.
     */
    private class AudioNotReady(val code: String) : IllegalStateException(code)

    fun selectAudioRoute(route: AudioRoute) {
        /**
         * A route that is not currently available is ignored, leaving the preference unchanged.
         */
        if (route !in availableAudioRoutes()) return
        preferredAudioRoute = route
        speakerEnabled = route == AudioRoute.SPEAKER
        applyAudioRoute()
        room?.let { refreshVoiceProcessing(it, generation.get()) }
    }

    private fun audioRouteOf(device: AudioDevice?): AudioRoute =
        when (device) {
            is AudioDevice.Speakerphone -> AudioRoute.SPEAKER
            is AudioDevice.BluetoothHeadset -> AudioRoute.BLUETOOTH
            is AudioDevice.WiredHeadset -> AudioRoute.WIRED_HEADSET
            is AudioDevice.Earpiece -> AudioRoute.EARPIECE
            else -> AudioRoute.UNKNOWN
        }

    /**
     * Chooses the device for the preferred route if it is available. Otherwise it picks the
     * speakerphone when speakerEnabled is set, or else Bluetooth, then wired, then earpiece.
     * Example: with no preference, speaker off and a wired headset plus earpiece present, the
     * wired headset is selected.
     */
    internal fun applyAudioRoute() {
        val audioSwitch = room?.audioSwitchHandler ?: return
        val devices = audioSwitch.availableAudioDevices
        val selected = devices.firstOrNull { preferredAudioRoute?.let { route -> audioRouteOf(it) == route } == true }
            ?: if (speakerEnabled) {
                devices.firstOrNull { it is AudioDevice.Speakerphone }
            } else {
                devices.firstOrNull { it is AudioDevice.BluetoothHeadset }
                    ?: devices.firstOrNull { it is AudioDevice.WiredHeadset }
                    ?: devices.firstOrNull { it is AudioDevice.Earpiece }
            }
        // A device already selected is not selected again; when no candidate exists, the current
        // selection stays.
        if (selected != null && audioSwitch.selectedAudioDevice != selected) {
            audioSwitch.selectDevice(selected)
            L.i("LiveKitVoiceController", "audio route=${selected.javaClass.simpleName}, speaker=$speakerEnabled")
        }
    }

    /**
     * Bumps the generation before teardown, so in-flight work stops. The held join callback is
     * taken and cleared first, so it is called once, after the release.
     */
    internal fun failInitialJoin(code: Int, error: String?) {
        val callback = pendingCallback
        pendingCallback = null
        generation.incrementAndGet()
        releaseInternal()
        callback?.onError(code, error.orEmpty())
    }

    /**
     * With local tracing on, logs one JSON line describing ownership, room state, peers and
     * microphone flags. Room details are filled in only while the attempt still owns the observed
     * room, and logging errors are swallowed.
     */
    internal fun localTrace(
        stage: String,
        attempt: CallAttemptGate.Attempt?,
        observed: Room?,
        reason: String = ""
    ) {
        if (!CallLocalTrace.enabled()) return
        try {
            val live = observed?.takeIf { ownsForLocalTrace(attempt, it) }
            val microphone = live?.localParticipant?.getTrackPublication(Track.Source.MICROPHONE)
            Log.i(
                "CallLocalQA",
                JSONObject()
                    .put("event", stage)
                    .put("room", currentRoom)
                    .put("owner", System.identityHashCode(this))
                    .put("roomObject", System.identityHashCode(observed))
                    .put("attempt", attempt?.id)
                    .put("generation", generation.get())
                    .put("current", ownsForLocalTrace(attempt, observed))
                    .put("state", live?.state?.name)
                    .put("sid", live?.localParticipant?.sid?.value)
                    .put("peers", JSONArray(live?.remoteParticipants?.values?.map { it.sid.value }.orEmpty()))
                    .put("localPublished", microphone != null)
                    .put("muted", microphone?.muted)
                    .put("microphoneExpected", microphoneExpected())
                    .put("pendingIntent", pendingMicrophoneIntent)
                    .put("awaitingRepublish", awaitingMicrophoneRepublish)
                    .put("reason", reason)
                    .toString()
            )
        } catch (_: Throwable) {
        }
    }

    /**
     * The same checks as current() but without its side effect, so tracing cannot trigger a
     * release.
     */
    internal fun ownsForLocalTrace(
        attempt: CallAttemptGate.Attempt?,
        observed: Room?
    ): Boolean =
        !closing &&
            observed != null &&
            observed == room &&
            attempts.current(attempt) &&
            callAuth == (BaseApp.inst().loginCertificate?.imToken ?: "") &&
            callChatAuth == (BaseApp.inst().loginCertificate?.chatToken ?: "") &&
            currentIdentity == (BaseApp.inst().loginCertificate?.userID ?: "")

    /**
     * Tears down the current room and everything tied to it: jobs, meters, RTC session,
     * monitoring, video tracks and the audio-device listener. With preserveMediaIntent, the camera
     * flag and phone-call state survive for the next room.
     */
    private fun disposeActiveRoom(preserveMediaIntent: Boolean = false) {
        localTrace("dispose_room", currentAttempt, room)
        localQaJob?.cancel()
        localQaJob = null
        evidenceSampleJob?.cancel()
        evidenceSampleJob = null
        if (room != null) callEvidence?.end("cleanup")
        levelMeters.forEach { it.close() }
        audioVisualizer.clear()
        renewalClient.cancel()
        rtcSession?.close()
        rtcSession = null
        initialTransportConnected = false
        val disposing = room
        room = null
        // Abandons any camera operation still running against the room being disposed.
        cameraOperationGeneration.incrementAndGet()
        microphoneChangeJob?.cancel()
        microphoneChangeJob = null
        stopFastNetworkMonitoring(!preserveMediaIntent)
        connectJob?.cancel()
        connectJob = null
        eventJob?.cancel()
        eventJob = null
        setLocalVideoTrack(null)
        updateRemoteVideoTrack(null)
        if (!preserveMediaIntent) {
            cameraEnabled = false
            listener?.onLocalCameraStateChanged(false, cameraPosition == CameraPosition.FRONT)
        }
        // Unregistering, disconnecting and releasing each run on their own, so a failure in one
        // does not skip the rest.
        disposing?.audioSwitchHandler?.unregisterAudioDeviceChangeListener(audioDeviceListener)
        disposing?.let { runCatching { it.disconnect() } }
        disposing?.let { runCatching { it.release() } }
        room = null
        microphonePublication = null
        awaitingMicrophoneRepublish = false
        remoteIdentities.clear()
        listener?.onRemoteSnapshot(false)
    }

    private fun releaseInternal(finishEvidence: Boolean = true) {
        // Set first, so every ownership check fails for work that is still unwinding.
        closing = true
        val microphoneCallback = pendingMicrophoneCallback
        pendingMicrophoneCallback = null
        pendingMicrophoneIntent = false
        // A deferred microphone request is failed, so the caller is not left waiting.
        microphoneCallback?.onError(
            BaseApp.inst().getString(
                io.openim.android.ouicore.R.string.voice_connection_failed
            )
        )
        finishRecoveryBudget()
        attempts.close()
        initialRetry?.close()
        initialRetry = null
        initialDeadlineJob?.cancel()
        initialDeadlineJob = null
        statusClient.cancel()
        latestStatusQuery = ""
        currentAttempt = null
        tokenClient.cancel()
        pendingCallback = null
        pendingJoinToken = null
        recoveryJob?.cancel()
        recoveryJob = null
        disposeActiveRoom()
        if (finishEvidence) callEvidence?.end("cleanup")
        localJoined = false
        recoveryAttempts = 0
        currentRoom = ""
        currentIdentity = ""
        expectedPeerIdentity = ""
        callAuth = ""
        callChatAuth = ""
        cameraOperationGeneration.incrementAndGet()
        detachVideoRenderers()
        // Cancelled last; the steps above still launch nothing after it, and the next join creates
        // a new scope.
        scope.cancel()
    }

    /**
     * A new room's audio processors: one meter's capture processor measures the own microphone,
     * another's render processor the peer's audio; their levels reach the visualizer on the main
     * thread.
     */
    private fun audioLevelOptions(): AudioOptions {
        levelMeters.forEach { it.close() }
        // Index 0 holds the local level and index 1 the remote level. Both sides post to the
        // main-thread scope, so the pair is updated and offered on one thread.
        val levels = floatArrayOf(0f, 0f)
        levelMeters = List(2) { side ->
            RealtimeAudioLevelMeter { level ->
                scope.launch {
                    levels[side] = level
                    audioVisualizer.offer(levels[0], levels[1])
                }
            }
        }
        return AudioOptions(
            audioProcessorOptions = AudioProcessorOptions(
                capturePostProcessor = levelMeters[0].captureProcessor,
                renderPreProcessor = levelMeters[1].renderProcessor,
            )
        )
    }

    /**
     * The louder of the two sides drives the pulse, so either party speaking shows.
     */
    private fun calculateVisualizerPeak(local: Float, remote: Float): Float = max(local, remote)

    /**
     * Rises fast: 60 % of the way to a louder level in one step.
     */
    private fun visualizerAttackCurve(current: Float, target: Float): Float = current + (target - current) * 0.6f

    /**
     * Falls slowly: 15 % of the way to a quieter level in one step, so the pulse fades out.
     */
    private fun visualizerReleaseCurve(current: Float, target: Float): Float = current + (target - current) * 0.15f

    /**
     * The JVM name avoids a clash with getCurrentAudioRoute(), which the property getter would
     * otherwise also be named.
     */
    private val currentAudioRoute: AudioRoute
        @JvmName("currentAudioRouteValue")
        get() = getCurrentAudioRoute()

    private fun retryInitialJoinCallback(attempt: CallAttemptGate.Attempt, code: Int, error: String?): LiveKitTokenClient.Callback =
        LiveKitVoiceControllerRetryInitialJoinCallback(this, attempt, code, error.orEmpty())

    private suspend fun applyMicrophoneChange(activeRoom: Room, attempt: CallAttemptGate.Attempt) =
        MicrophoneStateUpdate(this, activeRoom, attempt)()

    private fun connectSnapshot(attempt: CallAttemptGate.Attempt, activeRoom: Room): () -> Boolean =
        ConnectOwnershipCheck(this, attempt, activeRoom)

    /**
     * Returns a function that applies a new RTC configuration to the given room.
     */
    private fun sessionSupervisor(activeRoom: Room): suspend (PeerConnection.RTCConfiguration) -> Unit =
        { configuration -> applyRtcConfiguration(activeRoom, configuration) }

    private fun renewalCallback(
        attempt: CallAttemptGate.Attempt,
        activeRoom: Room,
        done: (PlatformRtcConfig?) -> Unit
    ): LiveKitTokenClient.Callback = ConnectSessionCallback(this, attempt, activeRoom, done)

    private suspend fun connectEvents(activeRoom: Room, attempt: CallAttemptGate.Attempt, requestGeneration: Int) =
        collectRoomEvents(this, activeRoom, attempt, requestGeneration)

    private suspend fun probeHost(host: String) = prepareTurnTrust(host)

    private suspend fun joinWithin(activeRoom: Room, credentials: LiveKitTokenClient.Credentials, session: PlatformRtcSession) =
        connectRoom(activeRoom, credentials, session)

    private suspend fun microphoneRetry(activeRoom: Room, attempt: CallAttemptGate.Attempt) =
        applyConnectMicrophone(this, activeRoom, attempt)

    private suspend fun recoverLocalMicrophone(activeRoom: Room, requestGeneration: Int) =
        restoreAudioAfterSystemCall(requestGeneration, this, activeRoom)

    /**
     * The per-room setup connect() does after creating a room: audio and video defaults,
     * renderers and the audio-device listener.
     */
    private fun configureRoomAfterCreate(newRoom: Room) {
        configureAudioDefaults(newRoom)
        configureVideoDefaults(newRoom)
        initializeVideoRenderers(newRoom)
        newRoom.audioSwitchHandler?.registerAudioDeviceChangeListener(audioDeviceListener)
    }

    /**
     * TURN session for a rejoin, with the TURN settings that came with the rejoin's grant.
     */
    private fun createRtcSession(newRoom: Room, server: URL, token: String, config: PlatformRtcConfig? = null): PlatformRtcSession {
        // The attempt is captured when the session is created, so its ownership check follows that
        // attempt, not a later one.
        val attempt = currentAttempt
        return PlatformRtcSession(
            config,
            { attempt != null && current(attempt, newRoom) },
            sessionSupervisor(newRoom),
        )
    }

    private fun notifyMicrophoneDiagnostic(activeRoom: Room, stage: String) {
        currentAttempt?.let { diagnostic(stage, it) }
    }

    private fun tuneMicrophonePublication(activeRoom: Room) {
        refreshVoiceProcessing(activeRoom, generation.get())
    }

    /**
     * SupervisorJob keeps one failing child from cancelling the others; Main.immediate runs
     * launches inline when already on the main thread.
     */
    private fun newScope(): CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // The microphone is only expected live when enabled and no system call is interrupting.
    private fun microphoneExpected(): Boolean = microphoneEnabled && systemCallState == SYSTEM_CALL_IDLE

    fun isCameraEnabled(): Boolean = cameraEnabled

    fun setMicrophoneEnabled(enabled: Boolean) {
        setMicrophoneEnabled(enabled, null)
    }


    companion object {
        private const val TAG = "LiveKitVoiceController"
        /**
         * Limit for the join itself in connect.
         */
        private const val CONNECT_TIMEOUT_MS = 30_000L
        private const val HEARTBEAT_TOPIC = "aiyu.call.heartbeat.v1"
        private const val SYSTEM_CALL_TOPIC = "aiyu.call.system-phone.v1"
        const val SYSTEM_CALL_IDLE = 0
        const val SYSTEM_CALL_RINGING = 1
        const val SYSTEM_CALL_ACTIVE = 2
        private const val STATE_CONNECTED = 3
        private const val STATE_RECONNECTING = 4
        private const val HEARTBEAT_VERSION = 1
        private const val LOCAL_NETWORK_LOSS_CONFIRM_MS = 350L
        private const val HEARTBEAT_INTERVAL_MS = 1_000L
        private const val HEARTBEAT_TIMEOUT_MS = 2_800L
        private const val HEARTBEAT_RECOVERY_COUNT = 2
        private const val SYSTEM_CALL_AUDIO_RECOVERY_DELAY_MS = 500L
        private const val AUDIO_RECOVERY_TIMEOUT_MS = 8_000L
        private const val MAX_MANUAL_RECOVERY_ATTEMPTS = 3
        /**
         * Delays before manual recovery attempts one to three; the array's size is the attempt
         * limit.
         */
        private val MANUAL_RECOVERY_DELAYS_MS = longArrayOf(2_000L, 4_000L, 4_000L)
        const val NETWORK_QUALITY_UNKNOWN = 0
        const val NETWORK_QUALITY_GOOD = 1
        const val NETWORK_QUALITY_POOR = 2
        const val NETWORK_QUALITY_LOST = 3
        /**
         * Capture defaults for the microphone; refreshVoiceProcessing later copies them with its
         * own voice-processing flag.
         */
        internal val VOICE_AUDIO_OPTIONS = LocalAudioTrackOptions(
            noiseSuppression = true,
            echoCancellation = true,
            autoGainControl = true,
            typingNoiseDetection = true,
            highPassFilter = true
        )
        const val SYSTEM_PHONE_TOPIC = "aiyu.call.system-phone.v1"
        /**
         * Hard end-to-end recovery budget after which a call that has not
         * recovered is ended.
         */
        private const val RecoveryDeadlineMs = 45_000L
    private const val CALL_EVIDENCE_SAMPLE_MS = 5_000L
        private const val DATA_PUBLISH_TIMEOUT_MS = 8_000L
        internal const val AUDIO_SAMPLE_RATE_HZ = 48_000
        const val FAST_HEARTBEAT_INTERVAL_MS = 1_000L
        /**
         * Time without a peer heartbeat after which the heartbeat counts as lost.
         */
        internal const val REMOTE_HEARTBEAT_TIMEOUT_MS = 2_800L
        /**
         * Heartbeats in a row needed after a loss before it counts as recovered.
         */
        private const val REMOTE_HEARTBEAT_RECOVERY_HEARTBEATS = 2
        private const val SYSTEM_CALL_RECOVERY_DELAY_MS = 800L
    }
}
