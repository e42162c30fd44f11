package io.openim.android.ouicalling.livekit

import android.os.SystemClock
import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKit
import io.livekit.android.RoomOptions
import io.livekit.android.events.DisconnectReason
import io.livekit.android.events.RoomEvent
import io.livekit.android.events.collect
import io.livekit.android.room.Room
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.LocalTrackPublication
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import io.openim.android.ouicore.R
import io.openim.android.ouicore.base.BaseApp
import io.openim.android.ouicore.diagnostics.TemporaryCallDiagnostics
import io.openim.android.ouicore.utils.L
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LiveKitVoiceController(
    private val listener: Listener?,
    private val tokenClient: LiveKitTokenClient,
) {
    interface Listener {
        fun onReconnectStateChanged(
            reconnecting: Boolean,
            healthState: Int,
            error: Int,
            roomId: String?,
        )

        fun onRejoinRoomSuccess(roomId: String?, userId: String?)
        fun onLocalSessionRetired(roomId: String?)

        fun onEngineError(error: Int, message: String)
        fun onRemoteSnapshot(connected: Boolean)
        fun onMicrophoneRestoreRequiresUserAction()
        fun onConnectionQuality(quality: Int)
        fun onSystemCallStateChanged(state: Int)
        fun onCallVideoLink(linked: Boolean)
    }

    private val generation = AtomicInteger(0)
    private val attempts = CallAttemptGate(generation, CallAttemptGate.newScope())
    private var scope = CoroutineScope(Dispatchers.Main.immediate + SupervisorJob())

    private var room: Room? = null
    private var currentRoom: String? = null
    private var currentIdentity: String? = null
    private var expectedPeerIdentity: String? = null
    private var microphoneEnabled = true
    private var pendingMicrophoneIntent = true
    private var localJoined = false
    private var initialTransportConnected = false
    private var remoteVideoTrack: VideoTrack? = null
    private var lastQualityDiagnosticAtMs = 0L
    private val audioVisualizer = CallAudioLevelVisualizer(scope)

    private var closing = false
    private var retired = false
    private var rtcSession: PlatformRtcSession? = null
    internal var currentAttempt: CallAttemptGate.Attempt? = null
        private set
    private var recoveryAttempts = 0
    private var recoveryJob: kotlinx.coroutines.Job? = null
    private var microphonePublication: LocalTrackPublication? = null
    private var awaitingMicrophoneRepublish = false
    private var callEvidence: TemporaryCallDiagnostics.Capture? = null

    /**
     * Returns true if the error or any nested cause is a coroutine timeout or a socket timeout. A
     * null error returns false.
     */
    private fun isConnectionTimeout(error: Throwable?): Boolean {
        var cause: Throwable? = error
        while (cause != null) {
            if (cause is TimeoutCancellationException || cause is SocketTimeoutException) {
                return true
            }
            cause = cause.cause
        }
        return false
    }

    private fun handleRoomEvent(event: RoomEvent, attempt: CallAttemptGate.Attempt) {
        // Readiness is refreshed before the per-event handling below, for connection and
        // participant changes and for any microphone publication change.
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
                    // The desired state stays pending while the track itself is disabled. The
                    // listener must get the user to restore capture.
                    microphoneEnabled = false
                    pendingMicrophoneIntent = true
                    event.track.enabled = false
                    listener?.onMicrophoneRestoreRequiresUserAction()
                }
            }
            is RoomEvent.TrackUnsubscribed -> if (event.track === remoteVideoTrack) {
                updateRemoteVideoTrack(null)
            }
            is RoomEvent.TrackUnpublished -> {
                if (
                    event.participant == room?.localParticipant &&
                    event.publication.source == Track.Source.MICROPHONE
                ) {
                    microphonePublication = event.publication as? LocalTrackPublication
                    if (attempts.recovering(attempt)) {
                        // A republish is awaited only during a recovery attempt, and only if the
                        // unpublished track was not muted.
                        awaitingMicrophoneRepublish = microphonePublication?.muted == false
                    }
                    // If the microphone is not expected to be live, any leftover capture is
                    // silenced even though the publication is gone.
                    if (!microphoneExpected()) silenceExistingMicrophone(room)
                }
                if (
                    event.publication.source == Track.Source.CAMERA &&
                    event.participant is RemoteParticipant &&
                    isExpectedPeer(event.participant)
                ) updateRemoteVideoTrack(null)
            }
            is RoomEvent.DataReceived -> {
                // Data from anyone other than the expected peer is dropped before the topic is
                // checked.
                if (event.participant?.identity?.value != expectedPeerIdentity) return
                if (event.topic == "aiyu.call.heartbeat.v1") handleRemoteHeartbeat(event.data)
                else if (event.topic == SYSTEM_PHONE_TOPIC) {
                    // Only the first byte is read. An empty payload passes null.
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
                val quality = notifyCurrentQuality(event.participant) ?: return
                // Diagnostics for quality values 2 and 3 are throttled to one per 10_000 ms. For
                // example, events at 0 s, 4 s and 11 s log at 0 s and 11 s.
                if (quality == 2 || quality == 3) {
                    val now = SystemClock.elapsedRealtime()
                    if (now - lastQualityDiagnosticAtMs >= 10_000L) {
                        lastQualityDiagnosticAtMs = now
                        diagnostic(
                            if (quality == 3) "quality_lost" else "quality_poor",
                            attempt,
                        )
                    }
                }
            }
            is RoomEvent.Reconnecting -> {
                // Remember the microphone publication so it can be republished once the SDK reconnects.
                finishRecoveryBudget()
                // Keep the previous publication if none is currently published, so its muted flag
                // still decides whether a republish is awaited.
                room?.localParticipant?.getTrackPublication(Track.Source.MICROPHONE)?.let {
                    microphonePublication = it
                }
                awaitingMicrophoneRepublish = microphonePublication?.muted == false
                attempts.sdkRecovery(attempt, started = true)
                diagnostic("sdk_reconnecting", attempt)
                audioVisualizer.clear()
                listener?.onRemoteSnapshot(false)
                listener?.onReconnectStateChanged(true, 4, 0, currentRoom)
            }
            is RoomEvent.Reconnected -> {
                // The session reapply runs in its own coroutine and does not hold up the rest of
                // reconnect handling.
                scope.launch { rtcSession?.reapply() }
                attempts.sdkRecovery(attempt, started = false)
                val activeRoom = room ?: return
                callEvidence?.evidence?.participant(activeRoom.localParticipant.sid.value)
                callEvidence?.event("connected", "sdk", null, null)
                diagnostic("sdk_transport_restored", attempt)
                syncRemoteParticipants(activeRoom)
                syncVideoTracks(activeRoom)
                applyAudioRoute()
                listener?.onReconnectStateChanged(false, 3, 0, currentRoom)
                if (localJoined) {
                    // Success is reported and the recovery budget reset only when claimReady
                    // accepts this attempt.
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
                        // The user must restore a publication that was muted and not republished.
                        // Unlike a failed publish, the pending intent is cleared here.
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
        // This runs after the state updates above, so the visualizer sees the new state. For
        // removals the departing track or participant is passed explicitly.
        when (event) {
            is RoomEvent.TrackMuted -> syncAudioVisualization(track = event.publication.track)
            is RoomEvent.TrackPublished,
            is RoomEvent.TrackSubscribed,
            is RoomEvent.TrackUnmuted,
            is RoomEvent.TrackPublicationFailed,
            is RoomEvent.Reconnected -> syncAudioVisualization()
            is RoomEvent.TrackUnpublished -> syncAudioVisualization(track = event.publication.track)
            is RoomEvent.TrackUnsubscribed -> syncAudioVisualization(track = event.track)
            is RoomEvent.ParticipantDisconnected -> syncAudioVisualization(participant = event.participant)
            else -> Unit
        }
    }

    private fun handleDisconnected(event: RoomEvent.Disconnected, attempt: CallAttemptGate.Attempt) {
        if (current(attempt, event.room)) callEvidence?.event(
            "sdk_disconnected",
            "sdk",
            if (event.reason.name == "JOIN_FAILURE") "join_failed" else event.reason.name.lowercase(),
            null,
        )
        // Evidence is recorded before this check, so even client-initiated or closing disconnects
        // of the current room still leave an "sdk_disconnected" entry.
        if (closing || event.reason == DisconnectReason.CLIENT_INITIATED) return
        // Events from a room or attempt that has since been replaced are ignored here, so a stale
        // room can never trigger recovery or teardown.
        if (!current(attempt, event.room)) return
        audioVisualizer.clear()
        attempts.sdkRecovery(attempt, started = false)
        if (event.reason == DisconnectReason.DUPLICATE_IDENTITY) {
            diagnostic("terminal_duplicate_identity", attempt)
            val previousRoom = currentRoom
            // Snapshot the generation before calling out, so a replacement session started inside
            // the listener can be told apart from this one.
            val cleanupGeneration = generation.get()
            closing = true
            retired = true
            // The session is marked closing and retired before the listener runs, so events
            // arriving meanwhile are ignored.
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
        // Non-recoverable reasons end the call at once, with no retry.
        if (!CallDisconnectPolicy.recoverable(event.reason)) {
            diagnostic("terminal_${event.reason.name.lowercase()}", attempt)
            endFailedConnection()
            return
        }
        val reason = event.reason.name
        val message = BaseApp.inst().getString(R.string.voice_connection_failed)
        L.e(TAG, "unexpected disconnect room=$currentRoom, reason=${event.reason}, error=$reason")
        // A drop after the local join goes through the delayed manual rejoin. A drop before it
        // goes back to the initial-join retry, which is told whether the transport ever came up.
        if (localJoined) scheduleManualRecovery(attempt, reason) else retryInitialJoin(attempt, -3, message, !initialTransportConnected)
    }

    private fun scheduleManualRecovery(previous: CallAttemptGate.Attempt, reason: String) {
        if (!current(previous)) return
        if (attempts.recovering(previous)) return
        startRecoveryBudget()
        // The budget is one try per entry in MANUAL_RECOVERY_DELAYS_MS, so three tries. A
        // successful claimReady resets recoveryAttempts to 0, so only consecutive failures end the
        // call.
        if (recoveryAttempts >= MANUAL_RECOVERY_DELAYS_MS.size) {
            reportAnomaly("reconnect_failed", "attempt_limit_reached")
            endFailedConnection()
            return
        }
        // replace returns null when the previous attempt can no longer be superseded, and then
        // nothing is scheduled.
        val attempt = attempts.replace(previous) ?: return
        currentAttempt = attempt
        recoveryAttempts += 1
        val expectedGeneration = generation.get()
        val roomId = currentRoom
        val identity = currentIdentity
        // recoveryAttempts was already incremented, so the first try waits 2_000 ms, the second
        // 4_000 ms and the third 4_000 ms.
        val delayMs = MANUAL_RECOVERY_DELAYS_MS[recoveryAttempts - 1]
        diagnostic("manual_recovery_scheduled", attempt)
        L.w(TAG, "manual recovery attempt=${attempt.id}, reason=$reason")
        listener?.onReconnectStateChanged(true, 4, -3, roomId)
        // Drop the obsolete token request and the current room before the delayed rejoin.
        tokenClient.cancel()
        recoveryJob?.cancel()
        disposeActiveRoom(preserveMediaIntent = true)
        recoveryJob = scope.launch {
            try {
                delay(delayMs)
                // After the delay, give up quietly if the controller is closing, a newer session
                // bumped the generation, or the room changed while waiting.
                if (closing || generation.get() != expectedGeneration || currentRoom != roomId) {
                    return@launch
                }
                if (roomId == null || identity == null) return@launch
                val grant = tokenClient.fetch(expectedGeneration, roomId, identity).getOrElse { error ->
                    diagnostic("manual_recovery_token_failed", attempt)
                    reportAnomaly("reconnect_failed", "token_unavailable", note = error.message, cause = error)
                    // A token failure reschedules through this same method, so it uses up another
                    // slot of the attempt budget.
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
                recoveryJob = scope.launch {
                    try {
                        // Dispose again here, since a room may have been attached between
                        // scheduling and this point.
                        disposeActiveRoom(preserveMediaIntent = true)
                        val newRoom = LiveKit.create(
                            appContext = BaseApp.inst(),
                            options = RoomOptions(
                                adaptiveStream = true,
                                dynacast = true,
                            ),
                        )
                        // Events are collected before connect, so Connected and early participant
                        // events are not missed. Each event carries this attempt, so a later
                        // replacement makes them stale.
                        scope.launch {
                            newRoom.events.collect { event ->
                                handleRoomEvent(event, attempt)
                            }
                        }
                        // The room is published before connect, so event handlers running during
                        // the handshake resolve `room` to this instance.
                        room = newRoom
                        configureRoomAfterCreate(newRoom)
                        rtcSession = createRtcSession(newRoom, URL(grant.server.value), grant.token.value)
                        rtcSession?.start(emptyList())
                        newRoom.connect(
                            url = grant.server.value,
                            token = grant.token.value,
                            options = ConnectOptions(audio = false),
                        )
                        // connect suspends, so closing, the current attempt and the grant must all
                        // be checked again before any state is touched.
                        if (
                            closing ||
                            !current(attempt, newRoom) ||
                            !attempts.swapGrant(attempt, grant.server.value, grant.token.value)
                        ) {
                            return@launch
                        }
                        // This is set before touch, so any later disconnect of this room goes to
                        // manual recovery rather than the initial-join retry.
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
                        if (attempts.claimReady(attempt)) {
                            recoveryAttempts = 0
                            syncAudioVisualization()
                            listener?.onRejoinRoomSuccess(roomId, identity)
                        }
                    } catch (cancelled: CancellationException) {
                        // Cancellation reschedules only while this attempt is still current. A
                        // cancel caused by a replacing attempt ends silently.
                        if (current(attempt)) {
                            disposeActiveRoom(preserveMediaIntent = true)
                            scheduleManualRecovery(attempt, "reconnect_cancelled")
                        }
                    } catch (error: Throwable) {
                        // Timeouts are reported separately from other failures.
                        // isConnectionTimeout walks the whole cause chain, so wrapped timeouts
                        // count too.
                        if (current(attempt)) {
                            diagnostic("manual_recovery_failed", attempt)
                            reportAnomaly("reconnect_failed", "join_rejected", note = error.message, cause = error)
                            disposeActiveRoom(preserveMediaIntent = true)
                            scheduleManualRecovery(attempt, if (isConnectionTimeout(error)) "connect_timeout" else "reconnect_failed")
                        }
                    }
                }
            } finally {
                // The inner launch replaces recoveryJob before this outer coroutine ends, so the
                // handle is cleared only when it still points at this coroutine. That way the
                // running connect job stays cancellable.
                if (recoveryJob === kotlinx.coroutines.currentCoroutineContext()[kotlinx.coroutines.Job]) recoveryJob = null
            }
        }
    }

    private fun endFailedConnection() {
        release()
        listener?.onEngineError(
            -3,
            BaseApp.inst().getString(R.string.voice_connection_failed),
        )
    }

    private companion object {
        const val TAG = "LiveKitVoiceController"
        const val SYSTEM_PHONE_TOPIC = "aiyu.call.system-phone.v1"
        /**
         * One entry per manual recovery try. The size sets the try limit.
         */
        val MANUAL_RECOVERY_DELAYS_MS = longArrayOf(2_000L, 4_000L, 4_000L)
    }
}
