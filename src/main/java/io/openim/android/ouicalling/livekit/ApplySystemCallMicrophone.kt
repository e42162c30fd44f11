/*
 * Does the same as the connect variant: the controller applies the desired microphone state for
 * the attempt and room, callable only within this file.
 */
package io.openim.android.ouicalling.livekit

import io.livekit.android.room.Room

private suspend fun applySystemCallMicrophone(
    controller: LiveKitVoiceController,
    room: Room,
    attempt: CallAttemptGate.Attempt,
) {
    controller.applyDesiredMicrophone(room, attempt)
}
