package io.openim.android.ouicore.vm;

import android.text.TextUtils;

import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.base.BaseViewModel;
import io.openim.android.ouicore.base.IView;
import io.openim.android.ouicore.base.vm.State;
import io.openim.android.ouicore.entity.MsgConversation;
import io.openim.android.ouicore.identity.IdentityRetirementManager;
import io.openim.android.ouicore.im.ConversationSnapshotGate;
import io.openim.android.ouicore.im.DelegatedReadManager;
import io.openim.android.ouicore.im.IMEvent;
import io.openim.android.ouicore.im.IMUtil;
import io.openim.android.ouicore.im.ManualConversationClear;
import io.openim.android.ouicore.im.OwnerVisibleUnreadService;
import io.openim.android.ouicore.net.bage.GsonHel;
import io.openim.android.ouicore.utils.L;
import io.openim.android.ouicore.utils.UserErrorMessage;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.listener.OnConversationListener;
import io.openim.android.sdk.models.ConversationInfo;
import io.openim.android.sdk.models.ConversationReq;
import io.openim.android.sdk.models.GroupInfo;
import io.openim.android.sdk.models.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * The conversation list of the signed-in user: read from the IM SDK, pinned ones first and then
 * newest first, and kept current from the SDK's conversation events. Conversations of retired
 * users stay out; the unread count of those listed goes to BaseApp.visibleConversationUnreadCount.
 */
public class ContactListVM extends BaseViewModel<ContactListVM.ViewAction> {
    private static final String TAG = "ContactListVM";

    /** The conversation list screen; failures of its actions arrive as onErr. */
    public interface ViewAction extends IView {
    }

    public final State<List<MsgConversation>> conversations = new State<>(new ArrayList<>());
    /** True while the list is being read. */
    public final State<Boolean> loading = new State<>(false);
    /** True once the list was read (or failed) for the first time. */
    public final State<Boolean> initialLoaded = new State<>(false);
    /** The readable failure of the last read; null after a good one. */
    public final State<String> loadError = new State<>();

    /** Channels the user left or was removed from: their conversations stay out of the list. */
    private final Set<String> removedGroupIDs = new HashSet<>();
    private String account;
    /** Only the newest read of the list applies; another account's reads never do. */
    private final ConversationSnapshotGate gate = new ConversationSnapshotGate();

    private final OnConversationListener conversationListener = new OnConversationListener() {
        @Override
        public void onSyncServerFinish() {
            updateConversation();
        }

        @Override
        public void onNewConversation(List<ConversationInfo> list) {
            updateConversation();
        }

        @Override
        public void onConversationChanged(List<ConversationInfo> list) {
            updateConversation();
        }
    };

    /** Delegated reads mark the latest messages read: the list is built again when they change. */
    private final DelegatedReadManager.Listener delegatedReadListener = new DelegatedReadManager.Listener() {
        @Override
        public void onDelegatedReadsChanged(Set<String> conversationIDs) {
            updateConversation();
        }

        @Override
        public void onDelegatedReadResyncRequested() {
            updateConversation();
        }
    };

    /** A retirement read from the server takes its conversation out of the list. */
    private final Runnable retirementListener = this::updateConversation;
    /** A new owner-visible answer from the server changes the counts shown. */
    private final Runnable ownerVisibleUnreadListener = this::updateConversation;

    @Override
    protected void viewCreate() {
        IMEvent.getInstance().addConversationListener(conversationListener);
        DelegatedReadManager.getInstance().addListener(delegatedReadListener);
        IdentityRetirementManager.getInstance().addListener(retirementListener);
        OwnerVisibleUnreadService.getInstance().addListener(ownerVisibleUnreadListener);
    }

    @Override
    protected void releaseRes() {
        IMEvent.getInstance().removeConversationListener(conversationListener);
        DelegatedReadManager.getInstance().removeListener(delegatedReadListener);
        IdentityRetirementManager.getInstance().removeListener(retirementListener);
        OwnerVisibleUnreadService.getInstance().removeListener(ownerVisibleUnreadListener);
        BaseApp.inst().visibleConversationUnreadCount.setValue(null);
    }

    /**
     * Reads the list again. Each call starts a read; only the newest one's answer is applied.
     * Nothing is read before the IM session is up; the screen asks again once connected.
     */
    public void updateConversation() {
        if (!Objects.equals(account, currentAccount())) {
            // Another account: nothing of the previous one may stay visible.
            account = currentAccount();
            gate.clear();
            removedGroupIDs.clear();
            conversations.setValue(new ArrayList<>());
            initialLoaded.setValue(false);
            loadError.setValue(null);
            BaseApp.inst().visibleConversationUnreadCount.setValue(null);
        }
        if (!IMUtil.isLogged()) return;
        long read = gate.beginRead();
        String readFor = account;
        loading.setValue(true);
        OpenIMClient.getInstance().conversationManager.getAllConversationList(
                new OnBase<List<ConversationInfo>>() {
                    @Override
                    public void onSuccess(List<ConversationInfo> data) {
                        if (!current(read, readFor)) return;
                        List<MsgConversation> rows = build(data);
                        conversations.setValue(rows);
                        loadError.setValue(null);
                        BaseApp.inst().visibleConversationUnreadCount.setValue(unread(rows));
                        readDone();
                    }

                    @Override
                    public void onError(int code, String error) {
                        L.w(TAG, "conversations not read: " + code + " " + error);
                        if (!current(read, readFor)) return;
                        loadError.setValue(UserErrorMessage.fromError(code, error));
                        readDone();
                    }
                });
    }

