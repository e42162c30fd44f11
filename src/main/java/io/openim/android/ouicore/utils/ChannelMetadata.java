/*
 * Reads and writes channel settings kept as JSON inside a group's ex string, under the aiyuChannel
 * object, with a top-level mirror for showPublishTime. Readers fall back to defaults (search mode,
 * publish time shown) on null, empty or malformed text and on absent fields. Writers parse the
 * existing ex and keep its other keys. When ex is not a JSON object, they keep the old text under
 * the legacy key instead of discarding it.
 */
package io.openim.android.ouicore.utils;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import io.openim.android.sdk.models.GroupInfo;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChannelMetadata {
    public static final String MODE_SEARCH = "search";
    public static final String MODE_READ = "read";

    private static final String KEY = "aiyuChannel";
    private static final String SHOW_PUBLISH_TIME_KEY = "aiyuShowPublishTime";
    private static final String LEGACY_KEY = "aiyuLegacyEx";

    private ChannelMetadata() {
    }

    /** 群展示模式；缺失或旧版/搜索字段缺失均按全文搜索频道处理。 */
    public static String displayMode(@Nullable GroupInfo group) {
        return group == null ? MODE_SEARCH : displayMode(group.getEx());
    }

    public static String displayMode(@Nullable String groupEx) {
        if (TextUtils.isEmpty(groupEx)) {
            return MODE_SEARCH;
        }
        try {
            JSONObject root = new JSONObject(groupEx);
            JSONObject channel = root.optJSONObject(KEY);
            // Anything other than the exact string "read", such as "READ", an empty value or a
            // missing channel object, falls through to search mode.
            String mode = null != channel ? channel.optString("displayMode", "") : "";
            return MODE_READ.equals(mode) ? MODE_READ : MODE_SEARCH;
        } catch (JSONException ignore) {
            return MODE_SEARCH;
        }
    }

    public static boolean isRead(@Nullable GroupInfo group) {
        return MODE_READ.equals(displayMode(group));
    }

    /** 是否展示发布时间；缺失或旧版字段缺失均按展示发布时间处理。 */
    public static boolean showPublishTime(@Nullable GroupInfo group) {
        return group == null || showPublishTime(group.getEx());
    }

    public static boolean showPublishTime(@Nullable String groupEx) {
        if (TextUtils.isEmpty(groupEx)) {
            return true;
        }
        try {
            JSONObject root = new JSONObject(groupEx);
            JSONObject channel = root.optJSONObject(KEY);
            // The nested field takes precedence, and the top-level mirror is only consulted when
            // the channel object lacks it.
            if (null != channel && channel.has("showPublishTime")) {
                return channel.optBoolean("showPublishTime", true);
            }
            if (root.has(SHOW_PUBLISH_TIME_KEY)) {
                return root.optBoolean(SHOW_PUBLISH_TIME_KEY, true);
            }
        } catch (JSONException ignore) {
        }
        // Reached for malformed JSON too, because the exception is swallowed above.
        return true;
    }

    public static String withDisplayMode(@Nullable String groupEx, String displayMode) {
        // Only the exact "search" stays search; any other input, including null, is stored as
        // read, so withDisplayMode(null, "x") yields
        // {"aiyuChannel":{"version":1,"displayMode":"read"}}.
        String normalizedMode = MODE_SEARCH.equals(displayMode)
                ? MODE_SEARCH
                : MODE_READ;
        JSONObject root;
        try {
            root = TextUtils.isEmpty(groupEx) ? new JSONObject() : new JSONObject(groupEx);
        } catch (JSONException ignore) {
            // Text that is not a JSON object, e.g. "hello" or a JSON array, becomes
            // {"aiyuLegacyEx":"hello"} before the channel data is added, so the original content
            // is kept.
            root = new JSONObject();
            if (!TextUtils.isEmpty(groupEx)) {
                try {
                    root.put(LEGACY_KEY, groupEx);
                } catch (JSONException ignoreAgain) {
                    return groupEx;
                }
            }
        }
        try {
            // Reusing an existing channel object keeps fields such as showPublishTime when only
            // the mode changes.
            JSONObject channel = root.optJSONObject(KEY);
            if (channel == null) {
                channel = new JSONObject();
            }
            channel.put("version", 1);
            channel.put("displayMode", normalizedMode);
            root.put(KEY, channel);
            return root.toString();
        } catch (JSONException ignore) {
            // On failure the input is returned unchanged, with null mapped to an empty string.
            return groupEx == null ? "" : groupEx;
        }
    }

    public static String withShowPublishTime(@Nullable String groupEx, boolean showPublishTime) {
        JSONObject root;
        try {
            root = TextUtils.isEmpty(groupEx) ? new JSONObject() : new JSONObject(groupEx);
        } catch (JSONException ignore) {
            root = new JSONObject();
            if (!TextUtils.isEmpty(groupEx)) {
                try {
                    root.put(LEGACY_KEY, groupEx);
                } catch (JSONException ignoreAgain) {
                    return groupEx;
                }
            }
        }
        try {
            JSONObject channel = root.optJSONObject(KEY);
            if (channel == null) {
                channel = new JSONObject();
            }
            channel.put("version", 1);
            // An existing mode is kept; search is written only when absent, matching what
            // displayMode reports for a missing field.
            if (!channel.has("displayMode")) {
                channel.put("displayMode", MODE_SEARCH);
            }
            channel.put("showPublishTime", showPublishTime);
            root.put(KEY, channel);
            // Writing both places keeps readers of either location in agreement.
            root.put(SHOW_PUBLISH_TIME_KEY, showPublishTime);
            return root.toString();
        } catch (JSONException ignore) {
            return groupEx == null ? "" : groupEx;
        }
    }
}
