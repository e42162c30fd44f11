/*
 * Loops while the captured generation, the non-closing state and the captured room all still match
 * the controller, publishing a heartbeat every FAST_HEARTBEAT_INTERVAL_MS and then checking for a
 * remote heartbeat timeout.
 */
package io.openim.android.ouicalling.livekit

import io.livekit.android.room.Room
import io.openim.android.ouicore.utils.L
import kotlinx.coroutines.delay

private class HeartbeatMonitor(
    private val requestGeneration: Int,
    private val controller: LiveKitVoiceController,
    private val activeRoom: Room,
) {
    suspend operator fun invoke() {
            while (requestGeneration == controller.generation.get() && !controller.closing && activeRoom === controller.room) {
                delay(LiveKitVoiceController.FAST_HEARTBEAT_INTERVAL_MS)
                // The conditions are checked again after the delay, since the call may end or
                // switch rooms while this coroutine is suspended.
                if (requestGeneration != controller.generation.get() || controller.closing || activeRoom !== controller.room) break
                try {
                    controller.publishHeartbeat(activeRoom)
                } catch (throwable: Throwable) {
                    // Non-operational errors propagate and end the loop, while operational ones
                    // are absorbed.
                    if (!CallFailurePolicy.operational(throwable)) throw throwable
                    // The shared flag limits the diagnostic to the first failure until something
                    // clears it, but every failure is still logged.
                    if (!controller.heartbeatSendFailureReported) {
                        controller.heartbeatSendFailureReported = true
                        CallRecoveryDiagnostics.lifecycle(
                            controller.currentRoom,
                            "heartbeat_send_failed",
                            if (controller.isConnectionTimeout(throwable)) "timeout" else "publish_failed"
                        )
                    }
                    L.w("LiveKitVoiceController", "call heartbeat send failed room=${controller.currentRoom}: ${throwable.message}")
                }
                // This runs even after a failed send, so a remote timeout is still detected.
                controller.checkRemoteHeartbeatTimeout()
            }
        }
}
