package io.openim.android.ouicalling.livekit

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.AudioTrack
import io.livekit.android.room.track.LocalTrackPublication
import io.livekit.android.room.track.Track
import io.openim.android.ouicore.base.BaseApp
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LiveKitVoiceController(context: Context, private val listener: Listener?) {
    companion object {
        /**
         * Hard end-to-end recovery budget after which a call that has not
         * recovered is ended.
         */
        private const val RecoveryDeadlineMs = 45_000L
    }

    private class AudioNotReady(val code: String) : IllegalStateException(code)

    interface MicrophoneActionCallback {
        fun onSuccess(enabled: Boolean)
        fun onError(error: String)
    }

    /**
     * Call generation; a delayed task compares it to detect that it was created
     * for an older attempt.
     */
    private val generation = AtomicInteger(0)
    /**
     * SupervisorJob keeps one failed child from cancelling the others, and the Main dispatcher
     * runs every launched task on the main thread.
     */
    private var scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val microphoneMutex = Mutex()
    private val audioVisualizer = CallAudioLevelVisualizer {
        listener?.onLocalAudioLevel(it)
    }
    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Wi-Fi is checked before cellular, so a network with both transports reports "wifi". A
     * RuntimeException from the manager yields "unknown".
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

    private var room: Room? = null
    private val attempts = CallAttemptGate(generation)
    private var currentAttempt: CallAttemptGate.Attempt? = null
    private var initialRetry: InitialCallRetry? = null
    private var expectedPeerIdentity = ""
    private var callAuth = ""
    private var callChatAuth = ""
    private var currentIdentity = ""
    private var microphonePublication: LocalTrackPublication? = null
    private var pendingMicrophoneCallback: MicrophoneActionCallback? = null
    private var pendingMicrophoneIntent = false
    private var awaitingMicrophoneRepublish = false
    private var microphoneEnabled = true
    private var localJoined = false
    private var closing = false
    private var recoveryDeadlineJob: Job? = null

    private fun current(attempt: CallAttemptGate.Attempt, activeRoom: Room? = null): Boolean {
        if (closing || !attempts.current(attempt) || (activeRoom != null && activeRoom !== room)) return false
        // Before the local join, an initial retry whose budget has reached zero retires the
        // attempt.
        if (!localJoined && initialRetry?.remainingMs == 0L) return false
        // The call stays current only while the signed-in token, chat token and user ID equal the
        // values captured for it.
        if (callAuth == (BaseApp.inst().loginCertificate?.imToken ?: "") &&
            callChatAuth == (BaseApp.inst().loginCertificate?.chatToken ?: "") &&
            currentIdentity == (BaseApp.inst().loginCertificate?.userID ?: "")
        ) return true
        // The signed-in credentials no longer match this call's; end it.
        scope.launch {
            // Re-checked because the launch runs later, and a newer attempt may have started by
            // then.
            if (!closing && attempts.current(attempt)) {
                release(); listener?.onEngineError(-3, "")
            }
        }
        // Returns false at once, even though the release happens only when the launched task runs.
        return false
    }

    private fun completePendingMicrophone() {
        val callback = pendingMicrophoneCallback
        // Pending state is cleared before the callback runs, so a callback that queues a new
        // microphone action is not wiped out.
        pendingMicrophoneCallback = null
        pendingMicrophoneIntent = false
        callback?.onSuccess(microphoneEnabled)
    }

    /**
     * Capturing the generation keeps a stale timer from ending a different call
     * after the generation has moved on.
     */
    private fun startRecoveryBudget() {
        // Only the first recovery starts the timer, so repeated reconnects within one outage never
        // extend the 45 s budget.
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
        // Nulling the job lets the next recovery start a fresh budget.
        recoveryDeadlineJob?.cancel(); recoveryDeadlineJob = null
    }

    private fun isExpectedPeer(participant: Participant): Boolean =
        expectedPeerIdentity.isNotEmpty() && participant.identity?.value == expectedPeerIdentity

    private fun remoteAudioReady(activeRoom: Room): Boolean =
        activeRoom.state == Room.State.CONNECTED &&
            activeRoom.remoteParticipants.values.any { participant ->
                isExpectedPeer(participant) &&
                    (participant.state == Participant.State.ACTIVE ||
                        participant.trackPublications.values.any { it.source == Track.Source.MICROPHONE && it.subscribed && it.track is AudioTrack })
            }

    private fun syncRemoteMediaReadiness(activeRoom: Room) {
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
        // No local meter while the microphone is off or a republish is pending.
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
    private suspend fun applyDesiredMicrophone(activeRoom: Room, attempt: CallAttemptGate.Attempt) {
        // The mutex serialises publishes, so two callers never interleave setMicrophoneEnabled on
        // the same room.
        microphoneMutex.withLock {
            // The loop ends when the attempt is retired or enters recovery, and then line 190
            // cancels the operation.
            while (current(attempt, activeRoom) && !attempts.recovering(attempt)) {
                val expected = microphoneExpected()
                diagnostic("microphone_publish_start", attempt)
                val success = activeRoom.localParticipant.setMicrophoneEnabled(expected)
                // setMicrophoneEnabled suspends, so the attempt may have been retired while it
                // ran.
                if (!current(attempt, activeRoom)) throw CancellationException("Retired microphone operation")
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
            throw CancellationException("Retired microphone operation")
        }
    }

    /**
     * Silences the existing local microphone track, preferring the publication
     * currently held by the room.
     */
    private fun silenceExistingMicrophone(activeRoom: Room?) {
        // Falls back to the cached publication when there is no room or the room holds no
        // microphone publication.
        microphonePublication = activeRoom?.localParticipant?.getTrackPublication(Track.Source.MICROPHONE)
            ?: microphonePublication
        microphonePublication?.track?.setEnabled(false)
        syncAudioVisualization()
    }

    private fun applyPendingMicrophoneToPublishedTrack() {
        // While a republish is awaited, the pending intent is left for the republish to apply.
        if (!pendingMicrophoneIntent || awaitingMicrophoneRepublish) return
        val activeRoom = room ?: return
        val publication = activeRoom.localParticipant
            .getTrackPublication(Track.Source.MICROPHONE) ?: return
        microphonePublication = publication
        // Both the publication's mute flag and the track's enabled flag follow the desired state.
        publication.muted = !microphoneExpected()
        publication.track?.setEnabled(microphoneExpected())
        syncAudioVisualization()
        // The callback runs only after the state has been applied to the published track.
        completePendingMicrophone()
    }
}
