package io.openim.android.ouicalling.livekit

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioPresets
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.participant.ConnectionQuality
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.DataPublishReliability
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.openim.android.ouicore.utils.L
import java.util.LinkedHashSet
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class LiveKitVoiceController(
    private val appContext: Context,
    private val listener: Listener?,
) {
    var room: Room? = null
    /**
     * Async work captures this value and compares it afterwards, so results from an earlier call
     * or room are discarded.
     */
    val generation = AtomicInteger(0)

    var closing = false
    var currentRoom: String? = null
    var currentAttempt: CallAttemptGate.Attempt? = null
    private val attempts = CallAttemptGate()
    private lateinit var scope: CoroutineScope

    private var expectedPeerIdentity: Participant.Identity? = null
    private val remoteIdentities = LinkedHashSet<String>()

    private var localJoined = false
    private var heartbeatJob: Job? = null
    private var lastRemoteHeartbeatAtMs = 0L
    private var remoteHeartbeatObserved = false
    private var remoteHeartbeatLost = false
    private var remoteHeartbeatRecoveryCount = 0
    private var heartbeatSendFailureReported = false
    private var heartbeatInvalidReported = false
    private var lastQualityDiagnosticAtMs = -10_000L
    private var localNetworkLossJob: Job? = null
    private var localConnectivityLost = false
    private val connectivityManager =
        appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private var networkCallbackRegistered = false
    private var systemCallState = 0
    private var remoteSystemCallState = 0
    private var systemCallRecoveryJob: Job? = null
    private var awaitingMicrophoneRepublish = false
    private var pendingMicrophoneIntent = false
    private var phoneStateReceiverRegistered = false

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            localConnectivityLost = false
            L.i("LiveKitVoiceController", "local network available room=$currentRoom")
            CallRecoveryDiagnostics.lifecycle(currentRoom, "device_network_available", "diagnostic_only")
        }

        override fun onLost(network: Network) {
            L.w("LiveKitVoiceController", "local network lost room=$currentRoom")
            CallRecoveryDiagnostics.lifecycle(currentRoom, "device_network_lost", "diagnostic_only")
            scheduleLocalConnectivityCheck()
        }
    }

    private val phoneStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Only phone-state broadcasts are handled, and unknown states are ignored.
            if (TelephonyManager.ACTION_PHONE_STATE_CHANGED != intent?.action) return
            val state = intent?.getStringExtra(TelephonyManager.EXTRA_STATE)
            val nextState = when (state) {
                TelephonyManager.EXTRA_STATE_OFFHOOK -> 2
                TelephonyManager.EXTRA_STATE_RINGING -> 1
                TelephonyManager.EXTRA_STATE_IDLE -> 0
                else -> return
            }
            handleSystemCallState(nextState)
        }
    }

    private fun syncRemoteParticipants(activeRoom: Room) {
        syncConnectionQuality(activeRoom)
        val expected = activeRoom.remoteParticipants.values
            .filter(::isExpectedPeer)
            .map(::participantIdentity)
            .filter { it.isNotEmpty() }
            .toSet()
        // The departed peers are copied out first, so removing from remoteIdentities during the
        // loop is allowed. Departed peers are reported before new ones join.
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
        // A snapshot is sent on every sync, even when nothing changed.
        listener?.onRemoteSnapshot(expected.isNotEmpty())
        syncRemoteMediaReadiness(activeRoom)
        syncAudioVisualization()
    }

    private fun notifyCurrentQuality(participant: Participant): Int? {
        val activeRoom = room ?: return null
        val local = participant === activeRoom.localParticipant
        // A remote participant counts only if it is the expected peer and is still the same
        // instance held in the room's map. A stale participant object left over from an earlier
        // join returns null and notifies nothing.
        if (!local && (participant.identity != expectedPeerIdentity ||
                    activeRoom.remoteParticipants[participant.identity] !== participant)
        ) return null
        // Levels: 0 unknown, 1 good, 2 poor, 3 lost.
        val level = when (participant.connectionQuality) {
            ConnectionQuality.EXCELLENT, ConnectionQuality.GOOD -> 1
            ConnectionQuality.POOR -> 2
            ConnectionQuality.LOST -> 3
            else -> 0
        }
        listener?.onConnectionQualityChanged(local, level, currentRoom)
        return level
    }

    private fun syncConnectionQuality(activeRoom: Room) {
        // Quality from a room that is no longer current is dropped.
        if (activeRoom !== room) return
        activeRoom.localParticipant?.let { notifyCurrentQuality(it) }
        activeRoom.remoteParticipants.values.forEach { notifyCurrentQuality(it) }
    }

    private fun startFastNetworkMonitoring(activeRoom: Room, requestGeneration: Int) {
        // Restarting keeps the heartbeat history and the system call state. Only the jobs and
        // registrations are replaced.
        stopFastNetworkMonitoring(resetSystemCallState = false, clearHeartbeatState = false)
        localConnectivityLost = false
        registerPhoneStateReceiver()
        runCatching {
            connectivityManager.registerDefaultNetworkCallback(networkCallback)
            networkCallbackRegistered = true
            scheduleLocalConnectivityCheck()
        }.onFailure {
            L.w("LiveKitVoiceController", "register network callback failed: ${it.message}")
        }
        heartbeatJob = scope.launch {
            // The loop ends once the generation changes, so a heartbeat job from an earlier call
            // never publishes into the current one.
            while (isActive && generation.get() == requestGeneration) {
                // Heartbeats are sent, and timeouts checked, only while joined with at least one
                // remote identity. Otherwise the loop idles.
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
                        // Each failure streak is reported once. The flag is cleared on the next
                        // successful send.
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
                    checkRemoteHeartbeatTimeout()
                }
                // Sends run in sequence. A send that is slow, up to DATA_PUBLISH_TIMEOUT_MS,
                // pushes the next one back rather than overlapping it.
                delay(FAST_HEARTBEAT_INTERVAL_MS)
            }
        }
    }

    private suspend fun publishHeartbeat(activeRoom: Room) {
        withTimeout(DATA_PUBLISH_TIMEOUT_MS) {
            // Payload: [version, local system call state]
            val payload = ByteArray(2)
            payload[0] = HEARTBEAT_VERSION.toByte()
            // The state is 0 idle, 1 ringing or 2 off-hook, so it fits in one byte.
            payload[1] = systemCallState.toByte()
            activeRoom.localParticipant.publishData(
                data = payload,
                reliability = DataPublishReliability.LOSSY,
                topic = ControlMessage.HEARTBEAT_TOPIC,
            )
        }
    }

    private fun handleRemoteHeartbeat(data: ByteArray) {
        // Malformed or other-version payloads are reported once per call and do not count as
        // heartbeats.
        if (data.size < 2 ||
            data[0].toInt() != HEARTBEAT_VERSION
        ) {
            if (!heartbeatInvalidReported) {
                heartbeatInvalidReported = true
                CallRecoveryDiagnostics.lifecycle(currentRoom, "heartbeat_invalid", "version_or_size")
            }
            return
        }
        val now = SystemClock.elapsedRealtime()
        // The gap is measured before the timestamp moves, so it covers the time since the previous
        // heartbeat. On the very first heartbeat, lastRemoteHeartbeatAtMs is still 0.
        val interval = now - lastRemoteHeartbeatAtMs
        lastRemoteHeartbeatAtMs = now
        if (data.size >= 2 &&
            data[0].toInt() == HEARTBEAT_VERSION
        ) {
            // This is read as a signed byte. Values outside 0..2 are ignored by
            // handleRemoteSystemCallState.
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
        // A gap of at least REMOTE_HEARTBEAT_TIMEOUT_MS restarts the streak, so recovery needs
        // REMOTE_HEARTBEAT_RECOVERY_HEARTBEATS heartbeats in a row with short gaps. With 1000 ms
        // heartbeats, the first one after a loss usually has a gap of 2800 ms or more, so it
        // counts as 1 and the next one, about 1000 ms later, clears the loss.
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

    private fun checkRemoteHeartbeatTimeout() {
        // A peer that has never sent a heartbeat is never declared lost, and the loss is reported
        // only once until enough heartbeats clear it.
        if (!remoteHeartbeatObserved || remoteHeartbeatLost || remoteIdentities.isEmpty()) return
        val elapsed = SystemClock.elapsedRealtime() - lastRemoteHeartbeatAtMs
        if (elapsed < REMOTE_HEARTBEAT_TIMEOUT_MS) return
        remoteHeartbeatLost = true
        remoteHeartbeatRecoveryCount = 0
        L.w("LiveKitVoiceController", "remote heartbeat timeout room=$currentRoom, elapsedMs=$elapsed")
        CallRecoveryDiagnostics.lifecycle(currentRoom, "heartbeat_missing", "control_channel")
        currentAttempt?.let { attempt -> diagnostic("heartbeat_missing", attempt, elapsed) }
    }

    private fun scheduleLocalConnectivityCheck() {
        if (closing || !localJoined) return
        // Only the most recent check survives. Repeated onLost calls restart the wait.
        localNetworkLossJob?.cancel()
        localNetworkLossJob = scope.launch {
            // With no usable network, the check waits 350 ms and looks again, so a brief gap
            // during a network switch is not reported. Only transitions are reported.
            if (!hasUsableNetwork()) delay(350L)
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
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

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
            // This is restored to the same initial value it is declared with.
            lastQualityDiagnosticAtMs = -10_000L
        }
        localConnectivityLost = false
        if (resetSystemCallState) {
            systemCallState = 0
            remoteSystemCallState = 0
        }
    }

    private fun registerPhoneStateReceiver() {
        if (phoneStateReceiverRegistered ||
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_PHONE_STATE) !=
            PackageManager.PERMISSION_GRANTED) {
            L.i("LiveKitVoiceController", "phone state monitor unavailable: permission not granted")
            return
        }
        runCatching {
            ContextCompat.registerReceiver(
                appContext,
                phoneStateReceiver,
                IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED),
                ContextCompat.RECEIVER_EXPORTED,
            )
            // The flag is set before the call state is read, so a failure after registration still
            // unregisters the receiver in onFailure.
            phoneStateReceiverRegistered = true
            val initialState = (appContext.getSystemService(Context.TELEPHONY_SERVICE)
                    as TelephonyManager).callState.let { state ->
                when (state) {
                    TelephonyManager.CALL_STATE_OFFHOOK -> 2
                    TelephonyManager.CALL_STATE_RINGING -> 1
                    else -> 0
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
        // The flag is cleared even if unregistering throws, so later registration is not blocked.
        phoneStateReceiverRegistered = false
    }

    private fun handleSystemCallState(nextState: Int) {
        // Out-of-range values and repeats are dropped, so a repeated broadcast does not re-notify,
        // re-publish or restart recovery.
        if (nextState !in 0..2 ||
            nextState == systemCallState) return
        systemCallState = nextState
        if (nextState != 0) syncAudioVisualization()
        systemCallRecoveryJob?.cancel()
        systemCallRecoveryJob = null
        L.i("LiveKitVoiceController", "system call state=$nextState, room=$currentRoom")
        listener?.onSystemCallInterruptionChanged(true, nextState, currentRoom)
        publishSystemCallState(nextState)
        val activeRoom = room ?: return
        val currentAttempt = this.currentAttempt
        // While a recovery attempt or a microphone republish is in progress, only the intent is
        // recorded and the existing microphone is silenced. No unmute job is scheduled here for a
        // return to idle.
        if (currentAttempt?.let { attempts.recovering(it) } == true || awaitingMicrophoneRepublish) {
            pendingMicrophoneIntent = true
            if (nextState != 0) silenceExistingMicrophone(activeRoom)
            return
        }
        val requestGeneration = generation.get()
        if (nextState != 0) {
            scope.launch {
                runCatching {
                    activeRoom.localParticipant.setMicrophoneEnabled(false)
                }.onFailure {
                    // Cancellation is rethrown so that runCatching does not swallow cancellation
                    // of the job.
                    if (it is CancellationException) throw it
                    L.w("LiveKitVoiceController", "mute for system call failed: ${it.message}")
                }
                // The mute suspends, so the room may have changed by the time it returns. Visuals
                // are refreshed only for the call that requested the mute.
                if (requestGeneration != generation.get() || activeRoom !== room) {
                    return@launch
                }
                syncAudioVisualization()
            }
            return
        }
        // On return to idle the microphone comes back only after SYSTEM_CALL_RECOVERY_DELAY_MS,
        // and only if the state is still idle and the same room and generation are current. Any
        // state change before then cancels this job.
        systemCallRecoveryJob = scope.launch {
            delay(SYSTEM_CALL_RECOVERY_DELAY_MS)
            if (requestGeneration != generation.get() ||
                systemCallState != 0 ||
                activeRoom !== room) return@launch
            runCatching {
                recoverLocalMicrophone(activeRoom, requestGeneration)
            }.onFailure {
                if (it is CancellationException) throw it
                L.w("LiveKitVoiceController", "system call microphone recovery failed: ${it.message}")
            }
        }
    }

    private fun publishSystemCallState(state: Int) {
        val activeRoom = room ?: return
        val requestGeneration = generation.get()
        scope.launch {
            try {
                withTimeout(DATA_PUBLISH_TIMEOUT_MS) {
                    // This uses the heartbeat topic and layout, so the peer treats it as a
                    // heartbeat and sees the new state at once instead of up to one interval
                    // later.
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
                // Failures are logged only while the generation is unchanged, so a send that
                // outlives its call is not reported against a later one.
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

    private fun handleRemoteSystemCallState(state: Int?) {
        if (state == null || state !in 0..2 ||
            state == remoteSystemCallState) return
        remoteSystemCallState = state
        L.i("LiveKitVoiceController", "remote system call state=$state, room=$currentRoom")
        listener?.onSystemCallInterruptionChanged(false, state, currentRoom)
    }

    private fun configureAudioDefaults(activeRoom: Room) {
        activeRoom.setAudioTrackCaptureDefaults(VOICE_AUDIO_OPTIONS)
        // With DTX, silence is not sent. RED adds redundant audio to cover packet loss. The
        // bitrate is capped at the speech preset.
        activeRoom.setAudioTrackPublishDefaults(
            AudioTrackPublishDefaults(
                audioBitrate = AudioPresets.SPEECH.maxBitrate,
                dtx = true,
                red = true,
            )
        )
    }

    private fun refreshVoiceProcessing(activeRoom: Room, requestGeneration: Int) {
        scope.launch {
            runCatching {
                val mediaPanel = VoiceHostController.mediaPanel()
                val manager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                val communicationOutput = manager.communicationDevice
                val outputType = communicationOutput?.type
                // A null communication device is passed on as TYPE_UNKNOWN.
                val outputStabilization = mediaPanel.applyOutputAudioStabilization(activeRoom)
                val profile = DeviceProfileCatalog.forRoom(
                    activeRoom,
                    currentRoom,
                    outputDeviceType = outputType ?: AudioDeviceInfo.TYPE_UNKNOWN,
                    outputStabilization = outputStabilization,
                    diagnosticContext = appContext,
                )
                @CallCodec val codec = profile.codec
                // The profile is dropped if the call changed, shutdown began, or its codec's
                // sample rate differs from AUDIO_SAMPLE_RATE_HZ, so no routing or processing is
                // changed for it.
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
                // Only local audio tracks already published receive the voice-processing setting.
                activeRoom.localParticipant.trackPublications.values.forEach { publication ->
                    (publication.track as? LocalAudioTrack)
                        ?.setVoiceProcessingEnabled(profile.voiceProcessing)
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

    private companion object {
        val VOICE_AUDIO_OPTIONS = LocalAudioTrackOptions(
            noiseSuppression = true,
            echoCancellation = true,
            autoGainControl = true,
            highPassFilter = true,
            typingNoiseDetection = true,
        )
        private const val DATA_PUBLISH_TIMEOUT_MS = 8_000L
        internal const val AUDIO_SAMPLE_RATE_HZ = 48_000
        const val FAST_HEARTBEAT_INTERVAL_MS = 1_000L
        /**
         * Slightly under three missed heartbeats at FAST_HEARTBEAT_INTERVAL_MS: 2800 ms is under 3
         * × 1000 ms, so the third silent tick trips it.
         */
        internal const val REMOTE_HEARTBEAT_TIMEOUT_MS = 2_800L
        private const val REMOTE_HEARTBEAT_RECOVERY_HEARTBEATS = 2
        private const val HEARTBEAT_VERSION = 1
        private const val SYSTEM_CALL_RECOVERY_DELAY_MS = 800L
    }
}
