// Stand-in for the vivo push SDK's UnvarnishedMessage (no registry serves it): a pass-through
// message and its ID.
package com.vivo.push.model;

import java.io.Serializable;

public class UnvarnishedMessage implements Serializable {
    private final long msgId;
    private final String content;

    public UnvarnishedMessage(long msgId, String content) {
        this.msgId = msgId;
        this.content = content;
    }

    public long getMsgId() {
        return msgId;
    }

    public String getContent() {
        return content;
    }
}
