// Part of the stand-in for the IM SDK: conversations of the signed-in user, kept by the IM server.
package io.openim.android.sdk.manager;

import java.util.ArrayList;
import java.util.List;

import io.openim.android.sdk.internal.ImCore;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.listener.OnConversationListener;
import io.openim.android.sdk.models.ConversationInfo;
import io.openim.android.sdk.models.ConversationReq;

/** Conversation IDs: "si_<a>_<b>" (user IDs sorted) for single chats, "sg_<groupID>" for groups. */
public class ConversationManager {
    private final ImCore core = ImCore.get();

    public void setOnConversationListener(OnConversationListener listener) {
        core.setConversationListener(listener);
    }

    public void getAllConversationList(OnBase<List<ConversationInfo>> callback) {
        core.call(callback, () -> {
            core.requireLogin();
            return core.syncConversations(false);
        });
    }

    public void getConversationListSplit(OnBase<List<ConversationInfo>> callback, long offset, long count) {
        core.call(callback, () -> {
            core.requireLogin();
            List<ConversationInfo> all = core.syncConversations(false);
            int from = (int) Math.min(all.size(), Math.max(0, offset));
            int to = (int) Math.min(all.size(), from + Math.max(0, count));
            return new ArrayList<>(all.subList(from, to));
        });
    }

    /** The conversation with sourceID (a user for session type 1, else a group); made if new. */
    public void getOneConversation(OnBase<ConversationInfo> callback, String sourceID, int sessionType) {
        core.call(callback, () -> {
            core.requireLogin();
            return core.parse(core.post("conversation/one",
                    ImCore.map("sourceID", sourceID, "sessionType", sessionType)), ConversationInfo.class);
        });
    }

    public String getConversationIDBySessionType(String sourceID, int sessionType) {
        if (sessionType != 1) return "sg_" + sourceID;
        String me = core.userID();
        if (me.isEmpty()) throw new IllegalStateException("not logged in");
        return me.compareTo(sourceID) <= 0 ? "si_" + me + "_" + sourceID : "si_" + sourceID + "_" + me;
    }

    /** Changes the fields req sets (pin, receive option, @-mention state). */
    public void setConversation(OnBase<String> callback, String conversationID, ConversationReq req) {
        core.call(callback, () -> {
            core.requireLogin();
            ConversationReq values = req == null ? new ConversationReq() : req;
            core.post("conversation/set", ImCore.map("conversationID", conversationID,
                    "groupAtType", values.getGroupAtType(), "pinned", values.getPinned(),
                    "recvMsgOpt", values.getRecvMsgOpt()));
            core.syncConversations(false);
            return "";
        });
    }

    public void markConversationMessageAsRead(OnBase<String> callback, String conversationID) {
        core.call(callback, () -> {
            core.requireLogin();
            core.post("conversation/mark_read", ImCore.map("conversationID", conversationID));
            core.syncConversations(false);
            return "";
        });
    }

    public void getTotalUnreadMsgCount(OnBase<Integer> callback) {
        core.call(callback, () -> {
            core.requireLogin();
            core.syncConversations(false);
            return core.totalUnread();
        });
    }

    /** Removes every message of the conversation for this user and hides the conversation. */
    public void deleteConversationAndDeleteAllMsg(OnBase<String> callback, String conversationID) {
        core.call(callback, () -> clear(conversationID, true));
    }

    /** Shared with MessageManager and the core entry points. */
    public static String clear(String conversationID, boolean deleteConversation) throws ImCore.ImException {
        ImCore core = ImCore.get();
        core.requireLogin();
        core.post("msg/clear_conversation", ImCore.map("conversationID", conversationID,
                "deleteConversation", deleteConversation));
        core.clearLocal(conversationID);
        core.syncConversations(false);
        return "";
    }
}
