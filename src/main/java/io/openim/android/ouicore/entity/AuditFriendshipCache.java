/*
 * Keeps at most 100 AuditFriendship snapshots, keyed by unordered user pair and stamped with a
 * caller-supplied time that stays valid for 30 seconds. Entries are stored with the smaller ID as
 * userA and flipped on read to the caller's orientation. useScope must receive a non-null value
 * before put stores anything, and passing a different or null scope clears every entry.
 */
package io.openim.android.ouicore.entity;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

/** Bounded pair cache scoped to one audit session. */
public final class AuditFriendshipCache {
    private static final long TTL_MS = 30_000L;
    private static final int MAX_PAIRS = 100;
    private final LinkedHashMap<List<String>, Entry> items = new LinkedHashMap<>();
    private Object scope;

    public void useScope(Object value) {
        // Passing the same scope again keeps the entries; null clears them and disables the cache.
        if (value == null || !Objects.equals(scope, value)) {
            items.clear();
            scope = value;
        }
    }

    private List<String> key(String first, String second) {
        return first.compareTo(second) < 0 ? Arrays.asList(first, second)
                : Arrays.asList(second, first);
    }

    public void put(AuditFriendship value, long now) {
        if (scope == null) return;
        AuditFriendship ordered = value.userA.compareTo(value.userB) < 0 ? value : value.reversed();
        List<String> key = key(value.userA, value.userB);
        items.remove(key);
        // The old key is removed first, so a re-put moves the pair to the newest position, and at
        // 100 pairs the oldest-inserted pair is evicted.
        if (items.size() >= MAX_PAIRS) items.remove(items.keySet().iterator().next());
        items.put(key, new Entry(ordered, now));
    }

    public void remove(String userA, String userB) {
        items.remove(key(userA, userB));
    }

    public AuditFriendship peek(String userA, String userB) {
        Entry entry = items.get(key(userA, userB));
        if (scope == null || entry == null) return null;
        return userA.equals(entry.value.userA) ? entry.value : entry.value.reversed();
    }

    public boolean fresh(String userA, String userB, long now) {
        Entry entry = items.get(key(userA, userB));
        // Does not evict. An entry stored at 1000 is fresh for now from 1000 to 30999, and a now
        // earlier than the stamp counts as stale.
        return scope != null && entry != null && now >= entry.at && now - entry.at < TTL_MS;
    }

    public AuditFriendship get(String userA, String userB, long now) {
        List<String> key = key(userA, userB);
        Entry entry = items.get(key);
        if (scope == null || entry == null) return null;
        // Stale entries are removed here, while peek returns an entry whatever its age.
        if (now < entry.at || now - entry.at >= TTL_MS) { items.remove(key); return null; }
        return userA.equals(entry.value.userA) ? entry.value : entry.value.reversed();
    }

    private static final class Entry {
        final AuditFriendship value; final long at;
        Entry(AuditFriendship value, long at) { this.value = value; this.at = at; }
    }
}
