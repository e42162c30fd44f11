// Stand-in for the LiveKit Android SDK (io.livekit:livekit-android), which no registry here serves.
// No media engine runs: tracks carry no media (only the local microphone is read, for the capture
// audio processor); rooms meet in the stand-in server (see room/Room.kt and room/RoomLink.kt).
package io.livekit.android.room.participant

import io.livekit.android.room.Room
import io.livekit.android.room.track.DataPublishReliability
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.LocalTrackPublication
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.events.RoomEvent

enum class ConnectionQuality { EXCELLENT, GOOD, POOR, LOST, UNKNOWN }

open class Participant internal constructor(sid: String, identity: String?) {
    @JvmInline
    value class Identity(val value: String)

    @JvmInline
    value class Sid(val value: String)

    enum class State { UNKNOWN, JOINING, JOINED, ACTIVE, DISCONNECTED }

    var sid: Sid = Sid(sid)
        internal set
    var identity: Identity? = identity?.let { Identity(it) }
        internal set
    var state: State = State.ACTIVE
        internal set
    var connectionQuality: ConnectionQuality = ConnectionQuality.UNKNOWN
        internal set
    var audioLevel: Float = 0f
        internal set
    internal val publications = LinkedHashMap<String, TrackPublication>()
    val trackPublications: Map<String, TrackPublication> get() = publications

    /** Video publications that carry a track, with that track. */
    val videoTrackPublications: List<Pair<TrackPublication, Track>>
        get() = publications.values.mapNotNull { publication ->
            publication.track?.takeIf { it.kind == Track.Kind.VIDEO }?.let { publication to it }
        }

    open fun getTrackPublication(source: Track.Source): TrackPublication? =
        publications.values.firstOrNull { it.source == source }
}

class RemoteParticipant(sid: String, identity: String?) : Participant(sid, identity)

class LocalParticipant internal constructor(private val room: Room) : Participant("PA_local", null) {
    override fun getTrackPublication(source: Track.Source): LocalTrackPublication? =
        super.getTrackPublication(source) as? LocalTrackPublication

    fun isMicrophoneEnabled(): Boolean = getTrackPublication(Track.Source.MICROPHONE)?.muted == false

    fun isCameraEnabled(): Boolean = getTrackPublication(Track.Source.CAMERA)?.muted == false

    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean =
        setSourceEnabled(Track.Source.MICROPHONE, enabled)

    suspend fun setCameraEnabled(enabled: Boolean): Boolean =
        setSourceEnabled(Track.Source.CAMERA, enabled)

    /** Publishes an inert track for the source on first enable, then mutes or unmutes it. */
    private fun setSourceEnabled(source: Track.Source, enabled: Boolean): Boolean {
        if (room.state != Room.State.CONNECTED) return false
        val existing = getTrackPublication(source)
        if (existing != null) {
            existing.muted = !enabled
            existing.track?.enabled = enabled
            room.emit(if (enabled) RoomEvent.TrackUnmuted(room, existing, this) else RoomEvent.TrackMuted(room, existing, this))
            if (source == Track.Source.CAMERA) room.relayCamera() else room.syncMicrophone()
            return true
        }
        if (!enabled) return true
        val track: Track = if (source == Track.Source.CAMERA) {
            LocalVideoTrack("camera", room.videoTrackCaptureDefaults)
        } else {
            LocalAudioTrack("microphone", room.audioTrackCaptureDefaults)
        }
        val publication = LocalTrackPublication(track, source)
        publications[publication.sid] = publication
        room.emit(RoomEvent.TrackPublished(room, publication, this))
        if (source == Track.Source.CAMERA) room.relayCamera() else room.syncMicrophone()
        return true
    }

    fun unpublishTrack(track: Track, stopOnUnpublish: Boolean = true) {
        val publication = publications.values.firstOrNull { it.track === track } ?: return
        publications.remove(publication.sid)
        if (stopOnUnpublish) track.stop()
        room.emit(RoomEvent.TrackUnpublished(room, publication, this))
        if (publication.source == Track.Source.CAMERA) room.relayCamera() else room.syncMicrophone()
    }

    /** Data reaches the others in the room through the stand-in server. */
    suspend fun publishData(
        data: ByteArray,
        reliability: DataPublishReliability = DataPublishReliability.RELIABLE,
        topic: String? = null,
        identities: List<Identity>? = null,
    ): Result<Unit> =
        if (room.state == Room.State.CONNECTED) {
            kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { room.sendData(data, topic) }
        } else Result.failure(IllegalStateException("not connected"))

    internal fun clear() {
        publications.values.forEach { it.track?.stop() }
        publications.clear()
    }
}

data class AudioTrackPublishDefaults(
    val audioBitrate: Int? = AudioPresets.MUSIC.maxBitrate,
    val dtx: Boolean = true,
    val red: Boolean = true,
)

data class VideoTrackPublishDefaults(
    val videoEncoding: io.livekit.android.room.track.VideoEncoding? = null,
    val simulcast: Boolean = true,
    val degradationPreference: livekit.org.webrtc.RtpParameters.DegradationPreference? = null,
)

data class AudioPreset(val maxBitrate: Int)

object AudioPresets {
    val TELEPHONE = AudioPreset(12_000)
    val SPEECH = AudioPreset(24_000)
    val MUSIC = AudioPreset(48_000)
}
