/*
 * Performs one delayed reconnect attempt: after retryDelayMs it requests a fresh token and, on
 * success, connects with it, and on a token error it schedules another manual recovery. Each step
 * first checks that this attempt is still current, so a superseded attempt drops out silently.
 */
package io.openim.android.ouicalling.livekit

import kotlinx.coroutines.delay

private class ManualRecoveryAttempt(
    private val retryDelayMs: Long,
    private val controller: LiveKitVoiceController,
    private val next: CallAttemptGate.Attempt,
    private val requestGeneration: Int,
    private val roomName: String,
    private val identity: String,
) {
    suspend operator fun invoke() {
            delay(retryDelayMs)
            // The request is skipped when a newer attempt or generation has replaced this one
            // during the delay.
            if (!(controller.current(next) && requestGeneration == controller.generation.get())) return
            controller.diagnostic("token_start", next)
            controller.tokenClient.request(roomName, identity, object : LiveKitTokenClient.Callback {
                override fun onSuccess(credentials: LiveKitTokenClient.Credentials) {
                    // Token callbacks can arrive after the attempt is superseded, so each callback
                    // checks again whether it is current.
                    if (!controller.current(next)) return
                    controller.diagnostic("token_ready", next)
                    controller.connect(requestGeneration, next, credentials, true)
                }

                override fun onError(code: Int, error: String) {
                    if (!controller.current(next)) return
                    controller.diagnostic("token_failed", next)
                    controller.scheduleManualRecovery(next, "token_failed")
                }

                override fun onFailure(code: Int, error: String, cause: Throwable) {
                    if (!controller.current(next)) return
                    controller.reportAnomaly(
                        "reconnect_failed",
                        "token_request_failed",
                        "rtc_token",
                        cause = cause
                    )
                    // After reporting the anomaly with its cause, this falls through to the same
                    // rescheduling path as onError.
                    onError(code, error)
                }
            })
        }
}
