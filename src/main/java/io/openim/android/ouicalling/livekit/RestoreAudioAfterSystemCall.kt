/*
 * After a system call ends, waits 500 ms and then checks that the request is still current and the
 * system call state is idle. It then re-applies the microphone state when an attempt exists,
 * followed by the audio route and voice processing. Operational failures are logged and, while the
 * room is unchanged and open, also reported as an anomaly, while others propagate.
 */
package io.openim.android.ouicalling.livekit

import io.livekit.android.room.Room
import io.openim.android.ouicore.utils.L
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout

internal suspend fun restoreAudioAfterSystemCall(
    requestGeneration: Int,
    controller: LiveKitVoiceController,
    activeRoom: Room
) {
    // The wait comes before the checks, so any state that changed during it is seen.
    delay(500L)
    if (requestGeneration != controller.generation.get() || activeRoom != controller.room ||
        controller.closing || controller.systemCallState != LiveKitVoiceController.SYSTEM_CALL_IDLE
    ) return
    try {
        controller.currentAttempt?.let { attempt ->
            withTimeout(8000L) {
                applyDesiredMicrophoneAfterSystemCall(controller, activeRoom, attempt)
            }
        }
        controller.applyAudioRoute()
        controller.refreshVoiceProcessing(activeRoom, requestGeneration)
        L.i(
            "LiveKitVoiceController",
            "audio restored after system call, microphone=${controller.microphoneEnabled}, room=${controller.currentRoom}"
        )
    } catch (error: Throwable) {
        if (!CallFailurePolicy.operational(error)) throw error
        if (activeRoom == controller.room && !controller.closing) {
            controller.reportAnomaly("local_audio_publish_failed", "system_call_restore_failed")
        }
        L.w("LiveKitVoiceController", "restore audio after system call failed: ${error.message}")
    }
}
