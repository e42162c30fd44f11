package io.openim.android.ouicore.repository;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/** Parses contact-activity snapshots and keeps the newest one per contact. */
public final class AuditContactActivity {
    public final long serverTime;
    public final String label;

    private AuditContactActivity(long serverTime, String label) {
        this.serverTime = serverTime;
        this.label = label;
    }

    private static boolean integer(Object value) {
        // Only boxed Integer or Long pass. A Double such as 3.0 or a numeric string does not.
        return value instanceof Integer || value instanceof Long;
    }

    /** Returns null unless the server wrapper is consistent. */
    public static AuditContactActivity parse(Object raw) {
        if (!(raw instanceof Map)) return null;
        Map<?, ?> row = (Map<?, ?>) raw;
        // schemaVersion must be exactly 1, and serverTime must be an integer that is checked
        // positive below.
        if (!integer(row.get("schemaVersion")) || ((Number) row.get("schemaVersion")).longValue() != 1L
                || !integer(row.get("serverTime")) || !(row.get("capped") instanceof Boolean)) return null;
        long serverTime = ((Number) row.get("serverTime")).longValue();
        if (serverTime <= 0) return null;
        Object lastContact = row.get("lastContactAt");
        Object days = row.get("inactiveDays");
        String status = Objects.toString(row.get("state"), "");
        boolean capped = (Boolean) row.get("capped");
        if ("unknown".equals(status)) {
            // An unknown state must carry no recency data.
            return lastContact == null && days == null && !capped
                    ? new AuditContactActivity(serverTime, null) : null;
        }
        if (!integer(lastContact) || !integer(days)) return null;
        long contactAt = ((Number) lastContact).longValue();
        long inactive = ((Number) days).longValue();
        // lastContactAt must be positive and no later than serverTime, and inactiveDays must be
        // within 0..7.
        if (contactAt <= 0 || contactAt > serverTime || inactive < 0 || inactive > 7) return null;
        if ("in_call".equals(status)) {
            // An ongoing call counts as current activity and gets no label.
            return inactive == 0 && !capped ? new AuditContactActivity(serverTime, null) : null;
        }
        // Elapsed days are floored. For example, 190,000,000 ms gives 2.
        long elapsedDays = (serverTime - contactAt) / 86_400_000L;
        // The reported day count and cap must agree with the elapsed time.
        if (!"known".equals(status)) return null;
        // For example, 10 elapsed days require inactiveDays 7 and capped true, while 3 days
        // require 3 and capped false.
        if (inactive != Math.min(7, elapsedDays) || capped != elapsedDays >= 7) return null;
        return new AuditContactActivity(serverTime,
                inactive == 0 ? null : inactive == 7 ? "7天及以上未联系" : inactive + "天未联系");
    }

    /** Returns a label only when the snapshot parses. */
    public static String label(Object raw) {
        AuditContactActivity activity = parse(raw);
        return activity == null ? null : activity.label;
    }

    /** Preserves the newest server observation per contact; sequence is only a same-time tie-breaker. */
    public static final class Snapshots {
        private long generation;
        private String actor = "", token = "";
        /**
         * Holds at most 1000 contacts, in first-insertion order.
         */
        private final LinkedHashMap<String, Entry> rows = new LinkedHashMap<>();

        private static final class Entry {
            long time;
            long request;
            Object raw;

            Entry(long time, long request, Object raw) {
                this.time = time;
                this.request = request;
                this.raw = raw;
            }
        }

        /**
         * Changing either actor or token drops every cached row, so snapshots from one binding are
         * not served under another. Binding the same pair again keeps the rows.
         */
        public synchronized void bind(String nextActor, String nextToken) {
            if (Objects.equals(actor, nextActor) && Objects.equals(token, nextToken)) return;
            actor = nextActor;
            token = nextToken;
            rows.clear();
        }

        /**
         * Request numbers increase strictly per instance. accept() uses them only to break ties
         * between equal observation times.
         */
        public synchronized long request() {
            return ++generation;
        }

        /**
         * Returns the value to display. That is the cached raw value when the incoming observation
         * loses, otherwise raw if it parses, otherwise null. A newer unparseable payload replaces
         * the row with null.
         */
        public synchronized Object accept(String userID, Object raw, long requestTime, long request) {
            // A valid server wrapper supplies its own observation time; the repository response
            // time is only a fallback for an unsupported or legacy payload.
            AuditContactActivity parsed = parse(raw);
            long observedAt = parsed == null ? requestTime : parsed.serverTime;
            Entry current = rows.get(userID);
            // An equal time with an equal request number does not lose, so a repeated delivery
            // overwrites the row.
            if (current != null && (observedAt < current.time
                    || observedAt == current.time && request < current.request)) {
                return current.raw;
            }
            Object snapshot = parsed == null ? null : raw;
            // A blank userID or a non-positive time is returned but never cached.
            if (userID != null && !userID.isEmpty() && observedAt > 0) {
                // Oldest entry is evicted once the cache exceeds its size.
                rows.put(userID, new Entry(observedAt, request, snapshot));
                // Re-putting an existing user does not move it, so the evicted row is the first
                // inserted, not the least recently updated.
                if (rows.size() > 1000) rows.remove(rows.keySet().iterator().next());
            }
            return snapshot;
        }
    }
}
