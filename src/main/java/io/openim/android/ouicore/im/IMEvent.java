package io.openim.android.ouicore.im;

import android.text.TextUtils;

import com.alibaba.android.arouter.launcher.ARouter;
import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.identity.IdentityRetirementManager;
import io.openim.android.ouicore.net.bage.GsonHel;
import io.openim.android.ouicore.repository.RetentionNoticeApi;
import io.openim.android.ouicore.services.CallingService;
import io.openim.android.ouicore.utils.Common;
import io.openim.android.ouicore.utils.L;
import io.openim.android.ouicore.utils.NotificationUtil;
import io.openim.android.ouicore.voice.VoicePrefetchManager;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnAdvanceMsgListener;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.listener.OnConnListener;
import io.openim.android.sdk.listener.OnConversationListener;
import io.openim.android.sdk.listener.OnFriendshipListener;
import io.openim.android.sdk.listener.OnGroupListener;
import io.openim.android.sdk.listener.OnUserListener;
import io.openim.android.sdk.models.ConversationInfo;
import io.openim.android.sdk.models.FriendApplicationInfo;
import io.openim.android.sdk.models.GroupApplicationInfo;
import io.openim.android.sdk.models.GroupInfo;
import io.openim.android.sdk.models.GroupMembersInfo;
import io.openim.android.sdk.models.Message;
import io.openim.android.sdk.models.SignalingInfo;
import io.openim.android.sdk.models.UserInfo;
import io.openim.android.sdk.models.UsersOnlineStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The one place the IM SDK's listeners are registered (the SDK takes one listener of each kind).
 * Screens and view models add their own listeners here and hear every event in order.
 *
 * <p>Before anything is passed on, the hub does the app-wide part of each event:
 * <ul>
 *     <li>connection: tracks whether the link is up, reports failures and recoveries to the
 *     endpoint selection (IM), and on each successful connect starts the account's server syncs
 *     (message edits and deletions, history clears, retired identities, owner-visible unread,
 *     the recovery round that holds history screens after a sign-in);</li>
 *     <li>business notifications (content type 2001): handed to the managers that own them and
 *     not shown as messages;</li>
 *     <li>call signals (custom types 200 to 204): handed to the calling service and not shown as
 *     messages;</li>
 *     <li>other messages: voice clips from others are fetched ahead of playing, a notice of the
 *     message still waiting for its picture gets it, then the listeners hear of the message;</li>
 *     <li>conversations: read checkpoints and owner-visible unread follow the list.</li>
 * </ul>
 */
public final class IMEvent {
    private static final String TAG = "IMEvent";
    private static final String CALLING_SERVICE = "/CallingService/CallingServiceImp";
    /** Business notifications about retired identities ("aiyu.identity.retired.v1", …). */
    private static final String IDENTITY_EVENT_PREFIX = "aiyu.identity.";
    private static final IMEvent INSTANCE = new IMEvent();

    private final CopyOnWriteArrayList<OnConnListener> connListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<OnAdvanceMsgListener> advanceMsgListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<OnConversationListener> conversationListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<OnUserListener> userListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<OnGroupListener> groupListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<OnFriendshipListener> friendshipListeners = new CopyOnWriteArrayList<>();

    private volatile boolean connected;
    private boolean initialized;
    /** The account of the last successful connect, so a new sign-in tells from a reconnect. */
    private String connectedAccount = "";
    private Boolean lastBackground;

