/*
 * Hands the connect step's microphone setup to the controller, which applies the desired
 * microphone state for this attempt and room.
 */
package io.openim.android.ouicalling.livekit

import io.livekit.android.room.Room

internal suspend fun applyConnectMicrophone(
    controller: LiveKitVoiceController,
    room: Room,
    attempt: CallAttemptGate.Attempt,
) {
    controller.applyDesiredMicrophone(room, attempt)
}
