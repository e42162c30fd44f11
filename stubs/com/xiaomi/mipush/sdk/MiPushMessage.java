// Stand-in for the Xiaomi push SDK's MiPushMessage (no registry serves it): a pass-through message
// or a notice; content carries the app's payload, title and description the notice's text.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

public class MiPushMessage implements Serializable {
    private final String messageId;
    private final String title;
    private final String description;
    private final String content;
    private final boolean notified;

    public MiPushMessage(String messageId, String title, String description, String content,
            boolean notified) {
        this.messageId = messageId;
        this.title = title;
        this.description = description;
        this.content = content;
        this.notified = notified;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getContent() {
        return content;
    }

    public boolean isNotified() {
        return notified;
    }
}
