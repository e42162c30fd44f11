/*
 * Asks TurnSystemTrust to prepare trust for a TURN host and returns its result.
 */
package io.openim.android.ouicalling.livekit

internal suspend fun prepareTurnTrust(host: String): Boolean {
    return TurnSystemTrust.prepare(host)
}
