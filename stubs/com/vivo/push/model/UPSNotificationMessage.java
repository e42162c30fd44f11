// Stand-in for the vivo push SDK's UPSNotificationMessage (no registry serves it): a notice, its
// text and the app's custom parameters.
package com.vivo.push.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class UPSNotificationMessage implements Serializable {
    private final long msgId;
    private final String title;
    private final String content;
    private final HashMap<String, String> params;

    public UPSNotificationMessage(long msgId, String title, String content,
            Map<String, String> params) {
        this.msgId = msgId;
        this.title = title;
        this.content = content;
        this.params = new HashMap<>(params);
    }

    public long getMsgId() {
        return msgId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public Map<String, String> getParams() {
        return params;
    }
}
