package io.openim.android.ouicore.im;

import android.text.TextUtils;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * One server answer about owner-visible unread counts: for each conversation asked about, how many
 * messages the account's owner has not read, counting only messages the owner can see (messages
 * hidden from the owner, such as review actions, do not count), and the highest seq the count
 * covers. Immutable; the service replaces it with the next answer.
 */
public final class OwnerVisibleUnreadState {
    /** The contract version this client understands. */
    public static final int CONTRACT_VERSION = 1;

    public static final class Entry {
        public final String conversationID;
        public final int unreadCount;
        public final long maxSeq;

        public Entry(String conversationID, int unreadCount, long maxSeq) {
            this.conversationID = conversationID;
            this.unreadCount = Math.max(0, unreadCount);
            this.maxSeq = Math.max(0L, maxSeq);
        }
    }

    public static final OwnerVisibleUnreadState EMPTY =
            new OwnerVisibleUnreadState("", 0L, Collections.emptyMap());

    /** The account the answer is for. */
    public final String account;
    /** Server time of the answer (milliseconds), 0 when it gave none. */
    public final long serverTime;
    private final Map<String, Entry> entries;

    private OwnerVisibleUnreadState(String account, long serverTime, Map<String, Entry> entries) {
        this.account = account;
        this.serverTime = serverTime;
        this.entries = entries;
    }

    /**
     * The state in a server answer's data for account; null when the data is not in the supported
     * contract (so nothing was negotiated).
     */
    public static OwnerVisibleUnreadState parse(String account, JSONObject data) {
        if (TextUtils.isEmpty(account) || data == null
                || data.getIntValue("contractVersion") != CONTRACT_VERSION) {
            return null;
        }
        String owner = data.getString("userID");
        if (!TextUtils.isEmpty(owner) && !owner.equals(account)) return null;
        Map<String, Entry> entries = new HashMap<>();
        JSONArray items = data.getJSONArray("conversations");
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                JSONObject item = items.getJSONObject(i);
                if (item == null) continue;
                String conversationID = item.getString("conversationID");
                Object count = item.get("unreadCount");
                if (TextUtils.isEmpty(conversationID) || !(count instanceof Number)) continue;
                entries.put(conversationID, new Entry(conversationID,
                        ((Number) count).intValue(), item.getLongValue("maxSeq")));
            }
        }
        return new OwnerVisibleUnreadState(account, data.getLongValue("serverTime"),
                Collections.unmodifiableMap(entries));
    }

    public Entry get(String conversationID) {
        return conversationID == null ? null : entries.get(conversationID);
    }

    public int size() {
        return entries.size();
    }
}
