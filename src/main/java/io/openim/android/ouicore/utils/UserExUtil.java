/*
 * Reads the JSON text a user record carries in its ex field, and the custom IM messages that
 * change it, focusing on an official badge and a public user ID. parseOfficialBadge and
 * publicUserID read an ex string. The two resolveOfficialBadgeUpdate overloads pull a target user
 * and new ex text from a badge-update custom message, and mergeEx lays such an update over a
 * stored ex. Every entry point goes through parseJsonObject and the small coercion helpers, which
 * turn malformed or missing input into null instead of throwing.
 */
package io.openim.android.ouicore.utils;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import io.openim.android.ouicore.R;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.im.IMUtil;
import io.openim.android.sdk.models.CustomElem;
import io.openim.android.sdk.models.Message;

import java.util.Map;

public final class UserExUtil {
    private UserExUtil() {
    }

    /**
     * Display labels for a confirmed official badge; both come from resources or fixed fallbacks,
     * never from the ex JSON.
     */
    public static final class OfficialBadgeData {
        public final String listText;
        public final String profileText;

        public OfficialBadgeData(String listText, String profileText) {
            this.listText = listText;
            this.profileText = profileText;
        }
    }

    /**
     * A badge change aimed at one user: userID names the target, and ex holds the JSON text taken
     * from the message or built around its badge.
     */
    public static final class OfficialBadgeUpdate {
        public final String userID;
        public final String ex;

        public OfficialBadgeUpdate(String userID, String ex) {
            this.userID = userID;
            this.ex = ex;
        }
    }

    /**
     * The badge is read from the badge key, or, when that is missing or not an object, from the
     * root itself if the root has a type key. For example, {"badge":{"type":"official"}} and
     * {"type":"official"} both yield labels, while any other trimmed type gives null.
     */
    public static OfficialBadgeData parseOfficialBadge(String ex) {
        JSONObject root = parseJsonObject(ex);
        if (root == null) return null;

        JSONObject badge = parseJsonObject(root.get("badge"));
        if (badge == null && root.containsKey("type")) {
            badge = root;
        }
        if (badge == null) return null;

        String type = safeString(badge.get("type"));
        if ("official".equals(type)) {
            return new OfficialBadgeData(defaultListText(), defaultProfileText());
        }
        return null;
    }

    public static OfficialBadgeUpdate resolveOfficialBadgeUpdate(Message message) {
        Integer customType = IMUtil.getCustomMessageType(message);
        // The type test guards the data read, so messages of any other custom type give null.
        if (customType != null && customType == IMUtil.CUSTOM_OFFICIAL_BADGE_UPDATE) {
            return resolveOfficialBadgeUpdateData(IMUtil.getCustomMessageData(message));
        }
        return null;
    }

