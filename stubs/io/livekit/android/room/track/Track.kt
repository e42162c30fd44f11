// Stand-in for the LiveKit Android SDK (io.livekit:livekit-android), which no registry here serves.
// No media engine runs: tracks are inert (no capture, no frames, no sound); rooms meet in the
// stand-in server (see room/Room.kt and room/RoomLink.kt).
package io.livekit.android.room.track

import livekit.org.webrtc.VideoSink
import java.util.UUID

enum class DataPublishReliability { RELIABLE, LOSSY }

enum class CameraPosition { FRONT, BACK }

abstract class Track internal constructor(val name: String, val kind: Kind) {
    enum class Kind { AUDIO, VIDEO, UNKNOWN }
    enum class Source { CAMERA, MICROPHONE, SCREEN_SHARE, UNKNOWN }

    var sid: String = "TR_" + UUID.randomUUID().toString().take(12)
        internal set
    @set:JvmName("assignEnabled")
    var enabled: Boolean = true

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    var stopped: Boolean = false
        private set

    open fun stop() {
        stopped = true
        enabled = false
    }
}

abstract class AudioTrack internal constructor(name: String) : Track(name, Kind.AUDIO)

abstract class VideoTrack internal constructor(name: String) : Track(name, Kind.VIDEO) {
    internal val sinks = LinkedHashSet<VideoSink>()

    fun addRenderer(renderer: VideoSink) {
        sinks += renderer
    }

    fun removeRenderer(renderer: VideoSink) {
        sinks -= renderer
    }
}

class RemoteAudioTrack(name: String) : AudioTrack(name)

class RemoteVideoTrack(name: String) : VideoTrack(name)

class LocalAudioTrack internal constructor(name: String, options: LocalAudioTrackOptions) : AudioTrack(name) {
    var options: LocalAudioTrackOptions = options
        private set

    fun applyOptions(options: LocalAudioTrackOptions): Result<Unit> {
        this.options = options
        return Result.success(Unit)
    }
}

class LocalVideoTrack internal constructor(name: String, options: LocalVideoTrackOptions) : VideoTrack(name) {
    var options: LocalVideoTrackOptions = options
        private set

    fun switchCamera(deviceId: String? = null, position: CameraPosition? = null) {
        options = options.copy(deviceId = deviceId ?: options.deviceId, position = position ?: options.position)
    }
}

data class LocalAudioTrackOptions(
    val noiseSuppression: Boolean = true,
    val echoCancellation: Boolean = true,
    val autoGainControl: Boolean = true,
    val highPassFilter: Boolean = true,
    val typingNoiseDetection: Boolean = true,
)

data class VideoCaptureParameter(val width: Int, val height: Int, val maxFps: Int)

data class LocalVideoTrackOptions(
    val isScreencast: Boolean = false,
    val deviceId: String? = null,
    val position: CameraPosition? = CameraPosition.FRONT,
    val captureParams: VideoCaptureParameter = VideoCaptureParameter(1280, 720, 30),
)

data class VideoEncoding(val maxBitrate: Int, val maxFps: Int)

open class TrackPublication internal constructor(track: Track?, val source: Track.Source) {
    val sid: String = track?.sid ?: ("TR_" + UUID.randomUUID().toString().take(12))
    open var track: Track? = track
        internal set
    open var muted: Boolean = false
    open val subscribed: Boolean get() = track != null
}

class LocalTrackPublication internal constructor(track: Track, source: Track.Source) : TrackPublication(track, source) {
    fun mute() {
        muted = true
    }

    fun unmute() {
        muted = false
    }
}

class RemoteTrackPublication(track: Track?, source: Track.Source) : TrackPublication(track, source)
