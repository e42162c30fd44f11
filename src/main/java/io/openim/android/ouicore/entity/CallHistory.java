package io.openim.android.ouicore.entity;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * One single-chat call in the local call log (Realm). The id is the primary key built from the
 * signalling invitation, so every update of the same call finds the same row.
 */
public class CallHistory extends RealmObject {
    /** IM platform ID of an Android client; every row is written by this client. */
    private static final int PLATFORM_ANDROID = 2;

    @PrimaryKey
    private String id;
    /** The peer of the call, whichever side started it. */
    private String userID;
    private String nickname;
    private String faceURL;
    /** "audio" or "video". */
    private String type;
    private boolean success;
    /**
     * Why an unsuccessful call ended: 0 not connected, 1 cancelled, 2 rejected by the peer,
     * 3 rejected here, 4 timed out, 5 busy.
     */
    private int failedState;
    private boolean incomingCall;
    /** Start of the call, epoch milliseconds. */
    private long date;
    /** Length of the call in seconds. */
    private int duration;
    private int platform = PLATFORM_ANDROID;

    public CallHistory() {
    }

    public CallHistory(String id, String userID, String nickname, String faceURL, String type,
                       boolean success, int failedState, boolean incomingCall, long date,
                       int duration) {
        this.id = id;
        this.userID = userID;
        this.nickname = nickname;
        this.faceURL = faceURL;
        this.type = type;
        this.success = success;
        this.failedState = failedState;
        this.incomingCall = incomingCall;
        this.date = date;
        this.duration = duration;
    }

    public String getId() {
        return id;
    }

    public String getUserID() {
        return userID;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getFaceURL() {
        return faceURL;
    }

    public void setFaceURL(String faceURL) {
        this.faceURL = faceURL;
    }

    public String getType() {
        return type;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getFailedState() {
        return failedState;
    }

    public void setFailedState(int failedState) {
        this.failedState = failedState;
    }

    public boolean isIncomingCall() {
        return incomingCall;
    }

    public long getDate() {
        return date;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getPlatform() {
        return platform;
    }
}
