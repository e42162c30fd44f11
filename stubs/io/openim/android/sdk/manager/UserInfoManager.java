// Part of the stand-in for the IM SDK: user profiles and presence, kept by the IM server.
package io.openim.android.sdk.manager;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import io.openim.android.sdk.internal.ImCore;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.listener.OnUserListener;
import io.openim.android.sdk.models.PublicUserInfo;
import io.openim.android.sdk.models.UserInfo;
import io.openim.android.sdk.models.UsersOnlineStatus;

/** Presence: status 1 online, 0 offline. Watched users' changes reach OnUserListener. */
public class UserInfoManager {
    private final ImCore core = ImCore.get();

    public void setOnUserListener(OnUserListener listener) {
        core.setUserListener(listener);
    }

    public void getSelfUserInfo(OnBase<UserInfo> callback) {
        core.call(callback, () -> {
            String me = core.requireLogin();
            List<UserInfo> list = core.parse(core.post("user/get_users_info",
                    ImCore.map("userIDs", List.of(me))), new TypeToken<List<UserInfo>>() { }.getType());
            return list.isEmpty() ? null : list.get(0);
        });
    }

    /** Updates the own nickname, face or ex (the fields info sets). */
    public void setSelfInfo(OnBase<String> callback, UserInfo info) {
        core.call(callback, () -> {
            core.requireLogin();
            core.post("user/update_user_info", ImCore.map("userInfo", info));
            return "";
        });
    }

    public void getUsersInfo(OnBase<List<PublicUserInfo>> callback, List<String> userIDs) {
        core.call(callback, () -> {
            core.requireLogin();
            return core.parse(core.post("user/get_users_info", ImCore.map("userIDs", userIDs)),
                    new TypeToken<List<PublicUserInfo>>() { }.getType());
        });
    }

    public void getUserStatus(OnBase<List<UsersOnlineStatus>> callback, List<String> userIDs) {
        core.call(callback, () -> {
            core.requireLogin();
            return core.parse(core.post("user/get_users_online_status", ImCore.map("userIDs", userIDs)),
                    new TypeToken<List<UsersOnlineStatus>>() { }.getType());
        });
    }

    /** Watches userIDs' presence; answers their current status. */
    public void subscribeUsersOnlineStatus(OnBase<List<UsersOnlineStatus>> callback, List<String> userIDs) {
        core.call(callback, () -> {
            core.requireLogin();
            return core.parse(core.post("user/subscribe_users_status",
                    ImCore.map("userIDs", userIDs, "genre", 1)),
                    new TypeToken<List<UsersOnlineStatus>>() { }.getType());
        });
    }
}
