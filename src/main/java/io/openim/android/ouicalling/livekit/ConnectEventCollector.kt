/*
 * Handles room events for one call attempt: it traces most of them, then passes them to the
 * controller only while that attempt still owns the room and the request generation is still
 * current.
 */
package io.openim.android.ouicalling.livekit

import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room

import kotlinx.coroutines.flow.FlowCollector

internal class ConnectEventCollector<T>(
    private val controller: LiveKitVoiceController,
    private val attempt: CallAttemptGate.Attempt,
    private val room: Room,
    private val requestGeneration: Int,
) : FlowCollector<Any?> {

    override suspend fun emit(value: Any?) {
        // Values that are not RoomEvent throw ClassCastException here, which ends the collection.
        val event = value as RoomEvent
        // DataReceived and ActiveSpeakersChanged events are not traced; a Disconnected event adds
        // its reason name, and other events add an empty string.
        if (event !is RoomEvent.DataReceived && event !is RoomEvent.ActiveSpeakersChanged) {
            controller.localTrace(
                "sdk_${event::class.java.simpleName}",
                attempt,
                room,
                (event as? RoomEvent.Disconnected)?.reason?.name.orEmpty(),
            )
        }
        // A stale collector still traces but no longer drives the controller; for example,
        // generation 3 against a current 4 is ignored.
        if (controller.current(attempt, room) && requestGeneration == controller.generation.get()) {
            controller.handleRoomEvent(event, attempt)
        }
    }
}
