/*
 * Decides whether a failed call start is worth retrying by walking the error's cause chain, at
 * most 16 links deep.
 */
package io.openim.android.ouicalling.livekit

import io.openim.android.ouicore.net.RXRetrofit.Exception.NetworkException
import java.io.IOException
import java.util.concurrent.TimeoutException
import javax.net.ssl.SSLException
import kotlinx.coroutines.TimeoutCancellationException
import retrofit2.HttpException

internal object InitialCallFailure {
    @JvmStatic
    fun recoverable(error: Throwable?): Boolean {
        var current: Throwable? = error
        var transient = false
        repeat(16) {
            val node = current ?: return transient
            // The first TLS, security or HTTP error decides at once, and HTTP counts only for 5xx.
            // Otherwise an I/O, network or timeout link anywhere makes the chain recoverable, and
            // a chain longer than 16 gives false.
            if (node is SSLException || node is SecurityException) return false
            if (node is HttpException) return node.code() in 500..599
            if (node is IOException || node is NetworkException || node is TimeoutException ||
                node is TimeoutCancellationException || node is io.livekit.android.util.TimeoutException) transient = true
            current = node.cause
        }
        return false
    }
}
