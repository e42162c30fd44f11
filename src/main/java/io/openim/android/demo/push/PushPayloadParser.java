/*
 * Turns either a raw push string or an already decoded SDK Message into one ParsedPayload that
 * holds the chat route, the notification title and text, call push metadata and optional signaling
 * info. parse reads the JSON with fastjson2 and searches nested wrapper keys for a message object
 * and an offline push block. It then takes a custom payload from the message or the root, and for
 * custom types in the call range it peels nested data into a SignalingInvitationInfo. fromMessage
 * runs the same route and text steps on a Message it is given. Lookups go through null-tolerant
 * helpers that return the first non-empty candidate, so the argument order in each call sets
 * precedence.
 */
package io.openim.android.demo.push;

import android.text.TextUtils;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouicore.R;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.im.CallSignalReason;
import io.openim.android.ouicore.im.IMUtil;
import io.openim.android.ouicore.net.bage.GsonHel;
import io.openim.android.ouicore.utils.L;
import io.openim.android.ouicore.utils.UserExUtil;
import io.openim.android.sdk.models.Message;
import io.openim.android.sdk.models.SignalingInfo;
import io.openim.android.sdk.models.SignalingInvitationInfo;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Parses push payloads from different integrations and normalizes the fields used by the app.
 */
public final class PushPayloadParser {

    /**
     * Type names a push service may send as desc in place of real text.
     * shouldReplacePlaceholderDesc normalizes desc before looking it up here, so "[at-text]"
     * becomes "AT_TEXT" and matches.
     */
    private static final Set<String> TYPE_PLACEHOLDER_DESC = new HashSet<>(Arrays.asList(
            "TEXT",
            "AT_TEXT",
            "PICTURE",
            "VIDEO",
            "VOICE",
            "FILE",
            "LOCATION",
            "CARD",
            "QUOTE",
            "MERGER",
            "CUSTOM"
    ));

    /**
     * Static helpers only; no instances.
     */
    private PushPayloadParser() {
    }

    /**
     * Normalized payload returned by {@link #parse(String)}.
     */
    public static final class ParsedPayload {
        /**
         * Holds the exact string given to parse, or the Gson JSON of the message for fromMessage;
         * notificationId hashes it when the message ids are missing.
         */
        public String rawPayload;
        public String title;
        public String desc;
        public String userId;
        public String groupId;
        /**
         * True only when a message was found and UserExUtil.resolveOfficialBadgeUpdate returned
         * non-null for it.
         */
        public boolean officialBadgeUpdate;
        public Integer customType;
        public String callPushId;
        public Integer callPushAckVersion;
        public Long callPushExpiresAt;
        /**
         * Starts as an empty string, not null. parse always overwrites it, while fromMessage sets
         * it only for call custom types that carry data.
         */
        public String callReason = "";
        /**
         * Set only when customType lies in the inclusive CUSTOM_CALL_INVITE..CUSTOM_CALL_HANGUP
         * range and signaling data was found.
         */
        public SignalingInfo signalingInfo;
        public Message message;

        /** Returns whether the payload contains a route that can open a chat page directly. */
        public boolean hasChatRoute() {
            return !TextUtils.isEmpty(userId) || !TextUtils.isEmpty(groupId);
        }

        /** Creates a best-effort stable notification id for this payload. */
        public int notificationId() {
            // Message ids come first, so the same message gets the same id even when the push
            // wording differs. Values are String.hashCode results and may be negative.
            if (message != null && !TextUtils.isEmpty(message.getClientMsgID())) {
                return message.getClientMsgID().hashCode();
            }
            if (message != null && !TextUtils.isEmpty(message.getServerMsgID())) {
                return message.getServerMsgID().hashCode();
            }
            if (!TextUtils.isEmpty(rawPayload)) {
                return rawPayload.hashCode();
            }
            if (hasChatRoute()) {
                // With no message and no raw text, the id is built from the route plus title and
                // desc.
                return Objects.hash(firstString(userId, groupId), title, desc);
            }
            // Every payload that reaches this fixed fallback gets the same id, so these
            // notifications share one slot.
            return 3452698;
        }
    }

