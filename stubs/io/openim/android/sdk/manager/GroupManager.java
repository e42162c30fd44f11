// Part of the stand-in for the IM SDK: groups (channels) and their members, kept by the IM server.
package io.openim.android.sdk.manager;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import io.openim.android.sdk.internal.ImCore;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.listener.OnGroupListener;
import io.openim.android.sdk.models.GroupInfo;
import io.openim.android.sdk.models.GroupMembersInfo;
import io.openim.android.sdk.models.SetGroupMemberInfo;

/** Member roles: 100 owner, 60 admin, 20 member. */
public class GroupManager {
    private final ImCore core = ImCore.get();

    public void setOnGroupListener(OnGroupListener listener) {
        core.setGroupListener(listener);
    }

    /**
     * Creates a channel owned by the signed-in user, with memberUserIDs as plain members and ex as
     * its extra data.
     */
    public void createGroup(OnBase<GroupInfo> callback, String groupName, String introduction,
                            List<String> memberUserIDs, String ex) {
        core.call(callback, () -> {
            core.requireLogin();
            GroupInfo info = core.parse(core.post("group/create", ImCore.map("groupName", groupName,
                    "introduction", introduction, "memberUserIDs", memberUserIDs, "ex", ex)), GroupInfo.class);
            core.syncConversations(false);
            return info;
        });
    }

    public void getGroupsInfo(OnBase<List<GroupInfo>> callback, List<String> groupIDs) {
        core.call(callback, () -> {
            core.requireLogin();
            return core.parse(core.post("group/info", ImCore.map("groupIDs", groupIDs)),
                    new TypeToken<List<GroupInfo>>() { }.getType());
        });
    }

    public void getJoinedGroupList(OnBase<List<GroupInfo>> callback) {
        core.call(callback, () -> {
            core.requireLogin();
            return core.parse(core.post("group/joined", ImCore.map()),
                    new TypeToken<List<GroupInfo>>() { }.getType());
        });
    }

    /** Joins at once (no approval step on this server). */
    public void joinGroup(OnBase<String> callback, String groupID, String reqMsg, int joinSource) {
        core.call(callback, () -> {
            core.requireLogin();
            core.post("group/join", ImCore.map("groupID", groupID, "reqMsg", reqMsg, "joinSource", joinSource));
            core.syncConversations(false);
            return "";
        });
    }

    public void transferGroupOwner(OnBase<String> callback, String groupID, String userID) {
        core.call(callback, () -> {
            core.requireLogin();
            core.post("group/transfer_owner", ImCore.map("groupID", groupID, "newOwnerUserID", userID));
            return "";
        });
    }

    public void getGroupMemberList(OnBase<List<GroupMembersInfo>> callback, String groupID, int filter,
                                   int offset, int count) {
        core.call(callback, () -> {
            core.requireLogin();
            return core.parse(core.post("group/members",
                    ImCore.map("groupID", groupID, "offset", offset, "count", count)),
                    new TypeToken<List<GroupMembersInfo>>() { }.getType());
        });
    }

    public void searchGroupMembers(OnBase<List<GroupMembersInfo>> callback, String groupID,
                                   List<String> keywords, boolean searchUserID, boolean searchNickname,
                                   int offset, int count) {
        core.call(callback, () -> {
            core.requireLogin();
            return core.parse(core.post("group/search_members", ImCore.map("groupID", groupID,
                    "keywords", keywords, "searchUserID", searchUserID, "searchNickname", searchNickname,
                    "offset", offset, "count", count)),
                    new TypeToken<List<GroupMembersInfo>>() { }.getType());
        });
    }

    public void searchGroups(OnBase<List<GroupInfo>> callback, List<String> keywords, boolean searchGroupID,
                             boolean searchGroupName) {
        core.call(callback, () -> {
            core.requireLogin();
            return core.parse(core.post("group/search", ImCore.map("keywords", keywords,
                    "searchGroupID", searchGroupID, "searchGroupName", searchGroupName)),
                    new TypeToken<List<GroupInfo>>() { }.getType());
        });
    }

    /** Sets the channel's introduction (owner or admin); its members hear groupInfoChanged. */
    public void setGroupInfo(GroupInfo info, OnBase<String> callback) {
        core.call(callback, () -> {
            core.requireLogin();
            core.post("group/set_info", ImCore.map("groupID", info.getGroupID(),
                    "introduction", info.getIntroduction()));
            return "";
        });
    }

    /** Changes a member's role (owner only) or its nickname, face or ex. */
    public void setGroupMemberInfo(SetGroupMemberInfo info, OnBase<String> callback) {
        core.call(callback, () -> {
            core.requireLogin();
            core.post("group/set_member_info", ImCore.map("info", info));
            return "";
        });
    }
}
