// Stand-in for the OPPO (Heytap) push SDK's DataMessage (no registry serves it): a pass-through
// message.
package com.heytap.msp.push.mode;

public class DataMessage {
    private final String content;

    public DataMessage(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