    /**
     * Handles a message serialized as JSON text. The customElem value is stringified and parsed
     * again as CustomElem, its data string is parsed, and customType may be a number or a numeric
     * string. A null customElem stringifies to null and is rejected, and any parse exception
     * returns null.
     */
    @SuppressWarnings("unchecked")
    public static OfficialBadgeUpdate resolveOfficialBadgeUpdate(String message) {
        if (TextUtils.isEmpty(message)) return null;
        try {
            Map<String, Object> messageJson = JSONArray.parseObject(message, Map.class);
            if (messageJson == null || !messageJson.containsKey("customElem")) return null;

            String customElemJson = String.valueOf(messageJson.get("customElem"));
            if (TextUtils.isEmpty(customElemJson) || "null".equals(customElemJson)) return null;

            CustomElem customElem = JSONArray.parseObject(customElemJson, CustomElem.class);
            if (customElem == null || TextUtils.isEmpty(customElem.getData())) return null;

            JSONObject customPayload = parseJsonObject(customElem.getData());
            if (customPayload == null) return null;

            Integer customType = safeInt(customPayload.get("customType"));
            if (customType == null || customType != IMUtil.CUSTOM_OFFICIAL_BADGE_UPDATE) return null;

            JSONObject data = parseJsonObject(customPayload.get("data"));
            return resolveOfficialBadgeUpdateData(data);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Performs a shallow merge: top-level keys of the update replace those in the current ex, so
     * nested objects are swapped whole. For example, {"a":1,"badge":{"type":"x"}} merged with
     * {"badge":{"type":"official"}} gives {"a":1,"badge":{"type":"official"}}. If the current ex
     * is unreadable the update wins, and the current text comes back as it was when neither side
     * parses.
     */
    public static String mergeEx(String currentEx, String updatePayloadEx) {
        JSONObject exObj = parseJsonObject(currentEx);
        JSONObject updateObj = parseJsonObject(updatePayloadEx);
        if (exObj == null) return updateObj != null ? updateObj.toJSONString() : currentEx;
        if (updateObj == null) return exObj.toJSONString();
        exObj.putAll(updateObj);
        return exObj.toJSONString();
    }

    /**
     * A non-string publicUserID such as the number 123 becomes "123" and passes. Values that fail
     * the identifier pattern fall back, and a null fallback becomes empty.
     */
    public static String publicUserID(String ex, String fallback) {
        JSONObject root = parseJsonObject(ex);
        if (root != null) {
            String publicUserID = safeString(root.get("publicUserID"));
            if (isPublicIdentifier(publicUserID)) {
                return publicUserID;
            }
        }
        return fallback == null ? "" : fallback;
    }

    /**
     * Accepts one to 64 ASCII letters, digits, underscores or hyphens, with nothing else.
     */
    static boolean isPublicIdentifier(String value) {
        return value != null && value.matches("^[A-Za-z0-9_-]{1,64}$");
    }

    /**
     * Takes the user ID from the first non-blank of four key spellings. ex may be a string,
     * trimmed and used as it is, or any object serialized to JSON. For example,
     * {"uid":"u1","badge":{"type":"official"}} yields user u1 with ex
     * {"badge":{"type":"official"}}. Without a user, or without both ex and badge, the result is
     * null.
     */
    private static OfficialBadgeUpdate resolveOfficialBadgeUpdateData(Map<String, Object> data) {
        if (data == null || data.isEmpty()) return null;

        String userId = firstNonEmpty(data.get("userID"), data.get("userId"), data.get("uid"), data.get("user_id"));
        if (TextUtils.isEmpty(userId)) return null;

        Object exValue = data.get("ex");
        Object badgeValue = data.get("badge");
        String ex = TextUtils.isEmpty(coerceToJsonString(exValue)) ? null : coerceToJsonString(exValue);
        // Without an explicit ex, wrap the bare badge into one
        if (TextUtils.isEmpty(ex) && badgeValue != null) {
            JSONObject exObj = new JSONObject();
            exObj.put("badge", badgeValue);
            ex = exObj.toJSONString();
        }
        if (TextUtils.isEmpty(ex)) return null;
        return new OfficialBadgeUpdate(userId, ex);
    }

    /**
     * A JSONObject argument is returned as the same instance, other maps are wrapped, and strings
     * are trimmed and parsed. Blank strings, other types and parse errors give null.
     */
    @SuppressWarnings("unchecked")
    private static JSONObject parseJsonObject(Object value) {
        if (value == null) return null;
        try {
            if (value instanceof JSONObject) return (JSONObject) value;
            if (value instanceof Map) return new JSONObject((Map<String, Object>) value);
            if (value instanceof String) {
                String str = ((String) value).trim();
                if (str.isEmpty()) return null;
                return JSON.parseObject(str);
            }
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Numbers are truncated by intValue, so 3.9 becomes 3. Strings are trimmed and then parsed,
     * and non-numeric or whitespace-only text gives null.
     */
    private static Integer safeInt(Object value) {
        if (value instanceof Number) return ((Number) value).intValue();
        if (value instanceof String && !TextUtils.isEmpty((String) value)) {
            try {
                return Integer.parseInt(((String) value).trim());
            } catch (Exception ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Only strings are trimmed; other values go through String.valueOf. An empty result becomes
     * null, so callers test a single case.
     */
    private static String safeString(Object value) {
        if (value == null) return null;
        String text = value instanceof String ? ((String) value).trim() : String.valueOf(value);
        return text.isEmpty() ? null : text;
    }

    /**
     * Strings pass through trimmed without any JSON check. Other values are serialized by
     * fastjson2, falling back to String.valueOf if that throws.
     */
    private static String coerceToJsonString(Object value) {
        if (value == null) return null;
        if (value instanceof String) {
            String text = ((String) value).trim();
            return text.isEmpty() ? null : text;
        }
        try {
            return JSON.toJSONString(value);
        } catch (Exception ignored) {
            return String.valueOf(value);
        }
    }

    /**
     * Whitespace-only entries are skipped because safeString trims them to null.
     */
    private static String firstNonEmpty(Object... values) {
        if (values == null) return null;
        for (Object value : values) {
            String str = safeString(value);
            if (!TextUtils.isEmpty(str)) return str;
        }
        return null;
    }

    /**
     * Falls back to a fixed built-in label when no application instance exists, so no resources
     * are needed in that case.
     */
    private static String defaultListText() {
        return BaseApp.inst() == null ? "官方" : BaseApp.inst().getString(R.string.official_badge_list_label);
    }

    private static String defaultProfileText() {
        return BaseApp.inst() == null ? "官方" : BaseApp.inst().getString(R.string.official_badge_profile_label);
    }

}
