package io.openim.android.ouicore.vm;

import io.openim.android.ouicore.base.IView;
import io.openim.android.ouicore.base.vm.State;
import io.openim.android.ouicore.base.vm.injection.BaseVM;
import io.openim.android.ouicore.im.IMEvent;
import io.openim.android.ouicore.utils.L;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.listener.OnConnListener;
import io.openim.android.sdk.listener.OnFriendshipListener;
import io.openim.android.sdk.listener.OnGroupListener;
import io.openim.android.sdk.models.FriendApplicationInfo;
import io.openim.android.sdk.models.GroupApplicationInfo;
import io.openim.android.sdk.models.UserInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The contacts tab's dot: friend requests and channel join requests that wait for the signed-in
 * user's answer. Shared through Easy for the whole session.
 */
public class NotificationVM extends BaseVM<IView> {
    private static final String TAG = "NotificationVM";

    /** Friend requests not yet answered. */
    public final State<Integer> friendDot = new State<>(0);
    /** Join requests to the user's channels not yet answered. */
    public final State<Integer> groupDot = new State<>(0);

    /** Unanswered join requests, as "groupID/userID". */
    private final Set<String> groupRequests = new HashSet<>();

    private final OnFriendshipListener friendshipListener = new OnFriendshipListener() {
        @Override
        public void onFriendApplicationAdded(FriendApplicationInfo info) {
            readFriendRequests();
        }

        @Override
        public void onFriendApplicationAccepted(FriendApplicationInfo info) {
            readFriendRequests();
        }

        @Override
        public void onFriendAdded(UserInfo info) {
            readFriendRequests();
        }
    };

    private final OnGroupListener groupListener = new OnGroupListener() {
        @Override
        public void onGroupApplicationAdded(GroupApplicationInfo info) {
            if (info != null && info.getHandleResult() == 0) changeGroupRequest(info, true);
        }

        @Override
        public void onGroupApplicationAccepted(GroupApplicationInfo info) {
            changeGroupRequest(info, false);
        }

        @Override
        public void onGroupApplicationRejected(GroupApplicationInfo info) {
            changeGroupRequest(info, false);
        }

        @Override
        public void onGroupApplicationDeleted(GroupApplicationInfo info) {
            changeGroupRequest(info, false);
        }
    };

    private final OnConnListener connListener = new OnConnListener() {
        @Override
        public void onConnectSuccess() {
            readFriendRequests();
        }
    };

    public NotificationVM() {
        IMEvent.getInstance().addFriendListener(friendshipListener);
        IMEvent.getInstance().addGroupListener(groupListener);
        IMEvent.getInstance().addConnListener(connListener);
        readFriendRequests();
    }

    @Override
    protected void releaseRes() {
        IMEvent.getInstance().removeFriendListener(friendshipListener);
        IMEvent.getInstance().removeGroupListener(groupListener);
        IMEvent.getInstance().removeConnListener(connListener);
    }

    /** Whether anything waits for an answer. */
    public boolean hasDot() {
        return count(friendDot) > 0 || count(groupDot) > 0;
    }

    private void readFriendRequests() {
        OpenIMClient.getInstance().friendshipManager.getFriendApplicationListAsRecipient(
                new OnBase<List<FriendApplicationInfo>>() {
                    @Override
                    public void onSuccess(List<FriendApplicationInfo> data) {
                        int waiting = 0;
                        if (data != null) {
                            for (FriendApplicationInfo info : data) {
                                if (info != null && info.getHandleResult() == 0) waiting++;
                            }
                        }
                        if (count(friendDot) != waiting) friendDot.setValue(waiting);
                    }

                    @Override
                    public void onError(int code, String error) {
                        // Not signed in yet, for example; the next connection reads again.
                        L.d(TAG, "friend requests not read: " + code + " " + error);
                    }
                });
    }

    private void changeGroupRequest(GroupApplicationInfo info, boolean waiting) {
        if (info == null) return;
        String key = info.getGroupID() + "/" + info.getUserID();
        boolean changed = waiting ? groupRequests.add(key) : groupRequests.remove(key);
        if (changed) groupDot.setValue(groupRequests.size());
    }

    private static int count(State<Integer> state) {
        Integer value = state.val();
        return value == null ? 0 : value;
    }
}
