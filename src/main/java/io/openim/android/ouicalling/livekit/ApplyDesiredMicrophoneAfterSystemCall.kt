/*
 * Delegates re-applying the desired microphone state after a system call to the controller,
 * unchanged.
 */
package io.openim.android.ouicalling.livekit

import io.livekit.android.room.Room

internal suspend fun applyDesiredMicrophoneAfterSystemCall(
    controller: LiveKitVoiceController,
    activeRoom: Room,
    attempt: CallAttemptGate.Attempt
) {
    controller.applyDesiredMicrophone(activeRoom, attempt)
}
