/*
 * Describes one media item of a rich message.
 */
package io.openim.android.ouicore.entity;

import android.text.TextUtils;

import java.util.Locale;

public class RichMediaAttachment {
    public String url;

    public String type;

    public String thumbnail;

    public Double width;

    public Double height;

    public Double duration;

    public boolean isVideo() {
        // Matches case-insensitively, so a type of "Video/MP4" counts as video.
        return !TextUtils.isEmpty(type) && type.toLowerCase(Locale.ROOT).contains("video");
    }
}
