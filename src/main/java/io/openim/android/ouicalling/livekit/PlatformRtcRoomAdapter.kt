/*
 * Pushes a new RTC configuration into a LiveKit room's publisher and subscriber peer connections
 * by reading private fields through reflection, and fails if either connection rejects it.
 */
package io.openim.android.ouicalling.livekit

import io.livekit.android.room.PeerConnectionTransport
import io.livekit.android.room.RTCEngine
import io.livekit.android.room.Room
import livekit.org.webrtc.PeerConnection

/**
 * Platform-owned bridge to livekit-android room internals.
 */
object PlatformRtcRoomAdapter {
    private val engineField = Room::class.java.getDeclaredField("engine").apply { isAccessible = true }

    private val publisherField = RTCEngine::class.java.getDeclaredField("publisher").apply { isAccessible = true }

    private val subscriberField = RTCEngine::class.java.getDeclaredField("subscriber").apply { isAccessible = true }

    suspend fun apply(room: Room, configuration: PeerConnection.RTCConfiguration) {
        val engine = engineField.get(room)
        val updated = listOf(publisherField, subscriberField).all { field ->
            val transport = field.get(engine) as? PeerConnectionTransport ?: return@all true
            // Only an explicit false counts as a rejection, and any other result passes.
            transport.withPeerConnection { it.setConfiguration(configuration) } != false
        }
        check(updated) { "RTC configuration update rejected" }
    }
}
