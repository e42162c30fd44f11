/*
 * Static helpers that prepare audit message content for display. They trim text, check
 * coordinates, split location titles, label live-location states and flatten attachments. key,
 * accepts and unique work together to collapse a message list, so each live-location card keeps
 * only its newest state and other messages are keyed by message ID.
 */
package io.openim.android.ouicore.repository;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AuditAttachmentContent {
    private AuditAttachmentContent() {
    }

    /**
     * Null becomes an empty string, so callers can test isEmpty without a null check.
     */
    public static String text(String value) {
        return value == null ? "" : value.trim();
    }

    public static boolean sameContent(CustomerServiceRepository.AuditContent left,
                                      CustomerServiceRepository.AuditContent right) {
        if (left == right) return true;
        if (left == null || right == null) return false;
        // Equality is decided by comparing the two fastjson serializations as strings.
        return JSON.toJSONString(left).equals(JSON.toJSONString(right));
    }

    public static boolean coordinate(Double latitude, Double longitude) {
        // Both values must be present, finite and within ±90 latitude and ±180 longitude. NaN or
        // an out-of-range value returns false.
        return latitude != null && longitude != null && Double.isFinite(latitude
                ) && Double.isFinite(longitude) && Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180;
    }

    public static String[] labels(String contentTitle, String locationTitle) {
        String title = text(contentTitle);
        String address = text(locationTitle);
        // A location title shaped like a JSON object supplies the title, when that title is
        // non-blank, and the address. For example, {"title":"Office","address":"Main St"} yields
        // [Office, Main St]. Unparseable JSON, or a title shaped like an array, leaves the address
        // empty.
        if (address.startsWith("{")) {
            try {
                JSONObject rich = JSON.parseObject(address);
                if (!text(rich.getString("title")).isEmpty()) title = rich.getString("title");
                address = text(rich.getString("address"));
            } catch (RuntimeException ignored) {
                address = "";
            }
        } else if (address.startsWith("[")) address = "";
        // A blank title falls back to a fixed default label.
        return new String[]{title.isEmpty() ? "位置" : title, address};
    }

    /** Live-location shares are keyed by their card so later states replace earlier ones. */
    public static String key(CustomerServiceRepository.AuditMessage message) {
        // Keying by conversation plus card lets updates to one card that arrive in different
        // messages share a single slot.
        if (message.content != null && message.content.liveLocation != null
                && !text(message.content.liveLocation.cardID).isEmpty()) {
            return text(message.conversationID) + "/" + message.content.liveLocation.cardID;
        }
        return text(message.messageID);
    }

    public static boolean accepts(CustomerServiceRepository.AuditMessage current,
                                  CustomerServiceRepository.AuditMessage incoming) {
        // If the stored row is not a live-location share, any incoming row replaces it. Otherwise
        // the incoming row must also be a share whose updatedAt is not earlier, so on an equal
        // timestamp the later row wins.
        if (current.content == null || current.content.liveLocation == null) return true;
        return incoming.content != null && incoming.content.liveLocation != null
                && incoming.content.liveLocation.updatedAt
                >= current.content.liveLocation.updatedAt;
    }

    public static String state(String raw) {
        // Unrecognized, blank or null states all map to the default unknown-state label.
        switch (text(raw)) {
            case "sharing": return "共享中";
            case "paused": return "已暂停";
            case "expired": return "已过期";
            case "ended": return "已结束";
            case "stale": return "位置更新中断";
            default: return "状态未知";
        }
    }

    public static List<CustomerServiceRepository.AuditMessage> unique(List<CustomerServiceRepository.AuditMessage> raw) {
        Map<String, CustomerServiceRepository.AuditMessage> rows = new LinkedHashMap<>();
        // Each key stays at the position where it was first seen, even when its row is replaced.
        // For example, card c at 5, then message m, then card c at 3 gives [first c, m].
        if (raw != null) for (CustomerServiceRepository.AuditMessage row : raw) {
            if (row == null) continue;
            String key = key(row);
            CustomerServiceRepository.AuditMessage current = rows.get(key);
            if (current != null && !accepts(current, row)) continue;
            rows.put(key, row);
        }
        return new ArrayList<>(rows.values());
    }

    /** Normalizes attachment shapes into one ordered list for a single render path. */
    public static List<CustomerServiceRepository.AuditMedia> media(CustomerServiceRepository.AuditContent content) {
        // content must be non-null, since its fields are read directly.
        List<CustomerServiceRepository.AuditMedia> out = new ArrayList<>();
        if (content.media != null) for (CustomerServiceRepository.AuditMedia item : content.media) {
            if (item == null) continue;
            CustomerServiceRepository.AuditMedia copy = new CustomerServiceRepository.AuditMedia();
            copy.type = text(item.type).isEmpty() ? content.kind : item.type;
            copy.url = text(item.url);
            copy.thumbnailURL = text(item.thumbnailURL);
            copy.width = item.width;
            copy.height = item.height;
            // A player source must not become an image URL; a photo can fall back to its preview.
            if (copy.url.isEmpty() && !"video".equalsIgnoreCase(copy.type)) copy.url = copy.thumbnailURL;
            // Items that still have no URL after the fallback are dropped.
            if (!copy.url.isEmpty()) out.add(copy);
        }
        // The top-level attachment is used only when no item survived. Because && binds tighter
        // than ||, it needs a URL, or a non-video kind with a thumbnail. So a video with only a
        // thumbnail yields an empty list.
        if (out.isEmpty() && (!text(content.url).isEmpty() || !"video".equalsIgnoreCase(content.kind)
                && !text(content.thumbnailURL).isEmpty())) {
            CustomerServiceRepository.AuditMedia copy = new CustomerServiceRepository.AuditMedia();
            copy.type = content.kind;
            copy.url = text(content.url).isEmpty() ? content.thumbnailURL : content.url;
            copy.thumbnailURL = content.thumbnailURL;
            copy.width = content.width;
            copy.height = content.height;
            out.add(copy);
        }
        return out;
    }
}
