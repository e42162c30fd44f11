/*
 * Builds the model for one conversation-list row. The latest message first passes through the
 * history-clear, mutation and delegated-read managers, each of which can hide or adjust it. The
 * row's preview text is then built from whatever message survives.
 */
package io.openim.android.ouicore.entity;

import android.text.SpannableStringBuilder;

import io.openim.android.ouicore.R;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.im.DelegatedReadManager;
import io.openim.android.ouicore.im.HistoryClearManager;
import io.openim.android.ouicore.im.IMUtil;
import io.openim.android.ouicore.im.MessageMutationManager;
import io.openim.android.ouicore.net.bage.GsonHel;
import io.openim.android.sdk.models.ConversationInfo;
import io.openim.android.sdk.models.Message;

import java.util.Objects;

public class MsgConversation {

    public Message latestMessage;
    public CharSequence lastMsg;
    public ConversationInfo conversationInfo;
    public NotificationMsg notificationMsg;

    public MsgConversation(Message latestMessage, ConversationInfo conversationInfo) {
        // A message cleared from history is hidden, and the row then shows no unread count and no
        // latest-message text.
        Message visibleMessage = latestMessage == null || conversationInfo == null || HistoryClearManager.getInstance().shouldKeep(conversationInfo.getConversationID(), latestMessage)
                ? latestMessage : null;
        if (visibleMessage == null && latestMessage != null && conversationInfo != null) {
            conversationInfo.setUnreadCount(0);
            conversationInfo.setLatestMsg("");
        }
        // A false result from the mutation manager also hides the message, but leaves the unread
        // count untouched.
        if (visibleMessage != null && !MessageMutationManager.getInstance().applyToMessage(visibleMessage)) {
            visibleMessage = null;
        }
        if (visibleMessage != null && conversationInfo != null) DelegatedReadManager.getInstance().applyToMessage(conversationInfo.getConversationID(), visibleMessage);
        this.latestMessage = visibleMessage;
        // Any exception stops preview building and is swallowed, so fields keep whatever was set
        // before it.
        try {
            lastMsg = "";
            if (visibleMessage != null) {
                IMUtil.buildExpandInfo(visibleMessage);
                lastMsg = IMUtil.getMsgParse(visibleMessage, conversationInfo.getConversationType() == 3);
            }
            this.conversationInfo = conversationInfo;
            if (conversationInfo.getGroupAtType() != 0)
                lastMsg = IMUtil.getPrefixTag(lastMsg, conversationInfo);
            // Content type 1502 carries a JSON detail that is parsed into `notificationMsg`.
            if (visibleMessage != null && visibleMessage.getContentType() == 1502)
                notificationMsg = GsonHel.fromJson(visibleMessage.getNotificationElem().getDetail()
                        , NotificationMsg.class);
            // With a non-zero receive option and unread messages, the preview is prefixed with
            // "[count" plus the localized count label and "] ".
            if (conversationInfo.getRecvMsgOpt() != 0 && conversationInfo.getUnreadCount() > 0)
                lastMsg = new SpannableStringBuilder("[" + conversationInfo.getUnreadCount() +
                        BaseApp.inst().getString(R.string.count) + "] ").append(lastMsg);
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof MsgConversation)) return false;
        MsgConversation msgConversation = (MsgConversation) obj;
        return conversationInfo.equals(msgConversation.conversationInfo);
    }

    @Override
    public int hashCode() {
        // Hashes only the conversation ID, while `equals` compares the whole `ConversationInfo`.
        return Objects.hash(conversationInfo.getConversationID());
    }
}
