// Stand-in for the LiveKit Android SDK (io.livekit:livekit-android), which no registry here serves.
// No media engine runs: tracks are inert (no capture, no frames, no sound); rooms meet in the
// stand-in server (see room/Room.kt and room/RoomLink.kt).
package io.livekit.android.events

import io.livekit.android.room.Room
import io.livekit.android.room.participant.ConnectionQuality
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

enum class DisconnectReason {
    UNKNOWN_REASON, CLIENT_INITIATED, DUPLICATE_IDENTITY, SERVER_SHUTDOWN, PARTICIPANT_REMOVED,
    ROOM_DELETED, STATE_MISMATCH, JOIN_FAILURE, MIGRATION, SIGNAL_CLOSE, ROOM_CLOSED,
}

/** The room's event stream. */
class EventListenable<T> internal constructor(internal val flow: MutableSharedFlow<T>) {
    val events: SharedFlow<T> get() = flow
}

suspend fun <T> EventListenable<T>.collect(action: suspend (T) -> Unit) {
    events.collect { action(it) }
}

sealed class RoomEvent(val room: Room) {
    class Connected(room: Room) : RoomEvent(room)
    class Reconnecting(room: Room) : RoomEvent(room)
    class Reconnected(room: Room) : RoomEvent(room)
    class Disconnected(room: Room, val error: Exception?, val reason: DisconnectReason) : RoomEvent(room)
    class FailedToConnect(room: Room, val error: Throwable) : RoomEvent(room)
    class ParticipantConnected(room: Room, val participant: RemoteParticipant) : RoomEvent(room)
    class ParticipantDisconnected(room: Room, val participant: RemoteParticipant) : RoomEvent(room)
    class ParticipantStateChanged(room: Room, val participant: Participant, val newState: Participant.State, val oldState: Participant.State) : RoomEvent(room)
    class ActiveSpeakersChanged(room: Room, val speakers: List<Participant>) : RoomEvent(room)
    class ConnectionQualityChanged(room: Room, val participant: Participant, val quality: ConnectionQuality) : RoomEvent(room)
    class TrackPublished(room: Room, val publication: TrackPublication, val participant: Participant) : RoomEvent(room)
    class TrackUnpublished(room: Room, val publication: TrackPublication, val participant: Participant) : RoomEvent(room)
    class TrackPublicationFailed(room: Room, val track: Track, val participant: Participant, val error: Throwable? = null) : RoomEvent(room)
    class TrackSubscribed(room: Room, val track: Track, val publication: TrackPublication, val participant: RemoteParticipant) : RoomEvent(room)
    class TrackSubscriptionFailed(room: Room, val sid: String, val exception: Exception, val participant: RemoteParticipant) : RoomEvent(room)
    class TrackUnsubscribed(room: Room, val track: Track, val publications: TrackPublication, val participant: RemoteParticipant) : RoomEvent(room)
    class TrackMuted(room: Room, val publication: TrackPublication, val participant: Participant) : RoomEvent(room)
    class TrackUnmuted(room: Room, val publication: TrackPublication, val participant: Participant) : RoomEvent(room)
    class DataReceived(room: Room, val data: ByteArray, val participant: RemoteParticipant?, val topic: String?) : RoomEvent(room)
}
