/*
 * Builds the fixed display model for one message notification: the kind from the content type,
 * title and text cut to length, image URLs kept only when they pass the remote-image filter, and a
 * clamped duration. from chooses the kind and preview, and the constructor applies every limit, so
 * each instance is already bounded.
 */
package io.openim.android.demo.push;

import io.openim.android.sdk.models.Message;
import io.openim.android.sdk.models.PictureInfo;

import java.net.URI;
import java.util.Locale;

final class RichNotificationContent {
    enum Kind { TEXT, IMAGE, VIDEO, VOICE }

    final Kind kind;
    final String title;
    final String text;
    final String avatarUrl;
    final String previewUrl;
    final long duration;

    RichNotificationContent(Kind kind, String title, String text,
                            String avatarUrl, String previewUrl, long duration) {
        this.kind = kind;
        // Title is cut to 120 chars and text to 600, each plus an ellipsis when longer.
        this.title = limit(title, 120);
        this.text = limit(text, 600);
        // Only public https images are kept; anything else becomes an empty URL.
        this.avatarUrl = remoteImage(avatarUrl);
        this.previewUrl = remoteImage(previewUrl);
        // Clamped to 0..86400, read as seconds by durationText.
        this.duration = Math.max(0, Math.min(duration, 24 * 60 * 60));
    }

    static RichNotificationContent from(Message message, String fallbackTitle, String fallbackText) {
        Kind kind = Kind.TEXT;
        String preview = null;
        long duration = 0;
        if (message != null) {
            // 102 maps to IMAGE, 104 to VIDEO and 103 to VOICE when the matching element is
            // present; anything else stays TEXT with no preview and duration 0.
            if (message.getContentType() == 102
                    && message.getPictureElem() != null) {
                kind = Kind.IMAGE;
                PictureInfo picture = message.getPictureElem().getSnapshotPicture();
                // The snapshot is preferred, with the source picture used when the snapshot is
                // missing or its URL is rejected.
                if (picture == null || remoteImage(picture.getUrl()).isEmpty()) {
                    picture = message.getPictureElem().getSourcePicture();
                }
                preview = picture == null ? null : picture.getUrl();
            } else if (message.getContentType() == 104
                    && message.getVideoElem() != null) {
                kind = Kind.VIDEO;
                preview = message.getVideoElem().getSnapshotUrl();
                duration = message.getVideoElem().getDuration();
            } else if (message.getContentType() == 103
                    && message.getSoundElem() != null) {
                kind = Kind.VOICE;
                duration = message.getSoundElem().getDuration();
            }
        }
        return new RichNotificationContent(kind, fallbackTitle, fallbackText,
                message == null ? null : message.getSenderFaceUrl(), preview, duration);
    }

    /**
     * Returns "" for null, over 4096 chars, a non-https scheme, user info, a fragment, an explicit
     * port other than 443, localhost or .local hosts, digit-and-dot hosts or hosts with a colon. A
     * malformed string makes URI.create throw IllegalArgumentException, which also gives "".
     */
    static String remoteImage(String url) {
        if (url == null || url.length() > 4096) return "";
        try {
            URI uri = URI.create(url);
            String host = uri.getHost();
            if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null
                    || uri.getUserInfo() != null || uri.getFragment() != null
                    || uri.getPort() != -1 && uri.getPort() != 443) return "";
            host = host.toLowerCase(Locale.ROOT);
            if (host.equals("localhost") || host.endsWith(".localhost")
                    || host.endsWith(".local") || host.matches("[0-9.]+")
                    || host.contains(":")) return "";
            return url;
        } catch (IllegalArgumentException ignored) {
            return "";
        }
    }

    static String limit(String value, int maximum) {
        if (value == null) return "";
        if (value.length() <= maximum) return value;
        int end = maximum;
        // A high surrogate at the cut would split a pair, so the cut moves back one; a 121-char
        // string with maximum 120 becomes 120 chars plus the ellipsis.
        if (Character.isHighSurrogate(value.charAt(maximum - 1))) end--;
        return value.substring(0, end) + "\u2026";
    }

    String durationText() {
        // 125 seconds gives "02:05"; the 86400 maximum gives "1440:00", because minutes are not
        // wrapped into hours.
        return String.format(Locale.ROOT, "%02d:%02d", duration / 60, duration % 60);
    }
}
