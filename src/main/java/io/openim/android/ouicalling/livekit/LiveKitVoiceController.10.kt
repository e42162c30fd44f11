package io.openim.android.ouicalling.livekit

import android.content.Context
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoCaptureParameter
import io.livekit.android.room.track.VideoEncoding
import io.livekit.android.room.track.VideoTrack
import io.openim.android.ouicore.base.BaseApp
import io.openim.android.ouicore.utils.L
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import livekit.org.webrtc.RtpParameters

class LiveKitVoiceController(context: Context, private val listener: Listener? = null) {
    private var room: Room? = null
    private val appContext = context.applicationContext
    private var scope: CoroutineScope? = null
    private var currentRoom: String? = null
    private val remoteIdentities = linkedSetOf<String>()
    private var localVideoTrack: LocalVideoTrack? = null
    private var remoteVideoTrack: VideoTrack? = null
    private var localVideoRenderer: TextureViewRenderer? = null
    private var remoteVideoRenderer: TextureViewRenderer? = null
    private var cameraEnabled = false
    private var closing = false
    private var cameraPosition: CameraPosition? = null
    private val cameraOperationGeneration = AtomicInteger()

    enum class AudioRoute {
        SPEAKER,
        BLUETOOTH,
        WIRED_HEADSET,
        EARPIECE,
        UNKNOWN,
    }

    // Tries each supported capture mode in order, dropping a failed camera track before the next attempt.
    private suspend fun enableCamera(
        activeRoom: Room,
        operation: Int? = null,
    ): Boolean {
        // The capability lookup runs on the IO dispatcher, off the calling thread.
        val capability = withContext(Dispatchers.IO) {
            CallVideoQuality.available(appContext, cameraPosition)
        }
        modes@ for ((modeIndex, mode) in capability.modes.withIndex()) {
            // Before trying the next mode, the camera track left by the failed attempt is
            // unpublished and stopped, so the next attempt starts without it.
            if (modeIndex > 0) {
                // setCameraEnabled suspends, so the room may have been replaced or closed while
                // the previous mode was being tried.
                if (activeRoom !== room || closing) return false
                activeRoom.localParticipant.getTrackPublication(Track.Source.CAMERA)
                    ?.track
                    ?.let { activeRoom.localParticipant.unpublishTrack(it, true) }
            }
            if (activeRoom !== room || closing) return false
            // A newer camera operation bumps the generation, so an older attempt stops here
            // instead of turning the camera back on after the user has already changed it.
            if (operation != null && operation != cameraOperationGeneration.get()) return false
            configureVideoDefaults(activeRoom, mode, capability.deviceId)
            // Cancellation is rethrown so the coroutine still stops. Any other failure only moves
            // on to the next, lower mode.
            val accepted = try {
                activeRoom.localParticipant.setCameraEnabled(true)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                false
            }
            if (accepted) return true
        }
        // Reached when every mode failed or the capability lists no modes.
        return false
    }

    /**
     * Sets the defaults that the next camera track uses, so this must run before setCameraEnabled
     * to take effect.
     */
    private fun configureVideoDefaults(
        activeRoom: Room,
        mode: CallVideoMode = CallVideoQuality.fallback,
        deviceId: String? = null,
    ) {
        val position = cameraPosition
        activeRoom.setVideoTrackCaptureDefaults(
            LocalVideoTrackOptions(
                deviceId = deviceId,
                position = position,
                captureParams = VideoCaptureParameter(
                    width = mode.width,
                    height = mode.height,
                    maxFps = mode.fps,
                ),
            ),
        )
        activeRoom.setVideoTrackPublishDefaults(
            VideoTrackPublishDefaults(
                videoEncoding = VideoEncoding(mode.bitrate, mode.fps),
                simulcast = true,
                degradationPreference = RtpParameters.DegradationPreference.BALANCED,
            ),
        )
    }

    /**
     * Each renderer is released before being initialised for this room, so it can be reused across
     * rooms. A release failure is ignored. Only the local view on the front camera is mirrored.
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

    private fun updateLocalVideoTrack(activeRoom: Room?) {
        val localTrack = activeRoom?.localParticipant
            ?.getTrackPublication(Track.Source.CAMERA)
            ?.track as? LocalVideoTrack
        // The local view is cleared while the camera is off, even if a camera publication still
        // exists.
        if (!cameraEnabled || localTrack == null) {
            setLocalVideoTrack(null)
            return
        }
        setLocalVideoTrack(localTrack)
    }

    private fun setLocalVideoTrack(track: LocalVideoTrack?) {
        val previous = localVideoTrack
        if (previous === track) return
        // The renderer is detached from the old track before switching, so it never draws frames
        // from two tracks.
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

    /**
     * Picks the first unmuted camera video track from an expected peer, or null, which clears the
     * remote view.
     */
    private fun syncRemoteVideoTrack(activeRoom: Room?) {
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
        // The listener is told the camera state even when the track has not changed, so every sync
        // reports it.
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

        // If notifyCurrentQuality gives null, the join is not reported or recorded.
        notifyCurrentQuality(participant) ?: return

        val identity = participantIdentity(participant)
        // The set skips duplicate joins for one identity. Participants with an empty identity are
        // never reported.
        if (identity.isEmpty() || !remoteIdentities.add(identity)) return
        L.i("LiveKitVoiceController", "remote joined room=$currentRoom, identity=$identity")
        listener?.onRemoteParticipantJoined(identity)
    }

    private fun remoteDisconnected(participant: RemoteParticipant, reason: Int) {
        if (!isExpectedPeer(participant)) return

        val current = room
            ?.remoteParticipants
            ?.get(participant.identity)
        // A different object under the same identity means the peer has already rejoined, so this
        // late disconnect is ignored.
        if (current != null && current !== participant) return
        listener?.onRemoteSnapshot(false)

        val identity = participantIdentity(participant)
        // Offline is reported only for identities that were reported as joined, so each join gets
        // at most one offline.
        if (identity.isEmpty() || !remoteIdentities.remove(identity)) return
        L.i("LiveKitVoiceController", "remote offline room=$currentRoom, identity=$identity")
        listener?.onRemoteParticipantOffline(identity, reason)
    }

    private fun participantIdentity(participant: RemoteParticipant): String =
        participant.identity?.value ?: participant.sid.value

    fun availableAudioRoutes(): List<AudioRoute> {
        // Empty when there is no room or no audio switch handler. Routes mapped to UNKNOWN are
        // left out.
        val handler = room?.audioSwitchHandler ?: return emptyList()
        return handler.availableAudioDevices
            .map(::audioRouteOf)
            .filterNot { it == AudioRoute.UNKNOWN }
    }
}
