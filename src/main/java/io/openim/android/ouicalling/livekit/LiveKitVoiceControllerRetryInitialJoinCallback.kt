/*
 * Takes the token result for a retried initial join and ignores it once its attempt is no longer
 * current. Success passes confirmInitialRetry the earlier failure code and message plus a connect
 * action, while errors and failures end the initial join.
 */
package io.openim.android.ouicalling.livekit

internal class LiveKitVoiceControllerRetryInitialJoinCallback(
    private val controller: LiveKitVoiceController,
    private val next: CallAttemptGate.Attempt,
    private val code: Int,
    private val error: String
) : LiveKitTokenClient.Callback {
    override fun onSuccess(credentials: LiveKitTokenClient.Credentials) {
        if (!controller.current(next)) return
        controller.confirmInitialRetry(next, code, error) {
            // The generation is read when the action runs.
            controller.connect(
                controller.generation.get(),
                next,
                credentials,
                false
            )
        }
    }

    override fun onError(code: Int, error: String) {
        if (controller.current(next)) {
            // Here code and error are the parameters, which shadow the constructor fields.
            controller.failInitialJoin(code, error)
        }
    }

    override fun onFailure(code: Int, error: String, cause: Throwable) {
        if (!controller.current(next)) return
        controller.reportAnomaly("rtc_join_failed", "token_request_failed", phase = "rtc_token", cause = cause)
        controller.failInitialJoin(code, error)
    }
}
