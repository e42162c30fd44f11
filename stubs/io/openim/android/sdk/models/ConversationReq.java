// Stand-in for the IM SDK's conversation settings request: only the fields set are changed.
package io.openim.android.sdk.models;

public class ConversationReq {
    private Integer groupAtType;
    private Boolean pinned;
    private Integer recvMsgOpt;

    public Integer getGroupAtType() {
        return groupAtType;
    }

    public void setGroupAtType(Integer groupAtType) {
        this.groupAtType = groupAtType;
    }

    public Boolean getPinned() {
        return pinned;
    }

    public void setPinned(Boolean pinned) {
        this.pinned = pinned;
    }

    public Integer getRecvMsgOpt() {
        return recvMsgOpt;
    }

    public void setRecvMsgOpt(Integer recvMsgOpt) {
        this.recvMsgOpt = recvMsgOpt;
    }
}
