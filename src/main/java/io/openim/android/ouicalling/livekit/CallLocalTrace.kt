/*
 * Writes validated call lifecycle lines to the CallLocalQA log; enabled() returns false, so
 * nothing is written.
 */
package io.openim.android.ouicalling.livekit

import android.util.Log

internal object CallLocalTrace {
    @JvmStatic
    fun enabled() = false

    @JvmStatic
    fun lifecycle(room: String?, event: String?, detail: String?) {
        if (!enabled() || event?.matches(Regex("[A-Za-z0-9_]{1,80}")) != true) return
        // A room or detail that fails its pattern is replaced rather than dropping the line.
        Log.i("CallLocalQA", "room=${room?.takeIf { it.matches(Regex("[A-Za-z0-9_-]{1,96}")) } ?: "unknown"} " +
            "event=$event detail=${detail?.takeIf { it.matches(Regex("[A-Za-z0-9_.=-]{1,160}")) } ?: "omitted"}")
    }
}
