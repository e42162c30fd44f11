/*
 * Wraps the controller's ownership test for one attempt and room as a no-argument Boolean function
 * that checks again on every call.
 */
package io.openim.android.ouicalling.livekit

import io.livekit.android.room.Room

internal class ConnectOwnershipCheck(
    private val controller: LiveKitVoiceController,
    private val attempt: CallAttemptGate.Attempt,
    private val room: Room,
) : () -> Boolean {

    override fun invoke(): Boolean {
        return controller.ownsForLocalTrace(attempt, room)
    }
}
