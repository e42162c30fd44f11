/*
 * Turns a presence response into per-user snapshots for the requested user IDs only. A missing
 * states object throws, but an incomplete or inconsistent user entry is skipped, so the map can
 * hold fewer users than requested.
 */
package io.openim.android.ouicore.entity;

import com.alibaba.fastjson2.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AuditPresenceSnapshot {
    public final boolean online;
    public final long checkedAt;
    public final long lastSeenAt;

    private AuditPresenceSnapshot(boolean online, long checkedAt, long lastSeenAt) {
        this.online = online;
        this.checkedAt = checkedAt;
        // An online snapshot carries no last-seen time.
        this.lastSeenAt = online ? 0L : lastSeenAt;
    }

    /**
     * Only Integer or Long values pass, so a string or fractional timestamp causes the entry to be
     * skipped.
     */
    private static boolean integer(Object value) {
        return value instanceof Integer || value instanceof Long;
    }

    /** Accepts only complete facts bound to the exact requested users. */
    public static Map<String, AuditPresenceSnapshot> parse(JSONObject data,
                                                           List<String> requestedUserIDs) {
        Map<String, AuditPresenceSnapshot> result = new LinkedHashMap<>();
        JSONObject states = data == null ? null : data.getJSONObject("states");
        if (states == null) throw new IllegalArgumentException("Invalid presence response");
        // The map keeps request order, a repeated ID overwrites its own entry, and users in states
        // that were not requested are ignored.
        for (String userID : requestedUserIDs) {
            JSONObject state = states.getJSONObject(userID);
            if (state == null || !(state.get("userID") instanceof String)
                    || !userID.equals(state.getString("userID")))
                continue;
            if (!(state.get("online") instanceof Boolean)
                    || !integer(state.get("presenceCheckedAt"))
                    || !integer(state.get("lastSeenAt")))
                continue;
            boolean online = state.getBooleanValue("online");
            long checkedAt = state.getLongValue("presenceCheckedAt");
            long lastSeenAt = state.getLongValue("lastSeenAt");
            // checkedAt must be positive, while lastSeenAt may be 0.
            if (checkedAt <= 0 || lastSeenAt < 0) continue;
            String status = state.getString("presenceStatus");
            // presenceStatus must agree with the boolean; for example, online true with status
            // "offline" is skipped.
            if (!(online ? "online" : "offline").equals(status)) continue;
            result.put(userID, new AuditPresenceSnapshot(online, checkedAt, lastSeenAt));
        }
        return result;
    }

}