    /** Handed to the SDK at init (through IM's epoch fence). */
    public final OnConnListener connListener = new OnConnListener() {
        @Override
        public void onConnectFailed(int code, String error) {
            connected = false;
            L.w(TAG, "connect failed code=" + code + ", error=" + error);
            IM.onConnectionFailure(code);
            for (OnConnListener listener : connListeners) listener.onConnectFailed(code, error);
        }

        @Override
        public void onConnectSuccess() {
            connected = true;
            IM.onConnectionRecovered();
            for (OnConnListener listener : connListeners) listener.onConnectSuccess();
            // Posted, so a sign-in's own callback (which sets the login certificate) runs first.
            Common.UIHandler.post(() -> startAccountSyncs(0));
        }

        @Override
        public void onConnecting() {
            connected = false;
            for (OnConnListener listener : connListeners) listener.onConnecting();
        }

        @Override
        public void onKickedOffline() {
            connected = false;
            L.w(TAG, "kicked offline");
            for (OnConnListener listener : connListeners) listener.onKickedOffline();
        }

        @Override
        public void onUserTokenExpired() {
            connected = false;
            L.w(TAG, "user token expired");
            for (OnConnListener listener : connListeners) listener.onUserTokenExpired();
        }

        @Override
        public void onUserTokenInvalid(String errMsg) {
            connected = false;
            L.w(TAG, "user token invalid: " + errMsg);
            for (OnConnListener listener : connListeners) listener.onUserTokenInvalid(errMsg);
        }
    };

    private final OnAdvanceMsgListener advanceMsgListener = new OnAdvanceMsgListener() {
        @Override
        public void onRecvNewMessage(Message msg) {
            if (msg == null) return;
            if (dispatchBusinessNotification(msg)) return;
            if (dispatchCallSignal(msg)) return;
            VoicePrefetchManager.prefetchMessage(msg);
            // A notice of this message still waiting for its picture gets it now.
            NotificationUtil.enrichMessageAppearance(msg);
            for (OnAdvanceMsgListener listener : advanceMsgListeners) listener.onRecvNewMessage(msg);
        }

        @Override
        public void onRecvC2CReadReceipt(String conversationID, String userID, long hasReadSeq) {
            for (OnAdvanceMsgListener listener : advanceMsgListeners) {
                listener.onRecvC2CReadReceipt(conversationID, userID, hasReadSeq);
            }
        }
    };

    private final OnConversationListener conversationListener = new OnConversationListener() {
        @Override
        public void onSyncServerStart() {
            for (OnConversationListener listener : conversationListeners) listener.onSyncServerStart();
        }

        @Override
        public void onSyncServerFinish() {
            for (OnConversationListener listener : conversationListeners) listener.onSyncServerFinish();
        }

        @Override
        public void onSyncServerFailed() {
            for (OnConversationListener listener : conversationListeners) listener.onSyncServerFailed();
        }

        @Override
        public void onNewConversation(List<ConversationInfo> list) {
            IMUtil.onConversationsChanged(list);
            OwnerVisibleUnreadService.getInstance().onConversationsChanged(list);
            for (OnConversationListener listener : conversationListeners) listener.onNewConversation(list);
        }

        @Override
        public void onConversationChanged(List<ConversationInfo> list) {
            IMUtil.onConversationsChanged(list);
            OwnerVisibleUnreadService.getInstance().onConversationsChanged(list);
            for (OnConversationListener listener : conversationListeners) {
                listener.onConversationChanged(list);
            }
        }

        @Override
        public void onTotalUnreadMessageCountChanged(int count) {
            for (OnConversationListener listener : conversationListeners) {
                listener.onTotalUnreadMessageCountChanged(count);
            }
        }
    };

    private final OnUserListener userListener = new OnUserListener() {
        @Override
        public void onSelfInfoUpdated(UserInfo info) {
            for (OnUserListener listener : userListeners) listener.onSelfInfoUpdated(info);
        }

        @Override
        public void onUserStatusChanged(UsersOnlineStatus status) {
            for (OnUserListener listener : userListeners) listener.onUserStatusChanged(status);
        }
    };

