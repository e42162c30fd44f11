// Stand-in for the LiveKit Android SDK (io.livekit:livekit-android), which no registry here serves.
// No media engine runs: tracks carry no media (only the local microphone is read, for the capture
// audio processor); rooms meet in the stand-in server (see room/Room.kt and room/RoomLink.kt).
package io.livekit.android

import android.content.Context
import io.livekit.android.audio.AudioProcessorOptions
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.LocalVideoTrackOptions
import livekit.org.webrtc.PeerConnection
import okhttp3.OkHttpClient

object LiveKit {
    fun create(
        appContext: Context,
        options: RoomOptions = RoomOptions(),
        overrides: LiveKitOverrides = LiveKitOverrides(),
    ): Room = Room(appContext.applicationContext ?: appContext, options, overrides)
}

data class RoomOptions(
    val adaptiveStream: Boolean = false,
    val dynacast: Boolean = false,
    val audioTrackCaptureDefaults: LocalAudioTrackOptions? = null,
    val videoTrackCaptureDefaults: LocalVideoTrackOptions? = null,
    val audioTrackPublishDefaults: AudioTrackPublishDefaults? = null,
    val videoTrackPublishDefaults: VideoTrackPublishDefaults? = null,
)

data class LiveKitOverrides(
    val okHttpClient: OkHttpClient? = null,
    val audioOptions: AudioOptions? = null,
)

data class AudioOptions(
    val audioProcessorOptions: AudioProcessorOptions? = null,
)

data class ConnectOptions(
    val autoSubscribe: Boolean = true,
    val rtcConfig: PeerConnection.RTCConfiguration? = null,
    val audio: Boolean = false,
    val video: Boolean = false,
)
