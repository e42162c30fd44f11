package io.openim.android.ouicalling.livekit

import io.openim.android.ouicore.base.BaseApp
import io.openim.android.ouicore.im.CallInvitationStatusVerifier
import java.util.function.Consumer

/**
 * Confirms with the server that a call has ended before the app ends it on its own: true only when
 * the server reports the room as ended, and only while the call's owner is still signed in.
 */
class CallTerminalConfirmation {
    fun check(roomID: String?, chatToken: String?, callback: Consumer<Boolean>) {
        val app = BaseApp.inst()
        if (roomID.isNullOrEmpty() || chatToken.isNullOrEmpty() || app == null ||
            app.loginCertificate?.chatToken != chatToken) {
            callback.accept(false)
            return
        }
        val started = CallInvitationStatusVerifier.verify(app, roomID) { result ->
            callback.accept(result == CallInvitationStatusVerifier.Result.INVALID)
        }
        if (!started) callback.accept(false)
    }
}
