/*
 * Applies a WebRTC peer-connection configuration to a LiveKit room through PlatformRtcRoomAdapter,
 * suspending until it returns.
 */
package io.openim.android.ouicalling.livekit

import io.livekit.android.room.Room
import livekit.org.webrtc.PeerConnection

internal suspend fun applyRtcConfiguration(room: Room, configuration: PeerConnection.RTCConfiguration) {
    PlatformRtcRoomAdapter.apply(room, configuration)
}
