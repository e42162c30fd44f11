/*
 * Connects the room with the credential token and session options, using a server URL that
 * AppEndpoints.rewrite has rewritten first.
 */
package io.openim.android.ouicalling.livekit

import io.livekit.android.room.Room
import io.openim.android.ouicore.net.AppEndpoints

internal suspend fun connectRoom(
    room: Room,
    credentials: LiveKitTokenClient.Credentials,
    session: PlatformRtcSession,
) {
    room.connect(
        AppEndpoints.rewrite(credentials.serverUrl),
        credentials.token,
        session.options,
    )
}
