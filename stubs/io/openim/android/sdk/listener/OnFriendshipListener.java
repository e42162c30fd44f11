// Stand-in for the IM SDK's friendship listener: friend requests and new friends.
package io.openim.android.sdk.listener;

import io.openim.android.sdk.models.FriendApplicationInfo;
import io.openim.android.sdk.models.UserInfo;

public interface OnFriendshipListener {
    default void onFriendApplicationAdded(FriendApplicationInfo info) {
    }

    default void onFriendApplicationAccepted(FriendApplicationInfo info) {
    }

    default void onFriendAdded(UserInfo info) {
    }
}
