/*
 * Wraps one deferred proxy video send behind the BooleanSupplier interface. The constructor
 * captures the activity, conversation, both user IDs, the dimensions, the size, the client message
 * ID and the draft in public final fields. getAsBoolean later passes all of them, in constructor
 * order, to MessageAuditConversationActivity.sendProxyVideoDraft.
 */
package io.openim.android.demo.ui.audit;

import java.util.function.BooleanSupplier;

public final class AuditProxyVideoDraftSupplier implements BooleanSupplier {
    public final MessageAuditConversationActivity activity;
    public final String conversationID;
    public final String senderUserID;
    public final String recvUserID;
    public final long width;
    public final long height;
    public final long size;
    public final String clientMsgID;
    public final AuditProxyVideoDraft draft;

    public AuditProxyVideoDraftSupplier(MessageAuditConversationActivity activity, String conversationID, String senderUserID, String recvUserID, long width, long height, long size, String clientMsgID, AuditProxyVideoDraft draft) {
        this.activity = activity;
        this.conversationID = conversationID;
        this.senderUserID = senderUserID;
        this.recvUserID = recvUserID;
        this.width = width;
        this.height = height;
        this.size = size;
        this.clientMsgID = clientMsgID;
        this.draft = draft;
    }

    @Override
    public final boolean getAsBoolean() {
        // Each call invokes the static method again with the same captured values, and the boolean
        // comes straight from it.
        return MessageAuditConversationActivity.sendProxyVideoDraft(this.activity, this.conversationID, this.senderUserID, this.recvUserID, this.width, this.height, this.size, this.clientMsgID, this.draft);
    }
}
