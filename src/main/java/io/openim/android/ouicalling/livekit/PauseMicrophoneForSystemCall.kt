/*
 * Mutes the local microphone for a system phone call unless the request generation is stale, the
 * room changed, the controller is closing or no attempt is current.
 */
package io.openim.android.ouicalling.livekit

import io.livekit.android.room.Room
import io.openim.android.ouicore.utils.L
import kotlinx.coroutines.withTimeout

internal suspend fun pauseMicrophoneForSystemCall(
    requestGeneration: Int,
    controller: LiveKitVoiceController,
    activeRoom: Room
) {
    try {
        if (requestGeneration != controller.generation.get() || activeRoom != controller.room || controller.closing) {
            return
        }
        controller.currentAttempt ?: return
        withTimeout(8000L) {
            activeRoom.localParticipant.setMicrophoneEnabled(false)
        }
    } catch (error: Throwable) {
        // The 8-second timeout and other errors propagate unless the policy classes them as
        // operational, and those are only logged.
        if (!CallFailurePolicy.operational(error)) throw error
        L.w("LiveKitVoiceController", "pause microphone for system call failed: ${error.message}")
    }
}