    private final OnGroupListener groupListener = new OnGroupListener() {
        @Override
        public void onGroupApplicationAdded(GroupApplicationInfo info) {
            for (OnGroupListener listener : groupListeners) listener.onGroupApplicationAdded(info);
        }

        @Override
        public void onGroupApplicationAccepted(GroupApplicationInfo info) {
            for (OnGroupListener listener : groupListeners) listener.onGroupApplicationAccepted(info);
        }

        @Override
        public void onGroupApplicationRejected(GroupApplicationInfo info) {
            for (OnGroupListener listener : groupListeners) listener.onGroupApplicationRejected(info);
        }

        @Override
        public void onGroupApplicationDeleted(GroupApplicationInfo info) {
            for (OnGroupListener listener : groupListeners) listener.onGroupApplicationDeleted(info);
        }

        @Override
        public void onGroupInfoChanged(GroupInfo info) {
            for (OnGroupListener listener : groupListeners) listener.onGroupInfoChanged(info);
        }

        @Override
        public void onGroupMemberAdded(GroupMembersInfo info) {
            for (OnGroupListener listener : groupListeners) listener.onGroupMemberAdded(info);
        }

        @Override
        public void onGroupMemberDeleted(GroupMembersInfo info) {
            for (OnGroupListener listener : groupListeners) listener.onGroupMemberDeleted(info);
        }

        @Override
        public void onGroupMemberInfoChanged(GroupMembersInfo info) {
            for (OnGroupListener listener : groupListeners) listener.onGroupMemberInfoChanged(info);
        }

        @Override
        public void onJoinedGroupAdded(GroupInfo info) {
            for (OnGroupListener listener : groupListeners) listener.onJoinedGroupAdded(info);
        }

        @Override
        public void onJoinedGroupDeleted(GroupInfo info) {
            for (OnGroupListener listener : groupListeners) listener.onJoinedGroupDeleted(info);
        }

        @Override
        public void onGroupDismissed(GroupInfo info) {
            for (OnGroupListener listener : groupListeners) listener.onGroupDismissed(info);
        }
    };

    private final OnFriendshipListener friendshipListener = new OnFriendshipListener() {
        @Override
        public void onFriendApplicationAdded(FriendApplicationInfo info) {
            for (OnFriendshipListener listener : friendshipListeners) {
                listener.onFriendApplicationAdded(info);
            }
        }

        @Override
        public void onFriendApplicationAccepted(FriendApplicationInfo info) {
            for (OnFriendshipListener listener : friendshipListeners) {
                listener.onFriendApplicationAccepted(info);
            }
        }

        @Override
        public void onFriendAdded(UserInfo info) {
            for (OnFriendshipListener listener : friendshipListeners) listener.onFriendAdded(info);
        }
    };

    private IMEvent() {
    }

    public static IMEvent getInstance() {
        return INSTANCE;
    }

    /**
     * Registers the hub's listeners with the SDK (after initSDK; again after every re-init) and,
     * once, follows the app's foreground state.
     */
    public void init() {
        OpenIMClient client = OpenIMClient.getInstance();
        client.messageManager.setAdvancedMsgListener(advanceMsgListener);
        client.conversationManager.setOnConversationListener(conversationListener);
        client.userInfoManager.setOnUserListener(userListener);
        client.groupManager.setOnGroupListener(groupListener);
        client.friendshipManager.setOnFriendshipListener(friendshipListener);
        if (initialized) return;
        initialized = true;
        Common.UIHandler.post(() -> {
            BaseApp app = BaseApp.inst();
            if (app == null) return;
            app.isAppBackground.observeForever(background -> {
                boolean wasBackground = lastBackground == null || lastBackground;
                lastBackground = background;
                if (Boolean.FALSE.equals(background) && wasBackground && IMUtil.isLogged()) {
                    IdentityRetirementManager.getInstance().onForeground();
                    OwnerVisibleUnreadService.getInstance().refresh();
                }
            });
        });
    }

    /** True while the SDK's link to the IM server is up. */
    public boolean isConnected() {
        return connected;
    }

