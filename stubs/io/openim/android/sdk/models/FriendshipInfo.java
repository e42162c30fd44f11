// Stand-in for the IM SDK model of the same name (plain data, serialised with Gson/fastjson).
package io.openim.android.sdk.models;

public class FriendshipInfo {
    private String userID;
    private int result;

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }
}
