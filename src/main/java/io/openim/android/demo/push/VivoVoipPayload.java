/*
 * Turns a raw push string into a VoIP envelope and checks it against the signed-in user and the
 * clock before any call handling uses it. envelope uses the JSON root itself when it carries
 * vivoVoIPVersion. Otherwise it uses extraData, taken from the top level or from under message,
 * which may be a nested JSON string or an object. valid applies sender, recipient and membership
 * checks to every call type, and adds timing, media and push-id checks only for invites. Both
 * methods turn runtime errors into null or false instead of throwing.
 */
package io.openim.android.demo.push;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouicore.im.IMUtil;

/** Parses and validates Vivo VoIP push envelopes. */
public final class VivoVoipPayload {
    public static JSONObject envelope(String rawPushContent) {
        // Input over 16 × 1024 = 16384 characters is refused before parsing, which bounds the JSON
        // work done on push content.
        if (rawPushContent == null || rawPushContent.length() > 16 * 1024) return null;
        try {
            JSONObject root = JSON.parseObject(rawPushContent);
            if (root == null) return null;
            // A root that already carries the version key is the envelope itself, and extraData is
            // not looked at.
            if (root.containsKey("vivoVoIPVersion")) return root;
            Object extra = root.get("extraData");
            // message.extraData is used only when the top-level extraData is absent or null.
            if (extra == null && root.getJSONObject("message") != null) {
                extra = root.getJSONObject("message").get("extraData");
            }
            // A string extraData is parsed as its own JSON document; any other non-object value,
            // such as a number or array, falls through to null below.
            if (extra instanceof String) return JSON.parseObject((String) extra);
            return extra instanceof JSONObject ? (JSONObject) extra : null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    public static boolean valid(JSONObject envelope, String localUserId, long nowMillis) {
        // An empty or null local user id rejects every envelope, so pushes that arrive before
        // login are never accepted.
        if (envelope == null || localUserId == null || localUserId.isEmpty()) return false;
        try {
            int customType = envelope.getIntValue("customType");
            // These checks hold for every call signal: version exactly 1 (a missing key reads as 0
            // and fails), customType within the IMUtil invite-to-hangup range, and recipientUserID
            // equal to this user.
            if (envelope.getIntValue("vivoVoIPVersion") != 1
                    || customType < IMUtil.CUSTOM_CALL_INVITE || customType > IMUtil.CUSTOM_CALL_HANGUP
                    || !localUserId.equals(envelope.getString("recipientUserID"))) return false;
            JSONObject data = envelope.getJSONObject("data");
            if (data == null || empty(data.getString("roomID"))) return false;
            String inviter = data.getString("inviterUserID");
            JSONArray invitees = data.getJSONArray("inviteeUserIDList");
            String sender = envelope.getString("sendID");
            // The local user must be the inviter or an invitee, and the sender must also be a
            // participant, so a signal from anyone outside the call is dropped.
            if (empty(inviter) || invitees == null || invitees.isEmpty()
                    || empty(sender) || (!localUserId.equals(inviter) && !invitees.contains(localUserId))
                    || (!sender.equals(inviter) && !invitees.contains(sender))) return false;
            // Signals other than an invite are accepted here, with no timing or push-id checks.
            if (customType != IMUtil.CUSTOM_CALL_INVITE) return true;
            long sendTime = envelope.getLongValue("sendTime");
            long expiresAt = envelope.getLongValue("callPushExpiresAt");
            String callPushId = envelope.getString("callPushID");
            String media = data.getString("mediaType");
            // Invites must come from the inviter to a local user who is an invitee and not the
            // inviter. With nowMillis = 1,000,000, sendTime may be at most 1,030,000 (30 s of
            // clock skew). expiresAt must lie in (1,000,000, 1,120,000] and exceed sendTime.
            // callPushID must be exactly 24 letters, digits, underscores or hyphens.
            return !localUserId.equals(inviter) && invitees.contains(localUserId)
                    && sender.equals(inviter)
                    && ("audio".equals(media) || "video".equals(media))
                    && sendTime > 0 && sendTime <= nowMillis + 30_000L
                    && expiresAt > nowMillis && expiresAt <= nowMillis + 120_000L
                    && expiresAt > sendTime
                    && envelope.getIntValue("callPushAckVersion") == 1
                    && callPushId != null && callPushId.matches("[A-Za-z0-9_-]{24}");
        } catch (RuntimeException ignored) {
            // Any runtime exception while reading the fields rejects the envelope.
            return false;
        }
    }

    /**
     * Ids made only of whitespace count as empty.
     */
    private static boolean empty(String value) {
        return value == null || value.trim().isEmpty();
    }

    private VivoVoipPayload() {
    }
}
