/*
 * Reports whether a message belongs to a one-to-one chat whose other party is a retired user,
 * judged from the logged-in user's ID.
 */
package io.openim.android.ouicore.identity;

import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.sdk.models.Message;

public final class RetiredMessageGuard {
    private RetiredMessageGuard() {
    }

    public static boolean isRetired(Message message) {
        // Only session type 1 is checked, and every other type returns false.
        if (message == null || message.getSessionType() != 1) {
            return false;
        }
        if (BaseApp.inst() == null || BaseApp.inst().loginCertificate == null) {
            return false;
        }
        String self = BaseApp.inst().loginCertificate.userID;
        if (self == null) return false;
        // The peer is the participant who is not the current user. If neither side is the current
        // user, there is no peer and the result is false.
        String peer = self.equals(message.getSendID())
            ? message.getRecvID() : self.equals(message.getRecvID())
            ? message.getSendID() : null;
        return peer != null && IdentityRetirementManager.getInstance().isRetiredPeer(peer);
    }
}
