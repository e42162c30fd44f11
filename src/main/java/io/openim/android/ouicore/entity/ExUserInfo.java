package io.openim.android.ouicore.entity;

import io.openim.android.sdk.models.UserInfo;

/**
 * A user of the contact list together with the letter its row is filed under.
 */
public class ExUserInfo {
    /** Index letter of the row, for example "A"; "#" or empty for names without one. */
    public String sortLetter;
    public UserInfo userInfo;
}
