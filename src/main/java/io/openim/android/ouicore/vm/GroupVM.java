package io.openim.android.ouicore.vm;

import android.text.TextUtils;

import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.base.IView;
import io.openim.android.ouicore.base.vm.State;
import io.openim.android.ouicore.base.vm.injection.BaseVM;
import io.openim.android.ouicore.utils.ChannelMetadata;
import io.openim.android.ouicore.utils.UserErrorMessage;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.models.GroupInfo;
import io.openim.android.sdk.models.GroupMembersInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One channel (group) as its screens share it: its info, the signed-in user's membership, its
 * members, and the values a new channel is created with. Member roles: 100 owner, 60 admin, 20
 * member.
 */
public class GroupVM extends BaseVM<IView> {
    public static final int ROLE_OWNER = 100;
    public static final int ROLE_ADMIN = 60;

    public String groupId;
    public final State<GroupInfo> groupsInfo = new State<>();
    /** Name and introduction: shown, and edited two-way on the create screen. */
    public final State<String> groupName = new State<>("");
    public final State<String> groupIntroduction = new State<>("");
    /** The chosen option (1 to 5) of the mute screen; 0 while none is chosen. */
    public final State<Integer> muteStatus = new State<>(0);
    /** The signed-in user's membership of the channel; null until read or when not a member. */
    public final State<GroupMembersInfo> myMemberInfo = new State<>();
    public final State<Boolean> isOwner = new State<>(false);
    public final State<Boolean> isAdmin = new State<>(false);
    public final State<List<GroupMembersInfo>> groupMembers = new State<>(new ArrayList<>());

    /** Told when an action finished; failures are shown by the bound screen instead. */
    public interface OnResult {
        void onResult(String data);
    }

    /** Chooses an option (1 to 5) of the mute screen. */
    public void selectMute(int option) {
        muteStatus.setValue(option);
    }

    /** Reads the channel's info into groupsInfo, groupName and groupIntroduction. */
    public void getGroupsInfo() {
        if (TextUtils.isEmpty(groupId)) return;
        String requested = groupId;
        OpenIMClient.getInstance().groupManager.getGroupsInfo(new OnBase<List<GroupInfo>>() {
            @Override
            public void onError(int code, String error) {
                fail(code, error);
            }

            @Override
            public void onSuccess(List<GroupInfo> data) {
                if (!TextUtils.equals(requested, groupId) || data == null || data.isEmpty()) return;
                GroupInfo info = data.get(0);
                groupsInfo.setValue(info);
                groupName.setValue(info.getGroupName() == null ? "" : info.getGroupName());
                groupIntroduction.setValue(info.getIntroduction() == null ? "" : info.getIntroduction());
                // The owner is known from the info as well, before the membership is read.
                if (!TextUtils.isEmpty(info.getOwnerUserID())) {
                    isOwner.setValue(info.getOwnerUserID().equals(selfID()));
                }
            }
        }, Collections.singletonList(requested));
    }

