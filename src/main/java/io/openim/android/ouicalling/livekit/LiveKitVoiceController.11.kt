package io.openim.android.ouicalling.livekit

import android.util.Log
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.room.Room
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.Track
import io.openim.android.ouicore.base.BaseApp
import io.openim.android.ouicore.utils.L
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.json.JSONArray
import org.json.JSONObject

class LiveKitVoiceController(private val listener: Listener? = null) {

    interface JoinCallback {
        fun onSuccess(token: String)
        fun onError(code: Int, error: String)
    }

    interface MicrophoneActionCallback {
        fun onSuccess(enabled: Boolean)
        fun onError(error: String)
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

    enum class AudioRoute { SPEAKER, BLUETOOTH, WIRED_HEADSET, EARPIECE, UNKNOWN }

    private class AudioNotReady(val code: String) : IllegalStateException(code)

    fun selectAudioRoute(route: AudioRoute) {
        /**
         * Routes not offered by the current device list are ignored, leaving the preference
         * unchanged.
         */
        if (route !in availableAudioRoutes()) return
        preferredAudioRoute = route
        speakerEnabled = route == AudioRoute.SPEAKER
        applyAudioRoute()
        room?.let { refreshVoiceProcessing(it, generation.get()) }
    }

    /**
     * Re-applies the route whenever the device list changes, so the preference is re-asserted when
     * a headset appears or disappears.
     */
    private val audioDeviceListener: (List<AudioDevice>, AudioDevice?) -> Unit = { _, _ ->
        applyAudioRoute()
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
     * This is a no-op until a room with an audio switch exists. The preferred route wins if
     * present. Otherwise it falls back to the speaker, or to Bluetooth, then wired, then earpiece.
     */
    private fun applyAudioRoute() {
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
        // A device is selected only when it differs from the current one, which avoids redundant
        // switches and log lines.
        if (selected != null && audioSwitch.selectedAudioDevice != selected) {
            audioSwitch.selectDevice(selected)
            L.i("LiveKitVoiceController", "audio route=${selected.javaClass.simpleName}, speaker=$speakerEnabled")
        }
    }

    /**
     * The pending callback is taken and cleared before releaseInternal, which would otherwise null
     * it, and is called only after teardown. Bumping the generation first makes work tagged with
     * the old generation stale.
     */
    private fun failInitialJoin(code: Int, error: String) {
        val caller = pendingCallback
        pendingCallback = null
        generation.incrementAndGet()
        releaseInternal()
        caller?.onError(code, error)
    }

    private fun localTrace(
        stage: String,
        attempt: CallAttemptGate.Attempt?,
        observed: Room?,
        reason: String = ""
    ) {
        // Tracing returns early when disabled. Any failure is swallowed so tracing never disturbs
        // the call flow.
        if (!CallLocalTrace.enabled()) return
        try {
            // Room state is read only from a room this controller still owns. Stale rooms report
            // just their identity hash.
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
     * Ownership also requires the login credentials to be unchanged. A missing login certificate
     * compares as empty strings.
     */
    private fun ownsForLocalTrace(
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

    private fun disposeActiveRoom(preserveMediaIntent: Boolean = false) {
        localTrace("dispose_room", currentAttempt, room)
        localQaJob?.cancel()
        localQaJob = null
        evidenceSampleJob?.cancel()
        evidenceSampleJob = null
        if (room != null) callEvidence?.end("cleanup")
        audioVisualizer.clear()
        renewalClient.cancel()
        rtcSession?.close()
        rtcSession = null
        initialTransportConnected = false
        // The room is captured, then detached from the field before disconnect and release, so the
        // controller no longer treats it as current while it shuts down.
        val disposing = room
        room = null
        // Invalidates camera operations still in flight for this room.
        cameraOperationGeneration.incrementAndGet()
        microphoneChangeJob?.cancel()
        microphoneChangeJob = null
        // Fast network monitoring is told to keep its state only when media intent is preserved.
        stopFastNetworkMonitoring(!preserveMediaIntent)
        connectJob?.cancel()
        connectJob = null
        eventJob?.cancel()
        eventJob = null
        setLocalVideoTrack(null)
        updateRemoteVideoTrack(null)
        // With preserveMediaIntent the camera flag survives disposal, and no camera-off event is
        // sent.
        if (!preserveMediaIntent) {
            cameraEnabled = false
            listener?.onLocalCameraStateChanged(false, cameraPosition == CameraPosition.FRONT)
        }
        disposing?.audioSwitchHandler?.unregisterAudioDeviceChangeListener(audioDeviceListener)
        // Wrapped so a failing disconnect or release does not skip the remaining cleanup.
        disposing?.let { runCatching { it.disconnect() } }
        disposing?.let { runCatching { it.release() } }
        room = null
        microphonePublication = null
        awaitingMicrophoneRepublish = false
        remoteIdentities.clear()
        listener?.onRemoteSnapshot(false)
    }

    private fun releaseInternal(finishEvidence: Boolean = true) {
        // Set first so ownsForLocalTrace reports false for everything during teardown.
        closing = true
        // Taken and cleared before onError so a re-entrant microphone call from the callback does
        // not see the stale callback.
        val microphoneCallback = pendingMicrophoneCallback
        pendingMicrophoneCallback = null
        pendingMicrophoneIntent = false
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
        // Cancelled last. A cancelled scope launches nothing further.
        scope.cancel()
    }

    /**
     * SupervisorJob keeps one failed child from cancelling its siblings. Main.immediate runs
     * inline when already on the main thread.
     */
    private fun newScope(): CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    // The microphone is only expected live when enabled and no system call is interrupting.
    private fun microphoneExpected(): Boolean = microphoneEnabled && systemCallState == 0

    fun isCameraEnabled(): Boolean = cameraEnabled

    fun setMicrophoneEnabled(enabled: Boolean) {
        setMicrophoneEnabled(enabled, null)
    }

    companion object
}
