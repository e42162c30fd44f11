// Stand-in for the IM SDK model of the same name (plain data, serialised with Gson/fastjson).
package io.openim.android.sdk.models;

import java.util.List;

public class AdvancedMessage {
    private List<Message> messageList;
    private boolean isEnd;
    private long lastMinSeq;

    public List<Message> getMessageList() {
        return messageList;
    }

    public void setMessageList(List<Message> messageList) {
        this.messageList = messageList;
    }

    public boolean isEnd() {
        return isEnd;
    }

    public void setEnd(boolean isEnd) {
        this.isEnd = isEnd;
    }

    public long getLastMinSeq() {
        return lastMinSeq;
    }

    public void setLastMinSeq(long lastMinSeq) {
        this.lastMinSeq = lastMinSeq;
    }
}