    private boolean current(long read, String readFor) {
        return gate.isCurrentRead(read) && Objects.equals(readFor, currentAccount());
    }

    private void readDone() {
        loading.setValue(false);
        initialLoaded.setValue(true);
    }

    private List<MsgConversation> build(List<ConversationInfo> infos) {
        List<MsgConversation> rows = new ArrayList<>();
        if (infos == null) return rows;
        for (ConversationInfo info : infos) {
            if (info == null || TextUtils.isEmpty(info.getConversationID())) continue;
            if (!TextUtils.isEmpty(info.getGroupID()) && removedGroupIDs.contains(info.getGroupID())) continue;
            if (IdentityRetirementManager.getInstance().isRetiredConversation(info.getConversationID())) continue;
            MsgConversation row = new MsgConversation(latestMessage(info), info);
            rows.add(row);
            // Receipts of reads made on the peer's behalf are asked for the latest message shown,
            // while it is not read yet (MsgConversation applied the receipts already known).
            if (row.latestMessage != null && !row.latestMessage.isRead()) DelegatedReadManager.getInstance().syncForMessages(
                    info.getConversationID(), Collections.singletonList(row.latestMessage));
        }
        // Pinned first, then by the time of the latest message, newest first.
        rows.sort((a, b) -> {
            if (a.conversationInfo.isPinned() != b.conversationInfo.isPinned()) {
                return a.conversationInfo.isPinned() ? -1 : 1;
            }
            return Long.compare(b.conversationInfo.getLatestMsgSendTime(),
                    a.conversationInfo.getLatestMsgSendTime());
        });
        return rows;
    }

    /** The unread count of the rows that count towards the total (those not muted), as shown. */
    private static int unread(List<MsgConversation> rows) {
        long unread = 0;
        for (MsgConversation row : rows) {
            if (row.conversationInfo.getRecvMsgOpt() == 0) {
                unread += OwnerVisibleUnreadService.getInstance().displayUnread(row.conversationInfo);
            }
        }
        return (int) Math.min(Integer.MAX_VALUE, unread);
    }

    private static Message latestMessage(ConversationInfo info) {
        if (TextUtils.isEmpty(info.getLatestMsg())) return null;
        try {
            return GsonHel.fromJson(info.getLatestMsg(), Message.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Marks every message of the conversation as read. */
    public void markConversationAsRead(String conversationID) {
        if (TextUtils.isEmpty(conversationID)) return;
        OpenIMClient.getInstance().conversationManager.markConversationMessageAsRead(
                new OnBase<String>() {
                    @Override
                    public void onSuccess(String data) {
                        updateConversation();
                    }

                    @Override
                    public void onError(int code, String error) {
                        failed(UserErrorMessage.fromError(code, error));
                    }
                }, conversationID);
    }

    public void pinConversation(ConversationInfo info, boolean pinned) {
        if (info == null || TextUtils.isEmpty(info.getConversationID())) return;
        ConversationReq req = new ConversationReq();
        req.setPinned(pinned);
        OpenIMClient.getInstance().conversationManager.setConversation(new OnBase<String>() {
            @Override
            public void onSuccess(String data) {
                updateConversation();
            }

            @Override
            public void onError(int code, String error) {
                failed(UserErrorMessage.fromError(code, error));
            }
        }, info.getConversationID(), req);
    }

    /** Deletes the conversation and its messages for this user, as the user asked. */
    public void deleteConversationByUser(String conversationID) {
        ManualConversationClear.getInstance().execute(ManualConversationClear.Action.DELETE_CONVERSATION,
                conversationID, new ManualConversationClear.Callback<String>() {
                    @Override
                    public void onSuccess(String data) {
                        List<MsgConversation> rows = new ArrayList<>(conversations.val());
                        rows.removeIf(row -> row.conversationInfo != null
                                && conversationID.equals(row.conversationInfo.getConversationID()));
                        conversations.setValue(rows);
                        updateConversation();
                    }

                    @Override
                    public void onError(int code, String error) {
                        failed(error);
                    }
                });
    }

    /** The user left the channel (or it ended): its conversation leaves the list. */
    public void removeGroupConversationAndRefresh(String groupID) {
        if (TextUtils.isEmpty(groupID)) return;
        removedGroupIDs.add(groupID);
        List<MsgConversation> rows = new ArrayList<>(conversations.val());
        if (rows.removeIf(row -> row.conversationInfo != null
                && groupID.equals(row.conversationInfo.getGroupID()))) {
            conversations.setValue(rows);
        }
        updateConversation();
    }

    /** The user (re)joined the channel: its conversation comes back. */
    public void restoreGroupConversationAndRefresh(String groupID) {
        if (!TextUtils.isEmpty(groupID)) removedGroupIDs.remove(groupID);
        updateConversation();
    }

    public void restoreGroupConversationAndRefresh(GroupInfo info) {
        restoreGroupConversationAndRefresh(info == null ? null : info.getGroupID());
    }

    private void failed(String message) {
        ViewAction view = getIView();
        if (view != null && !TextUtils.isEmpty(message)) view.onErr(message);
    }

    private static String currentAccount() {
        BaseApp app = BaseApp.inst();
        return app == null || app.loginCertificate == null ? null : app.loginCertificate.userID;
    }
}