    public void addConnListener(OnConnListener listener) {
        if (listener != null && !connListeners.contains(listener)) connListeners.add(listener);
    }

    public void removeConnListener(OnConnListener listener) {
        connListeners.remove(listener);
    }

    public void addAdvanceMsgListener(OnAdvanceMsgListener listener) {
        if (listener != null && !advanceMsgListeners.contains(listener)) advanceMsgListeners.add(listener);
    }

    public void removeAdvanceMsgListener(OnAdvanceMsgListener listener) {
        advanceMsgListeners.remove(listener);
    }

    public void addConversationListener(OnConversationListener listener) {
        if (listener != null && !conversationListeners.contains(listener)) {
            conversationListeners.add(listener);
        }
    }

    public void removeConversationListener(OnConversationListener listener) {
        conversationListeners.remove(listener);
    }

    public void addUserListener(OnUserListener listener) {
        if (listener != null && !userListeners.contains(listener)) userListeners.add(listener);
    }

    public void removeUserListener(OnUserListener listener) {
        userListeners.remove(listener);
    }

    public void addGroupListener(OnGroupListener listener) {
        if (listener != null && !groupListeners.contains(listener)) groupListeners.add(listener);
    }

    public void removeGroupListener(OnGroupListener listener) {
        groupListeners.remove(listener);
    }

    public void addFriendListener(OnFriendshipListener listener) {
        if (listener != null && !friendshipListeners.contains(listener)) friendshipListeners.add(listener);
    }

    public void removeFriendListener(OnFriendshipListener listener) {
        friendshipListeners.remove(listener);
    }

    /**
     * The account's server syncs, after every successful connect. A sign-in may set the account a
     * moment after the connect; the syncs wait up to two seconds for it.
     */
    private void startAccountSyncs(int attempt) {
        if (!connected) return;
        if (!IMUtil.isLogged()) {
            if (attempt < 8) Common.UIHandler.postDelayed(() -> startAccountSyncs(attempt + 1), 250L);
            return;
        }
        String account = BaseApp.inst().loginCertificate.userID;
        boolean newLogin = !TextUtils.equals(account, connectedAccount);
        connectedAccount = account;
        if (newLogin) {
            IdentityRetirementManager.getInstance().onLogin();
            AccountRecoveryCoordinator.getInstance().onLogin();
            loadConversations();
        } else {
            IdentityRetirementManager.getInstance().onReconnect();
            AccountRecoveryCoordinator.getInstance().onReconnect();
            OwnerVisibleUnreadService.getInstance().refresh();
        }
        HistoryClearManager.getInstance().syncFromServer();
        MessageMutationManager.getInstance().syncFromServer();
        DelegatedReadManager.getInstance().requestResync();
    }

    /** Forgets the connected account (sign-out), so the next connect counts as a new sign-in. */
    void onLogout() {
        connectedAccount = "";
        connected = false;
    }

    private void loadConversations() {
        OpenIMClient.getInstance().conversationManager.getAllConversationList(
                new OnBase<List<ConversationInfo>>() {
                    @Override
                    public void onSuccess(List<ConversationInfo> data) {
                        IMUtil.onConversationsChanged(data);
                        OwnerVisibleUnreadService.getInstance().onConversationsLoaded(data);
                        // Voices that came in while signed out are fetched ahead, as live ones are.
                        if (data == null) return;
                        List<Message> latest = new ArrayList<>();
                        for (ConversationInfo info : data) {
                            if (TextUtils.isEmpty(info.getLatestMsg())) continue;
                            try {
                                latest.add(GsonHel.fromJson(info.getLatestMsg(), Message.class));
                            } catch (RuntimeException ignored) {
                            }
                        }
                        VoicePrefetchManager.prefetchMessages(latest);
                    }

                    @Override
                    public void onError(int code, String error) {
                        L.w(TAG, "conversation list unavailable: " + code + ", " + error);
                    }
                });
    }

