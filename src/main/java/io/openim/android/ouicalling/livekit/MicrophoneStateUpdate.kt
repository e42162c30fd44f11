/*
 * Defers applying the controller's desired microphone state to a captured room and attempt until
 * it is invoked from a coroutine.
 */
package io.openim.android.ouicalling.livekit

import io.livekit.android.room.Room

internal class MicrophoneStateUpdate(
    private val controller: LiveKitVoiceController,
    private val activeRoom: Room,
    private val attempt: CallAttemptGate.Attempt,
) {
    suspend operator fun invoke() {
        controller.applyDesiredMicrophone(activeRoom, attempt)
    }
}
