// Stand-in for the IM SDK's message listener: messages that arrive for the signed-in user.
package io.openim.android.sdk.listener;

import io.openim.android.sdk.models.Message;

public interface OnAdvanceMsgListener {
    default void onRecvNewMessage(Message msg) {
    }

    /** The peer of a single chat read everything up to hasReadSeq. */
    default void onRecvC2CReadReceipt(String conversationID, String userID, long hasReadSeq) {
    }
}
