package io.openim.android.ouicore.entity;

import java.io.Serializable;

/**
 * The detail of a group-info-changed notification (content type 1502): the group as it is now and
 * the member who changed it. The conversation list passes it to the chat screen (extra "notice")
 * when the conversation is marked with a new group announcement.
 */
public class NotificationMsg implements Serializable {
    private static final long serialVersionUID = 1L;

    public Group group;
    public OpUser opUser;

    public static class Group implements Serializable {
        private static final long serialVersionUID = 1L;

        public String groupID;
        public String groupName;
        public String faceURL;
        /** The group announcement. */
        public String notification;
        public String notificationUserID;
        public long notificationUpdateTime;
    }

    public static class OpUser implements Serializable {
        private static final long serialVersionUID = 1L;

        public String userID;
        public String nickname;
        public String faceURL;
    }
}
