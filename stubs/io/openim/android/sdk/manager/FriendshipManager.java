// Part of the stand-in for the IM SDK: friends and friend requests, kept by the IM server.
package io.openim.android.sdk.manager;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import io.openim.android.sdk.internal.ImCore;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.listener.OnFriendshipListener;
import io.openim.android.sdk.models.FriendApplicationInfo;
import io.openim.android.sdk.models.FriendshipInfo;
import io.openim.android.sdk.models.UserInfo;

public class FriendshipManager {
    private final ImCore core = ImCore.get();

    public void setOnFriendshipListener(OnFriendshipListener listener) {
        core.setFriendshipListener(listener);
    }

    /** Sends a friend request to userID. */
    public void addFriend(OnBase<String> callback, String userID, String reqMsg) {
        core.call(callback, () -> {
            core.requireLogin();
            core.post("friend/add", ImCore.map("toUserID", userID, "reqMsg", reqMsg == null ? "" : reqMsg));
            return "";
        });
    }

    public void acceptFriendApplication(OnBase<String> callback, String fromUserID, String handleMsg) {
        core.call(callback, () -> {
            core.requireLogin();
            core.post("friend/accept", ImCore.map("fromUserID", fromUserID,
                    "handleMsg", handleMsg == null ? "" : handleMsg));
            return "";
        });
    }

    public void getFriendApplicationListAsRecipient(OnBase<List<FriendApplicationInfo>> callback) {
        core.call(callback, () -> {
            core.requireLogin();
            return core.parse(core.post("friend/applications", ImCore.map()),
                    new TypeToken<List<FriendApplicationInfo>>() { }.getType());
        });
    }

    public void getFriendList(OnBase<List<UserInfo>> callback, boolean filterBlack) {
        core.call(callback, () -> {
            core.requireLogin();
            return core.parse(core.post("friend/list", ImCore.map()),
                    new TypeToken<List<UserInfo>>() { }.getType());
        });
    }

    /** The friends among userIDs. */
    public void getFriendsInfo(OnBase<List<UserInfo>> callback, List<String> userIDs, boolean filterBlack) {
        core.call(callback, () -> {
            core.requireLogin();
            return core.parse(core.post("friend/get_info", ImCore.map("userIDs", userIDs)),
                    new TypeToken<List<UserInfo>>() { }.getType());
        });
    }

    /** result 1: a friend, 0: not. */
    public void checkFriend(OnBase<List<FriendshipInfo>> callback, List<String> userIDs) {
        core.call(callback, () -> {
            core.requireLogin();
            return core.parse(core.post("friend/check", ImCore.map("userIDs", userIDs)),
                    new TypeToken<List<FriendshipInfo>>() { }.getType());
        });
    }
}
