/*
 * Sends a lossy two-byte heartbeat, 1 and then the system call state as a byte; getOrThrow
 * rethrows a failed publish to the caller.
 */
package io.openim.android.ouicalling.livekit

import io.livekit.android.room.Room
import io.livekit.android.room.track.DataPublishReliability

internal suspend fun publishHeartbeatData(
    activeRoom: Room,
    controller: LiveKitVoiceController
) {
    activeRoom.localParticipant.publishData(
        byteArrayOf(1, controller.systemCallState.toByte()),
        DataPublishReliability.LOSSY,
        "aiyu.call.heartbeat.v1"
    ).getOrThrow()
}