    /**
     * Returns null for empty input, unparseable JSON, an empty object, or any exception thrown
     * along the way; otherwise it returns a payload even if every field stays null.
     */
    public static ParsedPayload parse(String rawPayload) {
        if (TextUtils.isEmpty(rawPayload)) {
            return null;
        }

        try {
            JSONObject root = parseObject(rawPayload);
            if (root == null || root.isEmpty()) {
                return null;
            }

            ParsedPayload parsedPayload = new ParsedPayload();
            parsedPayload.rawPayload = rawPayload;
            // The message is parsed first because officialBadgeUpdate, the custom payload and the
            // routing all depend on it.
            parsedPayload.message = parseMessage(root);
            parsedPayload.officialBadgeUpdate = parsedPayload.message != null
                    && UserExUtil.resolveOfficialBadgeUpdate(parsedPayload.message) != null;

            JSONObject offlinePushInfo = findOfflinePushInfo(root);
            // Values from the offline push block win over the same keys at the root.
            parsedPayload.title = firstString(
                    valueOf(offlinePushInfo, "title"),
                    root.getString("title")
            );
            // The candidates are checked in argument order; the first non-empty one is used and
            // trimmed.
            parsedPayload.desc = firstString(
                    valueOf(offlinePushInfo, "desc"),
                    valueOf(offlinePushInfo, "description"),
                    root.getString("desc"),
                    root.getString("description"),
                    root.getString("body"),
                    root.getString("content")
            );

            // The message's own custom data is preferred; the root is searched only when no
            // message data exists.
            JSONObject customPayload = extractCustomPayload(root, parsedPayload.message);
            parsedPayload.callReason = CallSignalReason.read(customPayload);
            // For the call push fields, root keys win over the custom payload. Numeric strings are
            // accepted, so "2" becomes 2.
            parsedPayload.callPushId = firstString(
                    root.getString("callPushID"),
                    valueOf(customPayload, "callPushID")
            );
            parsedPayload.callPushAckVersion = firstInteger(
                    root.get("callPushAckVersion"),
                    customPayload == null ? null : customPayload.get("callPushAckVersion")
            );
            parsedPayload.callPushExpiresAt = firstLong(
                    root.get("callPushExpiresAt"),
                    customPayload == null ? null : customPayload.get("callPushExpiresAt")
            );
            parsedPayload.customType = customPayload == null ? null : safeInt(customPayload.get("customType"));

            // The data value may be a JSONObject, a Map or a JSON string; toObject handles each,
            // and normalizeSignalingData then strips wrapper layers.
            JSONObject signalingData = customPayload == null
                    ? null
                    : normalizeSignalingData(toObject(customPayload.get("data")), parsedPayload.customType);
            // Both bounds are inclusive. Other custom types leave signalingInfo null even when
            // data is present.
            if (parsedPayload.customType != null
                    && parsedPayload.customType >= IMUtil.CUSTOM_CALL_INVITE
                    && parsedPayload.customType <= IMUtil.CUSTOM_CALL_HANGUP
                    && signalingData != null) {
                parsedPayload.signalingInfo = buildSignalingInfo(signalingData);
            }

            // A message route always beats userID/groupID keys. fillNotificationText must run
            // after fillRoute because the title and sender prefix depend on groupId.
            if (parsedPayload.message != null) {
                fillRoute(parsedPayload, parsedPayload.message);
                fillNotificationText(parsedPayload, root);
            } else {
                // Without a message, signaling data is checked before root keys, each in both the
                // "ID" and "Id" spellings.
                parsedPayload.userId = firstString(
                        valueOf(signalingData, "userID"),
                        valueOf(signalingData, "userId"),
                        root.getString("userID"),
                        root.getString("userId")
                );
                parsedPayload.groupId = firstString(
                        valueOf(signalingData, "groupID"),
                        valueOf(signalingData, "groupId"),
                        root.getString("groupID"),
                        root.getString("groupId")
                );
            }

            return parsedPayload;
        } catch (Exception e) {
            // Failures are only logged; the caller gets null just as for an empty payload.
            L.e("PushPayloadParser parse failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * A null message still yields a payload with default fields, never null.
     */
    public static ParsedPayload fromMessage(Message message) {
        ParsedPayload parsedPayload = new ParsedPayload();
        parsedPayload.message = message;
        parsedPayload.rawPayload = message == null ? null : GsonHel.getGson().toJson(message);
        parsedPayload.officialBadgeUpdate = message != null
                && UserExUtil.resolveOfficialBadgeUpdate(message) != null;
        if (message != null) {
            fillRoute(parsedPayload, message);
            // Passing no root means a group title falls back to the resource string instead of
            // groupName or showName.
            fillNotificationText(parsedPayload, null);
            parsedPayload.customType = IMUtil.getCustomMessageType(message);
            Map<String, Object> customData = IMUtil.getCustomMessageData(message);
            if (parsedPayload.customType != null
                    && parsedPayload.customType >= IMUtil.CUSTOM_CALL_INVITE
                    && parsedPayload.customType <= IMUtil.CUSTOM_CALL_HANGUP
                    && customData != null
                    && !customData.isEmpty()) {
                // The map goes through Gson and then fastjson, so the same JSONObject-based
                // unwrapping used by parse applies here.
                JSONObject signalingData = normalizeSignalingData(
                        JSON.parseObject(GsonHel.getGson().toJson(customData)),
                        parsedPayload.customType
                );
                parsedPayload.signalingInfo = buildSignalingInfo(signalingData);
                // When a custom elem exists, its data is given to CallSignalReason.read; otherwise
                // the normalized signaling object is used.
                parsedPayload.callReason = CallSignalReason.read(
                        message.getCustomElem() != null ? message.getCustomElem().getData() : signalingData
                );
            }
        }
        return parsedPayload;
    }

    /**
     * Returns null for missing or empty data, or when Gson produces no invitation. Otherwise the
     * invitation is wrapped in a new SignalingInfo.
     */
    private static SignalingInfo buildSignalingInfo(JSONObject signalingData) {
        if (signalingData == null || signalingData.isEmpty()) {
            return null;
        }

        SignalingInvitationInfo invitationInfo =
                GsonHel.getGson().fromJson(signalingData.toJSONString(), SignalingInvitationInfo.class);
        if (invitationInfo == null) {
            return null;
        }

        SignalingInfo signalingInfo = new SignalingInfo();
        signalingInfo.setInvitation(invitationInfo);
        // The same raw JSON is attached to both the wrapper and the invitation, through whichever
        // setter each class exposes.
        attachRawSignalingPayload(signalingInfo, signalingData.toJSONString());
        attachRawSignalingPayload(invitationInfo, signalingData.toJSONString());
        return signalingInfo;
    }

    /**
     * Some integrations wrap the signaling invitation inside one more {@code data} layer.
     * Keep peeling nested objects until we hit the first payload that actually looks like
     * a signaling invitation.
     */
    private static JSONObject normalizeSignalingData(JSONObject signalingData, Integer expectedCustomType) {
        // Checks the current layer and then descends through "data" at most four times; after that
        // the loop ends and the last layer is returned unchecked. For example, {customType:200,
        // data:{data:{roomID:"r"}}} returns {roomID:"r"} on the third check.
        if (signalingData == null || signalingData.isEmpty()) {
            return null;
        }
        JSONObject current = signalingData;
        for (int depth = 0; depth < 4; depth++) {
            if (looksLikeSignalingInvitation(current)) {
                return current;
            }
            Integer nestedCustomType = safeInt(current.get("customType"));
            JSONObject nestedData = toObject(current.get("data"));
            // With no deeper object to go to, the current layer is returned even if it does not
            // look like an invitation.
            if (nestedData == null || nestedData.isEmpty()) {
                break;
            }
            // Stops at the current layer when the next layer declares a different customType and
            // its data does not itself look like an invitation.
            if (expectedCustomType != null
                    && nestedCustomType != null
                    && !Objects.equals(expectedCustomType, nestedCustomType)
                    && !looksLikeSignalingInvitation(nestedData)) {
                break;
            }
            current = nestedData;
        }
        return current;
    }

    /**
     * Any one of these is enough: a room or channel id, an inviter id, a non-null invitee list, or
     * a mediaType.
     */
    private static boolean looksLikeSignalingInvitation(JSONObject signalingData) {
        if (signalingData == null || signalingData.isEmpty()) {
            return false;
        }
        return !TextUtils.isEmpty(firstString(
                signalingData.getString("roomID"),
                signalingData.getString("roomId"),
                signalingData.getString("channelName"),
                signalingData.getString("channel"),
                signalingData.getString("channelId")))
                || !TextUtils.isEmpty(firstString(
                signalingData.getString("inviterUserID"),
                signalingData.getString("inviterUserId")))
                || signalingData.get("inviteeUserIDList") != null
                || !TextUtils.isEmpty(signalingData.getString("mediaType"));
    }

    /**
     * Stores the raw signaling payload through the first available setter among several
     * candidate names.
     */
    private static void attachRawSignalingPayload(Object target, String rawPayload) {
        // Tries the names in order and stops at the first success. Nothing happens when no
        // candidate setter exists.
        if (target == null || TextUtils.isEmpty(rawPayload)) {
            return;
        }
        String[] methodNames = new String[]{"setData", "setEx", "setExtra", "setCustomData", "setExtension"};
        for (String methodName : methodNames) {
            if (tryInvokeStringSetter(target, methodName, rawPayload)) {
                return;
            }
        }
    }

    /**
     * getMethod only finds public methods. A String parameter is tried first, then an Object
     * parameter, and any lookup or invocation exception returns false so the caller moves on to
     * the next name.
     */
    private static boolean tryInvokeStringSetter(Object target, String methodName, String value) {
        try {
            Method method = target.getClass().getMethod(methodName, String.class);
            method.invoke(target, value);
            return true;
        } catch (Exception ignored) {
            try {
                Method method = target.getClass().getMethod(methodName, Object.class);
                method.invoke(target, value);
                return true;
            } catch (Exception ignoredAgain) {
                return false;
            }
        }
    }

    private static void fillRoute(ParsedPayload parsedPayload, Message message) {
        if (message == null || parsedPayload == null) {
            return;
        }

        // Session type 2 takes the group route even when the group id is empty.
        if (!TextUtils.isEmpty(message.getGroupID()) || message.getSessionType() == 2) {
            parsedPayload.groupId = message.getGroupID();
            return;
        }

        // Resolves to null when not logged in; the sender id is then used as long as it is
        // non-empty.
        String selfUserId = BaseApp.inst().loginCertificate == null
                ? null
                : BaseApp.inst().loginCertificate.userID;
        // Routes to the other party. For example, with self "u1", sendID "u1" and recvID "u2",
        // userId becomes "u2". If both ids equal self, recvID is tried first.
        if (!TextUtils.isEmpty(message.getSendID()) && !TextUtils.equals(message.getSendID(), selfUserId)) {
            parsedPayload.userId = message.getSendID();
        } else if (!TextUtils.isEmpty(message.getRecvID()) && !TextUtils.equals(message.getRecvID(), selfUserId)) {
            parsedPayload.userId = message.getRecvID();
        } else {
            parsedPayload.userId = firstString(message.getRecvID(), message.getSendID());
        }
    }

    /**
     * A title already read from the push is kept. A group title falls back from groupName to
     * showName to a resource string, and a single chat uses the sender nickname or sender id.
     */
    private static void fillNotificationText(ParsedPayload parsedPayload, JSONObject root) {
        if (parsedPayload == null || parsedPayload.message == null) {
            return;
        }

        String summary = safeSummary(parsedPayload.message);
        String senderName = firstString(parsedPayload.message.getSenderNickname(), parsedPayload.message.getSendID());

        if (TextUtils.isEmpty(parsedPayload.title)) {
            if (!TextUtils.isEmpty(parsedPayload.groupId)) {
                parsedPayload.title = firstString(
                        root == null ? null : root.getString("groupName"),
                        root == null ? null : root.getString("showName"),
                        BaseApp.inst().getString(R.string.group_chat_history)
                );
            } else {
                parsedPayload.title = senderName;
            }
        }

        // desc is rebuilt when it is empty or only a type placeholder. In a group, the sender is
        // prefixed unless that name equals the title; for example, title "Team", sender "Ann" and
        // summary "hi" give "Ann: hi".
        if (TextUtils.isEmpty(parsedPayload.desc) || shouldReplacePlaceholderDesc(parsedPayload.desc, summary)) {
            if (!TextUtils.isEmpty(parsedPayload.groupId)
                    && !TextUtils.isEmpty(senderName)
                    && !TextUtils.equals(senderName, parsedPayload.title)) {
                parsedPayload.desc = senderName + ": " + summary;
            } else {
                parsedPayload.desc = summary;
            }
        }
    }

    /**
     * Uses IMUtil.getMsgParse and falls back to a generic resource string when that is null or
     * empty, so the result is never empty.
     */
    private static String safeSummary(Message message) {
        if (message == null) {
            return BaseApp.inst().getString(R.string.a_message_is_received);
        }
        CharSequence text = IMUtil.getMsgParse(message, false);
        String value = text == null ? null : text.toString();
        return TextUtils.isEmpty(value) ? BaseApp.inst().getString(R.string.a_message_is_received) : value;
    }

    /**
     * Returns false when the summary is empty, so a placeholder is kept rather than replaced with
     * nothing.
     */
    private static boolean shouldReplacePlaceholderDesc(String desc, String summary) {
        if (TextUtils.isEmpty(desc) || TextUtils.isEmpty(summary)) {
            return false;
        }
        String normalized = desc.trim();
        // Strips one bracket pair only if something is inside, so "[]" stays as it is. For
        // example, "[ at text ]" becomes "at text" and then "AT_TEXT".
        if (normalized.startsWith("[") && normalized.endsWith("]") && normalized.length() > 2) {
            normalized = normalized.substring(1, normalized.length() - 1).trim();
        }
        // Locale.ROOT keeps upper-casing independent of the device locale.
        normalized = normalized.replace('-', '_').replace(' ', '_').toUpperCase(Locale.ROOT);
        return TYPE_PLACEHOLDER_DESC.contains(normalized);
    }

    /**
     * A Gson failure is logged and yields null, so parse continues without a message.
     */
    private static Message parseMessage(JSONObject root) {
        JSONObject messageObject = findMessageObject(root, 0);
        if (messageObject == null) {
            return null;
        }
        try {
            return GsonHel.getGson().fromJson(messageObject.toJSONString(), Message.class);
        } catch (Exception e) {
            L.e("parseMessage failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Depth-first search over a fixed key order, checking the root plus up to four nested levels;
     * the first match in that order wins. String values are parsed as JSON by toObject.
     */
    private static JSONObject findMessageObject(JSONObject source, int depth) {
        if (source == null || depth > 4) {
            return null;
        }
        if (looksLikeMessage(source)) {
            return source;
        }

        String[] keys = new String[]{
                "message", "msg", "payload", "data", "content",
                "_serverContent", "body", "detail"
        };
        for (String key : keys) {
            JSONObject value = toObject(source.get(key));
            JSONObject found = findMessageObject(value, depth + 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Matches on contentType, on clientMsgID, or on both sendID and recvID together.
     */
    private static boolean looksLikeMessage(JSONObject source) {
        return source != null
                && (source.containsKey("contentType")
                || source.containsKey("clientMsgID")
                || (source.containsKey("sendID") && source.containsKey("recvID")));
    }

    /**
     * Looks for offlinePushInfo at the root, then inside "push"; failing that, the "push" object
     * itself is used as the block.
     */
    private static JSONObject findOfflinePushInfo(JSONObject root) {
        JSONObject directOfflinePush = toObject(root.get("offlinePushInfo"));
        if (directOfflinePush != null) {
            return directOfflinePush;
        }

        JSONObject pushObject = toObject(root.get("push"));
        if (pushObject != null) {
            JSONObject offlinePush = toObject(pushObject.get("offlinePushInfo"));
            return offlinePush != null ? offlinePush : pushObject;
        }
        return null;
    }

    /**
     * Order: the message custom map, then a root carrying customType, then customElem.data with
     * customType, then the nested message object searched again without a message.
     */
    private static JSONObject extractCustomPayload(JSONObject root, Message message) {
        if (message != null) {
            Map<String, Object> customData = IMUtil.decodeCustomMessageMap(message);
            if (customData != null && !customData.isEmpty()) {
                return JSON.parseObject(GsonHel.getGson().toJson(customData));
            }
        }

        if (root == null) {
            return null;
        }
        if (root.containsKey("customType")) {
            return root;
        }

        JSONObject customElem = toObject(root.get("customElem"));
        if (customElem != null) {
            JSONObject nestedData = toObject(customElem.get("data"));
            if (nestedData != null && nestedData.containsKey("customType")) {
                return nestedData;
            }
        }

        JSONObject nestedMessage = findMessageObject(root, 0);
        // When the root itself looks like a message, findMessageObject returns the root, and this
        // check stops it recursing on itself forever.
        if (nestedMessage != null && !Objects.equals(nestedMessage, root)) {
            return extractCustomPayload(nestedMessage, null);
        }
        return null;
    }

    /**
     * Any parse exception becomes null, just like empty input.
     */
    private static JSONObject parseObject(String content) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        try {
            return JSON.parseObject(content);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A JSONObject is returned as is, a Map is wrapped, and a trimmed non-empty string is parsed.
     * Any other type, or a string that fails to parse, gives null.
     */
    private static JSONObject toObject(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        if (value instanceof Map) {
            return new JSONObject((Map<String, Object>) value);
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            if (TextUtils.isEmpty(text)) {
                return null;
            }
            try {
                return JSON.parseObject(text);
            } catch (Exception ignored) {
                return null;
            }
        }
        return null;
    }

    private static String valueOf(JSONObject source, String key) {
        return source == null ? null : source.getString(key);
    }

    /**
     * Returns the first non-null, non-empty value trimmed, so " abc " becomes "abc".
     */
    private static String firstString(String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                return value.trim();
            }
        }
        return null;
    }

    /**
     * Numbers are truncated by intValue, so 3.9 gives 3. Strings are trimmed and parsed, and a
     * failed parse or any other type gives null.
     */
    private static Integer safeInt(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String && !TextUtils.isEmpty((String) value)) {
            try {
                return Integer.parseInt(((String) value).trim());
            } catch (Exception ignored) {
                return null;
            }
        }
        return null;
    }

    private static Integer firstInteger(Object... values) {
        if (values == null) {
            return null;
        }
        for (Object value : values) {
            Integer parsed = safeInt(value);
            if (parsed != null) {
                return parsed;
            }
        }
        return null;
    }

    /**
     * Numbers convert through longValue. Non-numeric strings are skipped rather than ending the
     * search, so ("abc", 42) gives 42.
     */
    private static Long firstLong(Object... values) {
        if (values == null) {
            return null;
        }
        for (Object value : values) {
            if (value instanceof Number) {
                return ((Number) value).longValue();
            }
            if (value instanceof String && !TextUtils.isEmpty((String) value)) {
                try {
                    return Long.parseLong(((String) value).trim());
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return null;
    }
}
