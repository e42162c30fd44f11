/*
 * Wraps the controller's isExpectedPeer check as a (Participant) -> Boolean predicate, delegating
 * every call unchanged.
 */
package io.openim.android.ouicalling.livekit

import io.livekit.android.room.participant.Participant

private class ExpectedPeerFilter(
    private val controller: LiveKitVoiceController,
) : (Participant) -> Boolean {
    override fun invoke(
        participant: Participant,
    ): Boolean = controller.isExpectedPeer(participant)
}
