/*
 * Polls the supplied readiness checks until local and remote audio are both ready or the check
 * budget runs out, then reports which side is still missing. Each side gets at most one repair
 * call, from the third check on. A check that is no longer current ends the wait with a
 * CancellationException.
 */
package io.openim.android.ouicalling.livekit

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

object CallAudioReadiness {
    enum class Result { READY, LOCAL_MISSING, REMOTE_MISSING }

    suspend fun await(
        current: () -> Boolean,
        microphoneExpected: () -> Boolean,
        localReady: () -> Boolean,
        remoteReady: () -> Boolean,
        repairLocal: suspend () -> Unit,
        repairRemote: () -> Unit,
        pause: suspend () -> Unit = { delay(250) },
        checks: Int = 24,
    ): Result {
        var localRepair = false
        var remoteRepair = false
        repeat(checks) { index ->
            if (!current()) throw CancellationException("Retired audio check")

            // Local audio counts as missing only when a microphone is expected.
            val localOk = !microphoneExpected() || localReady()
            val remoteOk = remoteReady()
            if (localOk && remoteOk) return Result.READY

            // With the default 250 ms pause, repairs begin after about 500 ms; the flags keep each
            // repair to a single call.
            if (index >= 2 && !localOk && !localRepair) {
                localRepair = true
                repairLocal()
            }
            if (index >= 2 && !remoteOk && !remoteRepair) {
                remoteRepair = true
                repairRemote()
            }
            pause()
        }

        if (!current()) throw CancellationException("Retired audio check")
        return when {
            microphoneExpected() && !localReady() -> Result.LOCAL_MISSING
            !remoteReady() -> Result.REMOTE_MISSING
            else -> Result.READY
        }
    }
}
