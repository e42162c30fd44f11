/*
 * Reliably publishes the system call state as one byte, unless the generation or room has changed
 * or the controller is closing.
 */
package io.openim.android.ouicalling.livekit

import io.livekit.android.room.Room
import io.livekit.android.room.track.DataPublishReliability
import io.openim.android.ouicore.utils.L
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun publishSystemCallStateData(
    requestGeneration: Int,
    controller: LiveKitVoiceController,
    activeRoom: Room,
    state: Int
) {
    try {
        if (requestGeneration != controller.generation.get() || activeRoom != controller.room || controller.closing) {
            return
        }
        // toByte keeps only the low 8 bits, so a state above 127 arrives as a negative signed
        // byte.
        activeRoom.localParticipant.publishData(
            byteArrayOf(state.toByte()),
            DataPublishReliability.RELIABLE,
            "aiyu.call.system-phone.v1"
        ).getOrThrow()
    } catch (error: Throwable) {
        // Cancellation is rethrown so the coroutine still stops.
        if (error is CancellationException) throw error
        // Every other Throwable is logged and swallowed here, with no operational check.
        L.w(
            "LiveKitVoiceController",
            "publish system call state failed room=${controller.currentRoom}: ${error.message}"
        )
    }
}
