/*
 * Turns token-client results for one connect attempt into a single done callback, which carries
 * the RTC config on success and null otherwise.
 */
package io.openim.android.ouicalling.livekit

import io.livekit.android.room.Room
import io.openim.android.ouicore.net.PlatformRtcConfig

internal class ConnectSessionCallback(
    private val controller: LiveKitVoiceController,
    private val attempt: CallAttemptGate.Attempt,
    private val room: Room,
    private val done: (PlatformRtcConfig?) -> Unit,
) : LiveKitTokenClient.Callback {

    override fun onSuccess(next: LiveKitTokenClient.Credentials) {
        // A success that arrives for a replaced attempt or room is dropped, and done is not
        // called.
        if (!controller.current(attempt, room)) {
            return
        }
        done(next.rtcConfig)
    }

    /**
     * Unlike the other two paths, an error calls done(null) without checking whether the attempt
     * is current.
     */
    override fun onError(code: Int, error: String) {
        done(null)
    }

    override fun onFailure(code: Int, error: String, cause: Throwable) {
        if (!controller.current(attempt, room)) {
            return
        }
        // A failure on the current attempt is recorded as an unsuccessful credential renewal, with
        // its cause, before done(null) is called.
        CallRecoveryDiagnostics.credentialRenewal(
            controller.currentRoom,
            false,
            cause,
        )
        done(null)
    }
}
