// Stand-in for the LiveKit Android SDK (io.livekit:livekit-android), which no registry here serves.
// No media engine runs: tracks carry no media to others; only the local microphone is read, while it
// is published (as silence while muted), its frames going through the capture audio processor.
// Rooms meet in the stand-in server (stubs/io/openim/stub/server/Rtc): connect joins there with the
// room token, a poll turns the others' joins and leaves, their data packets, their camera publications and
// muting and their connection quality into the room's events, the link's own quality (how its polls
// fare) becomes the local participant's, and disconnect leaves.
package io.livekit.android.room

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.audio.AudioProcessorInterface
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.events.DisconnectReason
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.participant.ConnectionQuality
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.RemoteVideoTrack
import io.livekit.android.room.track.Track
import kotlinx.coroutines.flow.MutableSharedFlow
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.PeerConnectionFactory
import livekit.org.webrtc.RTCStatsCollectorCallback
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread

class Room internal constructor(
    internal val context: Context,
    options: RoomOptions,
    internal val overrides: LiveKitOverrides,
) {
    enum class State { CONNECTING, CONNECTED, DISCONNECTED, RECONNECTING }

    private val engine = RTCEngine()
    private val eventFlow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 64)
    val events: EventListenable<RoomEvent> = EventListenable(eventFlow)

    var state: State = State.DISCONNECTED
        private set
    var name: String? = null
        private set
    var serverUrl: String? = null
        private set
    val localParticipant = LocalParticipant(this)
    val remoteParticipants: MutableMap<Participant.Identity, RemoteParticipant> = LinkedHashMap()
    val audioSwitchHandler: AudioSwitchHandler? = AudioSwitchHandler()

    var audioTrackCaptureDefaults: LocalAudioTrackOptions = options.audioTrackCaptureDefaults ?: LocalAudioTrackOptions()
    var videoTrackCaptureDefaults: LocalVideoTrackOptions = options.videoTrackCaptureDefaults ?: LocalVideoTrackOptions()
    var audioTrackPublishDefaults: AudioTrackPublishDefaults = options.audioTrackPublishDefaults ?: AudioTrackPublishDefaults()
    var videoTrackPublishDefaults: VideoTrackPublishDefaults = options.videoTrackPublishDefaults ?: VideoTrackPublishDefaults()

    /**
     * Accepts any URL and non-blank token: the room becomes CONNECTED at once and emits Connected.
     * The peer connections are made from the given RTC configuration so it can be read back.
     */
    suspend fun connect(url: String, token: String, options: ConnectOptions = ConnectOptions()) {
        require(url.isNotBlank()) { "empty server url" }
        require(token.isNotBlank()) { "empty token" }
        state = State.CONNECTING
        val config = options.rtcConfig ?: PeerConnection.RTCConfiguration(emptyList())
        val factory = PeerConnectionFactory()
        engine.publisher = PeerConnectionTransport(factory.createPeerConnection(config, object : PeerConnection.Observer {}))
        engine.subscriber = PeerConnectionTransport(factory.createPeerConnection(config, object : PeerConnection.Observer {}))
        val link = try {
            RoomLink.join(url, token)
        } catch (e: Exception) {
            state = State.DISCONNECTED
            throw e
        }
        serverUrl = url
        name = link.room
        localParticipant.identity = Participant.Identity(link.identity)
        this.link = link
        state = State.CONNECTED
        emit(RoomEvent.Connected(this))
        localParticipant.connectionQuality = ConnectionQuality.GOOD
        emit(RoomEvent.ConnectionQualityChanged(this, localParticipant, ConnectionQuality.GOOD))
        applyPoll(link.first)
        link.start({ answer -> mainHandler.post { if (this.link === link) applyPoll(answer) } },
            { quality -> mainHandler.post { if (this.link === link) applyQuality(localParticipant, quality) } })
    }

    private var link: RoomLink? = null
    private val mainHandler = android.os.Handler(android.os.Looper.getMainLooper())

    /** Sends a data packet to the others in the room (through the server). */
    internal fun sendData(data: ByteArray, topic: String?): Result<Unit> {
        val current = link ?: return Result.failure(IllegalStateException("not connected"))
        return runCatching { current.send(topic, data) }
    }

    /** Tells the others in the room (through the server) whether the local camera is published and muted. */
    internal fun relayCamera() {
        val publication = localParticipant.getTrackPublication(Track.Source.CAMERA)
        link?.camera(publication?.sid, publication?.muted ?: false)
    }

    /** Turns the server's view of the room into joins, leaves, data, camera and quality events. */
    private fun applyPoll(answer: RoomLink.Answer) {
        if (state != State.CONNECTED) return
        val present = answer.participants.keys
        for (identity in remoteParticipants.keys.toList()) {
            if (identity.value !in present) {
                val gone = remoteParticipants.remove(identity) ?: continue
                gone.state = Participant.State.DISCONNECTED
                emit(RoomEvent.ParticipantDisconnected(this, gone))
            }
        }
        for ((identity, sid) in answer.participants) {
            val key = Participant.Identity(identity)
            if (remoteParticipants.containsKey(key)) continue
            val joined = RemoteParticipant(sid, identity)
            joined.connectionQuality = answer.qualities[identity] ?: ConnectionQuality.UNKNOWN
            remoteParticipants[key] = joined
            emit(RoomEvent.ParticipantConnected(this, joined))
            emit(RoomEvent.ConnectionQualityChanged(this, joined, joined.connectionQuality))
        }
        for ((identity, participant) in remoteParticipants) {
            applyCamera(participant, answer.cameras[identity.value])
            answer.qualities[identity.value]?.let { applyQuality(participant, it) }
        }
        for (packet in answer.data) {
            emit(RoomEvent.DataReceived(this, packet.payload, remoteParticipants[Participant.Identity(packet.from)], packet.topic))
        }
    }

    private fun applyQuality(participant: Participant, quality: ConnectionQuality) {
        if (state != State.CONNECTED || participant.connectionQuality == quality) return
        participant.connectionQuality = quality
        emit(RoomEvent.ConnectionQualityChanged(this, participant, quality))
    }

    /** A remote camera as the subscriber sees it: published and subscribed, muted, unpublished. */
    private fun applyCamera(participant: RemoteParticipant, camera: RoomLink.Camera?) {
        val current = participant.getTrackPublication(Track.Source.CAMERA)
        if (current != null && current.sid != camera?.sid) {
            participant.publications.remove(current.sid)
            current.track?.let { emit(RoomEvent.TrackUnsubscribed(this, it, current, participant)) }
            emit(RoomEvent.TrackUnpublished(this, current, participant))
        }
        if (camera == null) return
        val publication = participant.getTrackPublication(Track.Source.CAMERA)
        if (publication == null) {
            val track = RemoteVideoTrack("camera").apply { sid = camera.sid }
            val added = RemoteTrackPublication(track, Track.Source.CAMERA).apply { muted = camera.muted }
            participant.publications[added.sid] = added
            emit(RoomEvent.TrackPublished(this, added, participant))
            emit(RoomEvent.TrackSubscribed(this, track, added, participant))
        } else if (publication.muted != camera.muted) {
            publication.muted = camera.muted
            emit(if (camera.muted) RoomEvent.TrackMuted(this, publication, participant) else RoomEvent.TrackUnmuted(this, publication, participant))
        }
    }

    private var microphone: Thread? = null

    /** Reads the microphone while the local one is published (silence while muted), and stops otherwise. */
    internal fun syncMicrophone() {
        val processor = overrides.audioOptions?.audioProcessorOptions?.capturePostProcessor
        val live = processor != null && state == State.CONNECTED &&
            localParticipant.getTrackPublication(Track.Source.MICROPHONE) != null
        if (live == (microphone != null)) return
        microphone?.interrupt()
        microphone = if (live) thread(isDaemon = true, name = "livekit-microphone") { capture(processor!!) } else null
    }

    /**
     * The engine's capture: 10 ms frames of 48 kHz mono from AudioRecord, handed to the processor
     * as little-endian floats on the 16-bit scale (zeros while muted), in real time, until interrupted.
     */
    private fun capture(processor: AudioProcessorInterface) {
        val rate = 48_000
        val frame = rate / 100
        val record = AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, rate, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, maxOf(AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), frame * 8))
        val pcm = ShortArray(frame)
        val buffer = ByteBuffer.allocateDirect(frame * 4).order(ByteOrder.LITTLE_ENDIAN)
        try {
            if (record.state != AudioRecord.STATE_INITIALIZED) return
            record.startRecording()
            processor.initializeAudioProcessing(rate, 1)
            var due = System.nanoTime()
            while (!Thread.currentThread().isInterrupted) {
                val read = record.read(pcm, 0, frame)
                val muted = localParticipant.getTrackPublication(Track.Source.MICROPHONE)?.muted != false
                buffer.clear()
                for (i in 0 until maxOf(read, 0)) buffer.putFloat(if (muted) 0f else pcm[i].toFloat())
                buffer.flip()
                processor.processAudio(1, maxOf(read, 0), buffer)
                due += 10_000_000L
                val wait = due - System.nanoTime()
                if (wait > 0) Thread.sleep(wait / 1_000_000, (wait % 1_000_000).toInt())
            }
        } catch (interrupted: InterruptedException) {
            // stopped
        } finally {
            record.release()
        }
    }

    fun disconnect() {
        if (state == State.DISCONNECTED) return
        state = State.DISCONNECTED
        link?.leave()
        link = null
        remoteParticipants.clear()
        localParticipant.clear()
        syncMicrophone()
        emit(RoomEvent.Disconnected(this, null, DisconnectReason.CLIENT_INITIATED))
    }

    fun release() {
        disconnect()
        engine.publisher = null
        engine.subscriber = null
    }

    fun initVideoRenderer(viewRenderer: TextureViewRenderer) {
        viewRenderer.init(null, null)
    }

    fun getPublisherRTCStats(callback: RTCStatsCollectorCallback) {
        engine.publisher?.peerConnection?.getStats(callback)
    }

    fun getSubscriberRTCStats(callback: RTCStatsCollectorCallback) {
        engine.subscriber?.peerConnection?.getStats(callback)
    }

    /** Hands an event to the room's collectors, as the SDK does for server and media events. */
    fun emit(event: RoomEvent) {
        eventFlow.tryEmit(event)
    }
}

class RTCEngine internal constructor() {
    internal var publisher: PeerConnectionTransport? = null
    internal var subscriber: PeerConnectionTransport? = null
}

class PeerConnectionTransport internal constructor(internal val peerConnection: PeerConnection) {
    suspend fun <T> withPeerConnection(action: suspend (PeerConnection) -> T): T? = action(peerConnection)
}
