/*
 * Validates server snapshots of the two-way relationship between two users and derives audit text
 * and colour tones from them. parse checks that a response names exactly the requested pair and
 * has a positive checkedAt, then builds one Edge per direction, each checked for its owner, its
 * peer and four boolean flags. parseBatch matches each row against the requested pairs using an
 * order-independent key, rejects unrequested, repeated or reversed rows, and hands every accepted
 * row to parse. All other methods read only the two immutable Edges, with userA as the left side
 * and userB as the right side of every text.
 */
package io.openim.android.ouicore.entity;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Immutable: aToB holds the flags userA has set toward userB, and bToA the reverse.
 */
public final class AuditFriendship {
    public final String userA, userB;
    public final Edge aToB, bToA;

    private AuditFriendship(String userA, String userB, Edge aToB, Edge bToA) {
        this.userA = userA;
        this.userB = userB;
        this.aToB = aToB;
        this.bToA = bToA;
    }

    /**
     * Reject responses for some other pair, without a positive check time or
     * with corrupted directions before the UI layer can show them as fact.
     */
    public static AuditFriendship parse(JSONObject data, String userA, String userB) {
        // Callers pass non-null IDs. checkedAt must be a JSON number rather than a numeric string,
        // and greater than zero; it is checked but not stored.
        if (data == null || userA.isEmpty() || userB.isEmpty() || userA.equals(userB)
                || !userA.equals(data.getString("userA"))
                || !userB.equals(data.getString("userB"))
                || !(data.get("checkedAt") instanceof Number)
                || data.getLongValue("checkedAt") <= 0)
            throw new IllegalArgumentException("Invalid relationship snapshot");
        // bToA is parsed with owner and peer swapped, so its ownerUserID must be userB.
        return new AuditFriendship(userA, userB,
                Edge.parse(data.getJSONObject("aToB"), userA, userB),
                Edge.parse(data.getJSONObject("bToA"), userB, userA));
    }

    /** Parses an order-independent batch without accepting unrequested or duplicate pairs. */
    public static List<AuditFriendship> parseBatch(
            JSONObject data, List<Pair> requests) {
        // A batch holds 1 to 100 requests. Each row is checked again by parse, so every row also
        // needs its own positive checkedAt.
        if (data == null || !(data.get("items") instanceof JSONArray)
                || !(data.get("checkedAt") instanceof Number)
                || data.getLongValue("checkedAt") <= 0 || requests == null
                || requests.isEmpty() || requests.size() > 100)
            throw new IllegalArgumentException("Invalid relationship batch");
        // Duplicate requests collapse to the first one, and both orientations share a key. For
        // example, requests (x,y) then (y,x) keep only (x,y), so a row for y,x is rejected.
        Map<List<String>, Pair> allowed = new LinkedHashMap<>();
        for (Pair request : requests)
            allowed.putIfAbsent(pairKey(request.userA, request.userB), request);

        // seen rejects a second row for the same pair. The result follows the row order of the
        // response, and a requested pair with no row is simply absent.
        Set<List<String>> seen = new HashSet<>();
        List<AuditFriendship> result = new ArrayList<>();
        for (Object value : data.getJSONArray("items")) {
            // One bad row aborts the whole batch, so no partial list is returned.
            if (!(value instanceof JSONObject item)) throw new IllegalArgumentException(
                    "Invalid relationship row");
            String userA = item.getString("userA"), userB = item.getString("userB");
            if (userA == null || userB == null) throw new IllegalArgumentException(
                    "Missing relationship pair");
            List<String> key = pairKey(userA, userB);
            Pair requested = allowed.get(key);
            if (requested == null || !seen.add(key)
                    || !requested.userA.equals(userA)
                    || !requested.userB.equals(userB))
                throw new IllegalArgumentException("Unexpected relationship pair");
            result.add(parse(item, userA, userB));
        }
        return result;
    }

    /**
     * Sorting by compareTo maps (a,b) and (b,a) to the same list, and Arrays.asList gives
     * value-based equals and hashCode, so the list works as a map key.
     */
    private static List<String> pairKey(String first, String second) {
        return first.compareTo(second) < 0 ? Arrays.asList(first, second)
                : Arrays.asList(second, first);
    }

    /**
     * True exactly when auditIndicators returns a non-empty string; receiveDisabled is not
     * counted.
     */
    public boolean hasAuditIndicators() {
        return hasBlacklist() || aToB.doNotDisturb || bToA.doNotDisturb;
    }

    /**
     * Produces at most two parts, one for blacklisting and one for do-not-disturb. For example,
     * aToB blacklisted and bToA muted gives the left-blocks-right text, then " · ", then the
     * right-mutes-left text.
     */
    public String auditIndicators() {
        List<String> values = new ArrayList<>();
        if (aToB.blacklisted && bToA.blacklisted) values.add("双方互相拉黑");
        else if (aToB.blacklisted) values.add("左方拉黑右方");
        else if (bToA.blacklisted) values.add("右方拉黑左方");
        if (aToB.doNotDisturb && bToA.doNotDisturb) values.add("双方免打扰");
        else if (aToB.doNotDisturb) values.add("左方对右方免打扰");
        else if (bToA.doNotDisturb) values.add("右方对左方免打扰");
        return String.join(" · ", values);
    }

