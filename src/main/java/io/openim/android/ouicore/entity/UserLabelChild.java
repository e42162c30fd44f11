package io.openim.android.ouicore.entity;

/**
 * A member of a user label (see UserLabel.userList).
 */
public class UserLabelChild {
    private String userID;
    private String nickname;
    private String faceURL;

    public String getUserID() {
        return userID;
    }

    public String getNickname() {
        return nickname;
    }

    public String getFaceURL() {
        return faceURL;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setFaceURL(String faceURL) {
        this.faceURL = faceURL;
    }
}