    /** Reads the signed-in user's own membership (role) into myMemberInfo, isOwner and isAdmin. */
    public void getMyMemberInfo() {
        String self = selfID();
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(self)) return;
        String requested = groupId;
        OpenIMClient.getInstance().groupManager.searchGroupMembers(new OnBase<List<GroupMembersInfo>>() {
            @Override
            public void onError(int code, String error) {
                fail(code, error);
            }

            @Override
            public void onSuccess(List<GroupMembersInfo> data) {
                if (!TextUtils.equals(requested, groupId)) return;
                GroupMembersInfo mine = null;
                if (data != null) {
                    for (GroupMembersInfo member : data) {
                        // The search matches parts of IDs too; only the exact ID is this user.
                        if (member != null && self.equals(member.getUserID())) {
                            mine = member;
                            break;
                        }
                    }
                }
                applyMembership(mine);
            }
        }, requested, Collections.singletonList(self), true, false, 0, 10);
    }

    /** Reads the first count members into groupMembers; the own entry also updates the role. */
    public void getGroupMemberList(int count) {
        if (TextUtils.isEmpty(groupId)) return;
        String requested = groupId;
        OpenIMClient.getInstance().groupManager.getGroupMemberList(new OnBase<List<GroupMembersInfo>>() {
            @Override
            public void onError(int code, String error) {
                fail(code, error);
            }

            @Override
            public void onSuccess(List<GroupMembersInfo> data) {
                if (!TextUtils.equals(requested, groupId)) return;
                List<GroupMembersInfo> members = data == null ? new ArrayList<>() : new ArrayList<>(data);
                members.removeIf(member -> member == null);
                String self = selfID();
                for (GroupMembersInfo member : members) {
                    if (self != null && self.equals(member.getUserID())) {
                        applyMembership(member);
                        break;
                    }
                }
                groupMembers.setValue(members);
            }
        }, requested, 0, 0, Math.max(1, count));
    }

    /**
     * Creates a channel named groupName, introduced by groupIntroduction, shown in displayMode
     * (ChannelMetadata.MODE_READ or MODE_SEARCH, with its publish times), with the signed-in user
     * as owner and memberUserIDs as members; on success groupId is the new channel's and
     * onResult runs with it.
     */
    public void createGroup(List<String> memberUserIDs, String displayMode, OnResult onResult) {
        String name = groupName.val() == null ? "" : groupName.val().trim();
        if (name.isEmpty()) return;
        OpenIMClient.getInstance().groupManager.createGroup(new OnBase<GroupInfo>() {
            @Override
            public void onError(int code, String error) {
                fail(code, error);
            }

            @Override
            public void onSuccess(GroupInfo data) {
                if (data == null) return;
                groupId = data.getGroupID();
                groupsInfo.setValue(data);
                isOwner.setValue(true);
                if (onResult != null) onResult.onResult(groupId);
            }
        }, name, groupIntroduction.val() == null ? "" : groupIntroduction.val().trim(),
                memberUserIDs == null ? new ArrayList<>() : new ArrayList<>(memberUserIDs),
                ChannelMetadata.withShowPublishTime(ChannelMetadata.withDisplayMode("", displayMode), true));
    }

    /**
     * Sets the channel's introduction on the server. onResult runs with the new text once it is
     * set, and with null after a failure (which the bound screen shows), so the editor can retry.
     */
    public void setGroupIntroduction(String introduction, OnResult onResult) {
        if (TextUtils.isEmpty(groupId)) return;
        String requested = groupId;
        GroupInfo info = new GroupInfo();
        info.setGroupID(requested);
        info.setIntroduction(introduction);
        OpenIMClient.getInstance().groupManager.setGroupInfo(info, new OnBase<String>() {
            @Override
            public void onError(int code, String error) {
                fail(code, error);
                if (onResult != null) onResult.onResult(null);
            }

            @Override
            public void onSuccess(String data) {
                if (!TextUtils.equals(requested, groupId)) return;
                groupIntroduction.setValue(introduction);
                getGroupsInfo();
                if (onResult != null) onResult.onResult(introduction);
            }
        });
    }

    /**
     * Hands the channel to another member. On success the own role is read again and onResult
     * runs with the new owner's ID.
     */
    public void transferGroupOwner(String userID, OnResult onResult) {
        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(userID)) return;
        String requested = groupId;
        OpenIMClient.getInstance().groupManager.transferGroupOwner(new OnBase<String>() {
            @Override
            public void onError(int code, String error) {
                fail(code, error);
            }

            @Override
            public void onSuccess(String data) {
                if (!TextUtils.equals(requested, groupId)) return;
                isOwner.setValue(false);
                getGroupsInfo();
                getMyMemberInfo();
                if (onResult != null) onResult.onResult(userID);
            }
        }, requested, userID);
    }

    private void applyMembership(GroupMembersInfo member) {
        myMemberInfo.setValue(member);
        int role = member == null ? 0 : member.getRoleLevel();
        isOwner.setValue(role == ROLE_OWNER);
        isAdmin.setValue(role == ROLE_ADMIN);
    }

    private void fail(int code, String error) {
        IView view = getIView();
        if (view != null) view.toast(UserErrorMessage.fromError(code, error));
    }

    private static String selfID() {
        BaseApp app = BaseApp.inst();
        return app == null || app.loginCertificate == null ? null : app.loginCertificate.userID;
    }
}
