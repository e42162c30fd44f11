package io.openim.android.ouicalling.livekit

import io.livekit.android.events.DisconnectReason

/**
 * Whether a room disconnect may be recovered by rejoining. The server ending the room, removing
 * the participant or the local side leaving are final.
 */
object CallDisconnectPolicy {
    @JvmStatic
    fun recoverable(reason: DisconnectReason): Boolean = when (reason) {
        DisconnectReason.CLIENT_INITIATED,
        DisconnectReason.DUPLICATE_IDENTITY,
        DisconnectReason.PARTICIPANT_REMOVED,
        DisconnectReason.ROOM_DELETED,
        DisconnectReason.ROOM_CLOSED -> false
        else -> true
    }
}
