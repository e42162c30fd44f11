package io.openim.android.ouicalling.livekit

import android.os.SystemClock
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.VideoTrack
import io.openim.android.ouicore.base.BaseApp
import io.openim.android.ouicore.utils.L
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class LiveKitVoiceController {

    interface CameraActionCallback {
        fun onSuccess(enabled: Boolean, frontFacing: Boolean)
        fun onError(error: String?)
    }

    interface MicrophoneActionCallback {
        fun onSuccess(enabled: Boolean)
        fun onError(error: String?)
    }

    private val listener: Listener?
    internal val tokenClient: LiveKitTokenClient
    private val statusClient: CallSessionStatusClient
    private var callChatAuth: String? = null

    private val generation = AtomicInteger()
    private val attempts = CallAttemptGate()
    var currentAttempt: CallAttemptGate.Attempt? = null
    private var initialRetry: InitialCallRetry? = null
    private var localJoined = false
    private var latestStatusQuery: String? = null

    private var scope: CoroutineScope

    var room: Room? = null
    internal var currentRoom: String? = null
    private var currentIdentity: String? = null
    private var microphoneChangeJob: Job? = null
    private var pendingMicrophoneIntent = false
    private var pendingMicrophoneCallback: MicrophoneActionCallback? = null
    private var awaitingMicrophoneRepublish = false
    private var preferredAudioRoute: AudioRoute? = null
    private var localVideoRenderer: TextureViewRenderer? = null
    private var remoteVideoRenderer: TextureViewRenderer? = null
    private var localVideoTrack: LocalVideoTrack? = null
    private var remoteVideoTrack: VideoTrack? = null
    var speakerEnabled = false
    var microphoneEnabled = false

    /**
     * Initial-join retry runs only while this attempt is current and before the local participant
     * joins. Only a rejected token earns a retry, and only if the tracker still grants one;
     * anything else fails the join.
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
        if (!tokenRejected || tracker == null || !tracker.claimRetry()) {
            failInitialJoin(code, error)
            return
        }
        attempts.sdkRecovery(attempt, false)
        // Replacing the attempt makes current() reject late callbacks from the old one. The token
        // request and room are torn down before a fresh token is requested.
        val retryAttempt = attempts.replace(attempt) ?: return
        currentAttempt = retryAttempt
        tokenClient.cancel()
        disposeActiveRoom(true)
        confirmInitialRetry(retryAttempt, code, error) {
            diagnostic("initial_retry", retryAttempt)
            tokenClient.request(currentRoom, currentIdentity, retryInitialJoinCallback(retryAttempt, code, error))
        }
    }

    private fun confirmInitialRetry(
        attempt: CallAttemptGate.Attempt,
        code: Int,
        error: String?,
        proceed: () -> Unit
    ) {
        if (!current(attempt) || localJoined) {
            return
        }
        val tracker = initialRetry ?: return
        // Each status query gets a unique id. Only the answer to the newest query, for a
        // still-current attempt, may act.
        val query = UUID.randomUUID().toString()
        latestStatusQuery = query
        val startedAt = SystemClock.elapsedRealtime()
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
                            // The attempt is checked again after arming the deadline, so a
                            // superseded attempt never sends a new token request.
                            armInitialDeadline()
                            if (current(attempt)) {
                                proceed()
                            }
                        }
                        InitialCallRetry.Decision.ENDED -> {
                            // The call id is read before release(), so the listener is told which
                            // call ended.
                            val callId = currentRoom
                            release()
                            listener?.onInitialCallEnded(callId)
                        }
                        InitialCallRetry.Decision.DENIED ->
                            failInitialJoin(code, error)
                        else -> Unit
                    }
                }

                override fun onUnavailable() {
                    if (current(attempt) && query == latestStatusQuery) {
                        failInitialJoin(code, error)
                    }
                }
            })
    }

    fun setMicrophoneEnabled(
        enabled: Boolean,
        callback: MicrophoneActionCallback? = null
    ) {
        val activeRoom = room
        val attempt = currentAttempt
        // Changes are refused while another one is running or while a pre-join request still holds
        // its callback.
        if (attempt == null ||
            !current(attempt) ||
            microphoneChangeJob?.isActive == true ||
            pendingMicrophoneCallback != null) {
            callback?.onError(
                BaseApp.inst().getString(io.openim.android.ouicore.R.string.voice_reconnecting))
            return
        }
        // While a joined call is recovering, muting takes effect at once on the existing track and
        // is kept as pending. Unmuting is refused until recovery ends.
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
        // The callback is not answered now. It waits with the pending intent.
        if (activeRoom == null || !localJoined) {
            // Until the local participant has joined, keep the intent and its callback for later.
            microphoneEnabled = enabled
            pendingMicrophoneIntent = true
            pendingMicrophoneCallback = callback
            return
        }
        val previous = microphoneEnabled
        microphoneEnabled = enabled
        if (!enabled) {
            // On mute the visualization is updated before the async change, not after it.
            syncAudioVisualization()
        }
        // The generation is captured now, so voice processing is refreshed for the state this
        // request saw.
        val requestGeneration = generation.get()
        microphoneChangeJob = scope.launch {
            try {
                // A change that doesn't finish within 8 seconds fails and takes the catch path.
                withTimeout(8_000) {
                    applyMicrophoneChange(activeRoom, attempt)
                }
                if (current(attempt, activeRoom)) {
                    refreshVoiceProcessing(activeRoom, requestGeneration)
                    callback?.onSuccess(enabled)
                }
            } catch (e: Throwable) {
                if (current(attempt, activeRoom)) {
                    // On failure the previous state is restored and re-applied as pending. A
                    // microphone that should be off is silenced at once.
                    microphoneEnabled = previous
                    pendingMicrophoneIntent = true
                    if (!microphoneExpected()) {
                        silenceExistingMicrophone(activeRoom)
                    }
                    applyPendingMicrophoneToPublishedTrack()
                }
                // Non-operational throwables are reported as reconnecting and then rethrown to the
                // coroutine.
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

    fun setSpeakerEnabled(enabled: Boolean) {
        // An explicit speaker choice overrides any preferred route.
        preferredAudioRoute = null
        speakerEnabled = enabled
        applyAudioRoute()
        room?.let { refreshVoiceProcessing(it, generation.get()) }
    }

    fun attachVideoRenderers(
        localRenderer: TextureViewRenderer,
        remoteRenderer: TextureViewRenderer
    ) {
        // Re-attaching the same pair is a no-op, so renderers in use are never released.
        if (localVideoRenderer === localRenderer && remoteVideoRenderer === remoteRenderer) {
            return
        }
        detachVideoRenderers()
        localVideoRenderer = localRenderer
        remoteVideoRenderer = remoteRenderer
        room?.let { initializeVideoRenderers(it) }
        syncVideoRenderers()
    }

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

    fun detachVideoRenderers(
        localRenderer: TextureViewRenderer,
        remoteRenderer: TextureViewRenderer
    ) {
        // Only the currently attached pair may release the renderers.
        if (localVideoRenderer === localRenderer && remoteVideoRenderer === remoteRenderer) {
            detachVideoRenderers()
        }
    }

    fun refreshVideoRenderers() {
        // A refresh needs a room and at least one attached renderer.
        val activeRoom = room ?: return
        if (localVideoRenderer == null && remoteVideoRenderer == null) {
            return
        }
        initializeVideoRenderers(activeRoom)
        syncVideoRenderers()
        L.i("LiveKitVoiceController", "video renderers refreshed room=$currentRoom")
    }

}
