/*
 * Maps message ids to live-location session keys and records which sessions have been deleted, so
 * a deletion that arrives by message id can mark the whole session. Each server id and client id
 * is stored under its own prefix and points to a session key built by sessionKey. At most 10,000
 * references are kept, with the oldest removed first. serialize and restore round-trip both
 * collections as JSON.
 */
package io.openim.android.ouicore.im;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

final class LiveLocationDeletionIndex {
    /**
     * Caps only the id-to-session map; the set of deleted sessions has no cap here.
     */
    private static final int MAX_REFERENCES = 10_000;

    /**
     * Insertion-ordered keys let eviction find the oldest entry first; writing to an existing key
     * keeps its original place in that order.
     */
    private final LinkedHashMap<String, String> references = new LinkedHashMap<>();
    private final Set<String> deletedSessions = new HashSet<>();

    boolean observe(String serverMessageID, String clientMessageID, String sessionKey) {
        if (empty(sessionKey)) return false;
        // The non-short-circuit | makes sure both ids are recorded even when the first call
        // already reports a change.
        boolean changed = remember("s:", serverMessageID, sessionKey)
            | remember("c:", clientMessageID, sessionKey);
        // Evict the oldest references first
        while (references.size() > MAX_REFERENCES) {
            references.remove(references.keySet().iterator().next());
        }
        return changed;
    }

    private boolean remember(String prefix, String id, String sessionKey) {
        if (empty(id)) return false;
        // put returns the previous value, so this is true for a new id or for an id moved to a
        // different session, and false when the same mapping is stored again.
        return !sessionKey.equals(references.put(prefix + id, sessionKey));
    }

    boolean delete(String serverMessageID, String clientMessageID) {
        // An id that was never observed, or was evicted, resolves to null and adds nothing.
        String serverSession = empty(serverMessageID) ? null : references.get("s:" + serverMessageID);
        String clientSession = empty(clientMessageID) ? null : references.get("c:" + clientMessageID);
        boolean changed = false;
        if (!empty(serverSession)) changed |= deletedSessions.add(serverSession);
        if (!empty(clientSession)) changed |= deletedSessions.add(clientSession);
        // True only if at least one session was newly marked deleted; deleting the same session
        // again returns false.
        return changed;
    }

    boolean isDeleted(String sessionKey) {
        return !empty(sessionKey) && deletedSessions.contains(sessionKey);
    }

    String serialize() {
        JSONObject value = new JSONObject();
        value.put("references", references);
        value.put("deletedSessions", deletedSessions);
        return value.toJSONString();
    }

    static LiveLocationDeletionIndex restore(String data) {
        LiveLocationDeletionIndex index = new LiveLocationDeletionIndex();
        // Null or empty data gives an empty index instead of a parse.
        if (empty(data)) return index;
        JSONObject value = JSON.parseObject(data);
        JSONObject references = value.getJSONObject("references");
        if (references != null) {
            for (Map.Entry<String, Object> entry : references.entrySet()) {
                // Only string values are restored; entries of any other type are skipped without
                // error.
                if (entry.getValue() instanceof String) {
                    index.references.put(entry.getKey(), (String) entry.getValue());
                }
            }
        }
        JSONArray deleted = value.getJSONArray("deletedSessions");
        if (deleted != null) {
            for (Object item : deleted) {
                if (item instanceof String) index.deletedSessions.add((String) item);
            }
        }
        return index;
    }

    static String sessionKey(String groupID, String sender, String recipient, String typingKey) {
        if (empty(typingKey)) return "";
        // For groups the key is the group id plus the typing key, whoever sent the message.
        if (!empty(groupID)) return JSON.toJSONString(new String[]{"group", groupID, typingKey});
        if (empty(sender) || empty(recipient)) return "";
        // Sender and recipient are sorted so both directions of a chat share one key; for example,
        // sender "b" and recipient "a" both give ["private","a","b",typingKey].
        return sender.compareTo(recipient) <= 0
            ? JSON.toJSONString(new String[]{"private", sender, recipient, typingKey})
            : JSON.toJSONString(new String[]{"private", recipient, sender, typingKey});
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }
}