    /**
     * Hands a business notification to the managers that own its kind; true when the message was
     * one (it is then not a chat message, whether or not a manager took it).
     */
    private boolean dispatchBusinessNotification(Message message) {
        String payload = IMUtil.getBusinessNotificationPayload(message);
        if (payload == null) return false;
        try {
            if (DelegatedReadManager.getInstance().handleBusinessNotification(payload)) return true;
            if (HistoryClearManager.getInstance().handleBusinessNotification(payload)) return true;
            if (PrivateMessageActionSignals.handleBusinessNotification(payload)) return true;
            MessageMutationManager.getInstance().handleBusinessNotification(payload);
            FriendRemovalNoticeManager.getInstance().handleBusinessNotification(payload);
            RetentionNoticeApi.consume(payload);
            // Retirements are read from their sync; a notice about them only asks for a re-read.
            String key = businessKey(payload);
            if (key != null && key.startsWith(IDENTITY_EVENT_PREFIX)) {
                IdentityRetirementManager.getInstance().refresh();
            }
        } catch (RuntimeException e) {
            L.e(TAG, "business notification failed", e);
        }
        return true;
    }

    /** The "key" of a business payload, looked for through its usual wrappers; null if none. */
    private static String businessKey(String payload) {
        try {
            JSONObject current = JSON.parseObject(payload);
            for (int depth = 0; depth < 6 && current != null; depth++) {
                String key = current.getString("key");
                if (!TextUtils.isEmpty(key)) return key;
                Object next = null;
                for (String field : new String[]{"detail", "content", "businessMessage", "customElem"}) {
                    next = current.get(field);
                    if (next != null) break;
                }
                current = next instanceof JSONObject ? (JSONObject) next
                        : next instanceof String && ((String) next).trim().startsWith("{")
                        ? JSON.parseObject((String) next) : null;
            }
        } catch (RuntimeException ignored) {
        }
        return null;
    }

    /**
     * Hands a call signal (custom types 200 to 204) to the calling service, on the main thread;
     * true when the message was one.
     */
    private boolean dispatchCallSignal(Message message) {
        Integer type = IMUtil.getCustomMessageType(message);
        if (type == null || type < 200 || type > 204) return false;
        SignalingInfo info = IMUtil.parseSignalingInfo(message);
        if (info == null || info.getInvitation() == null
                || TextUtils.isEmpty(info.getInvitation().getRoomID())) {
            L.w(TAG, "call signal without invitation, customType=" + type);
            return true;
        }
        String reason = CallSignalReason.read(IMUtil.decodeCustomMessageMap(message));
        String self = BaseApp.inst().loginCertificate == null ? null
                : BaseApp.inst().loginCertificate.userID;
        boolean fromSelf = !TextUtils.isEmpty(self) && self.equals(message.getSendID());
        Common.UIHandler.post(() -> {
            CallingService service;
            try {
                service = (CallingService) ARouter.getInstance().build(CALLING_SERVICE).navigation();
            } catch (RuntimeException e) {
                service = null;
            }
            if (service == null) {
                L.e(TAG, "[CALL_DISPATCH_FAILED] no calling service, customType=" + type);
                return;
            }
            switch (type) {
                case 200:
                    // An invitation this account sent from another device does not ring here.
                    if (!fromSelf) service.onReceiveNewInvitation(info);
                    break;
                case 201:
                    if (fromSelf) service.onInviteeAcceptedByOtherDevice(info);
                    else service.onInviteeAccepted(info);
                    break;
                case 202:
                    if (fromSelf) service.onInviteeRejectedByOtherDevice(info);
                    else service.onInviteeRejected(info);
                    break;
                case 203:
                    service.onInvitationCancelled(info, reason);
                    break;
                case 204:
                    if (!fromSelf) service.onHangup(info);
                    break;
                default:
                    break;
            }
        });
        return true;
    }
}
