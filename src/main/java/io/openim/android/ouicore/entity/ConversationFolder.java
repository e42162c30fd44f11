/*
 * Mutable holder for a named folder and the IDs of the conversations in it, with a membership
 * check that tolerates null.
 */
package io.openim.android.ouicore.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Conversation folder with its member conversation IDs.
 */
public class ConversationFolder {

    public String id;

    public String name;

    public List<String> conversationIDs = new ArrayList<>();

    public long sort;

    public long createdAt;

    public long updatedAt;

    /**
     * Returns false for a null ID or a null list instead of throwing; the lookup scans the list in
     * order.
     */
    public boolean contains(String conversationID) {
        return conversationID != null
                && conversationIDs != null
                && conversationIDs.contains(conversationID);
    }
}
