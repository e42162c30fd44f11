package io.openim.android.ouicore.entity;

import io.openim.android.sdk.models.UserInfo;

import java.util.List;

/**
 * The data of a user search on the business server: the matching users. The list is null when the
 * server sent none.
 */
public class UserList {
    public List<UserInfo> users;
}