    /**
     * Swaps both the users and the edges, so every left and right text flips; the cache uses this
     * to match the caller's orientation.
     */
    public AuditFriendship reversed() {
        return new AuditFriendship(userB, userA, bToA, aToB);
    }

    public boolean hasBlacklist() {
        return aToB.blacklisted || bToA.blacklisted;
    }

    /**
     * Abnormal when either side blacklists, either side is not a friend, or either side has
     * do-not-disturb or receiveDisabled set.
     */
    public boolean isAbnormal() {
        return hasBlacklist() || !aToB.isFriend || !bToA.isFriend
                || aToB.restricted() || bToA.restricted();
    }

    /**
     * aToB blacklisting gives red even when both sides block. Blue needs mutual, unrestricted
     * friendship, so mutual friends with one side muted fall to gray.
     */
    public String tone() {
        if (aToB.blacklisted) return "red";
        if (bToA.blacklisted) return "orange";
        if (aToB.isFriend && bToA.isFriend && !aToB.restricted()
                && !bToA.restricted()) return "blue";
        return "gray";
    }

    /**
     * The first matching rule wins, in the order blacklist, friendship, refused messages, then
     * do-not-disturb, so only the highest-ranked state is shown.
     */
    public String label() {
        if (aToB.blacklisted && bToA.blacklisted) return "双方互相拉黑";
        if (aToB.blacklisted) return "左方已拉黑右方";
        if (bToA.blacklisted) return "右方已拉黑左方";
        if (!aToB.isFriend && !bToA.isFriend) return "双方非好友";
        if (!aToB.isFriend) return "仅右方保留好友";
        if (!bToA.isFriend) return "仅左方保留好友";
        if (aToB.receiveDisabled && bToA.receiveDisabled) return "双方拒收消息";
        if (aToB.receiveDisabled) return "左方拒收消息";
        if (bToA.receiveDisabled) return "右方拒收消息";
        if (aToB.doNotDisturb && bToA.doNotDisturb) return "双方免打扰";
        if (aToB.doNotDisturb) return "左方免打扰";
        if (bToA.doNotDisturb) return "右方免打扰";
        return "正常好友关系";
    }

    /**
     * Adds every do-not-disturb and refused-message flag after the label. The LinkedHashSet drops
     * a flag text that equals the label, so with only aToB muted the left-side text appears once.
     */
    public String semantics() {
        LinkedHashSet<String> values = new LinkedHashSet<>();
        values.add(label());
        if (aToB.doNotDisturb) values.add("左方免打扰");
        if (bToA.doNotDisturb) values.add("右方免打扰");
        if (aToB.receiveDisabled) values.add("左方拒收消息");
        if (bToA.receiveDisabled) values.add("右方拒收消息");
        return String.join("，", values);
    }

    /**
     * One direction of the relationship, as set by its owner toward its peer.
     */
    public static final class Edge {
        public final boolean isFriend, blacklisted, doNotDisturb, receiveDisabled;

        private Edge(JSONObject value) {
            isFriend = value.getBooleanValue("isFriend");
            blacklisted = value.getBooleanValue("blacklisted");
            doNotDisturb = value.getBooleanValue("doNotDisturb");
            receiveDisabled = value.getBooleanValue("receiveDisabled");
        }

        /**
         * Each of the four flags must be present as a JSON boolean, so a missing flag is rejected
         * instead of defaulting to false.
         */
        static Edge parse(JSONObject value, String owner, String peer) {
            if (value == null || !owner.equals(value.getString("ownerUserID"))
                    || !peer.equals(value.getString("peerUserID")))
                throw new IllegalArgumentException("Unexpected relationship direction");
            String[] flags = {"isFriend", "blacklisted", "doNotDisturb", "receiveDisabled"};
            for (String flag : flags)
                if (!(value.get(flag) instanceof Boolean))
                    throw new IllegalArgumentException("Incomplete relationship direction");
            return new Edge(value);
        }

        /**
         * True when either doNotDisturb or receiveDisabled is set.
         */
        boolean restricted() {
            return doNotDisturb || receiveDisabled;
        }
    }

    /**
     * Requested pair in a fixed orientation. The constructor rejects null, empty or identical IDs,
     * so parseBatch can build keys from its fields.
     */
    public static final class Pair {
        public final String userA, userB;

        public Pair(String userA, String userB) {
            if (userA == null || userB == null || userA.isEmpty() || userB.isEmpty()
                    || userA.equals(userB))
                throw new IllegalArgumentException("Invalid audit pair");
            this.userA = userA;
            this.userB = userB;
        }
    }
}
