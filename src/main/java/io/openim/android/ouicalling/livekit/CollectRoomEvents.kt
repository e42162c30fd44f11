/*
 * Feeds every event from the room's event flow into a ConnectEventCollector tied to this attempt
 * and request generation, suspending while collection runs.
 */
package io.openim.android.ouicalling.livekit

import io.livekit.android.room.Room

internal suspend fun collectRoomEvents(
    controller: LiveKitVoiceController,
    room: Room,
    attempt: CallAttemptGate.Attempt,
    requestGeneration: Int,
) {
    room.events.events.collect(ConnectEventCollector<Any?>(controller, attempt, room, requestGeneration))
}
