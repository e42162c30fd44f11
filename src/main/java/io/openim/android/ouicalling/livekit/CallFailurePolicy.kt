package io.openim.android.ouicalling.livekit

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException

/**
 * Which throwables are call failures to handle (report, retry, end) rather than control flow.
 * Plain coroutine cancellation and JVM errors are not operational; a timeout is.
 */
object CallFailurePolicy {
    @JvmStatic
    fun operational(error: Throwable): Boolean = when (error) {
        is TimeoutCancellationException -> true
        is CancellationException -> false
        is Error -> false
        else -> true
    }
}
