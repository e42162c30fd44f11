/*
 * Fills the compact and expanded custom views of a message notification from a
 * RichNotificationContent and optional avatar and preview bitmaps. base sets title, text, round
 * avatar and brand logo, and the compact and expanded builders add the thumbnail, media preview,
 * video duration and voice label where they apply. The two apply overloads install the same views
 * on a compat builder before posting and on a platform builder when a posted banner is rebuilt.
 */
package io.openim.android.demo.push;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import io.openim.android.demo.R;
import io.openim.android.ouicore.utils.NotificationBrand;

final class RichNotificationViews {
    static Bitmap brand(Context context) {
        return NotificationBrand.logo(context);
    }

    static void apply(Context context, NotificationCompat.Builder builder,
                      RichNotificationContent content, Bitmap avatar, Bitmap preview) {
        builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setCustomContentView(compact(context, content, avatar, preview))
                .setCustomBigContentView(expanded(context, content, avatar, preview));
    }

    static void apply(Context context, Notification.Builder builder,
                      RichNotificationContent content, Bitmap avatar, Bitmap preview) {
        builder.setStyle(new Notification.DecoratedCustomViewStyle())
                .setCustomContentView(compact(context, content, avatar, preview))
                .setCustomBigContentView(expanded(context, content, avatar, preview));
    }

    static RemoteViews compact(Context context, RichNotificationContent content,
                               Bitmap avatar, Bitmap preview) {
        RemoteViews views = base(context, R.layout.notification_message_compact,
                content, avatar);
        // Above a font scale of 1.15, title and text are joined into the title line with a
        // full-width colon and the text line is hidden.
        if (context.getResources().getConfiguration().fontScale > 1.15f) {
            views.setTextViewText(R.id.notice_title, content.title + "\uff1a" + content.text);
            views.setViewVisibility(R.id.notice_text, View.GONE);
        }
        if (preview != null) {
            views.setViewVisibility(R.id.notice_thumbnail, View.VISIBLE);
            // Scales the longer side to at most 96 px and never enlarges; 400x200 gives a scale of
            // 0.24 and 96x48, and Math.max keeps each side at 1 or more.
            float scale = Math.min(1f, 96f / Math.max(preview.getWidth(), preview.getHeight()));
            views.setImageViewBitmap(R.id.notice_thumbnail, Bitmap.createScaledBitmap(preview,
                    Math.max(1, Math.round(preview.getWidth() * scale)),
                    Math.max(1, Math.round(preview.getHeight() * scale)), true));
        }
        return views;
    }

    static RemoteViews expanded(Context context, RichNotificationContent content,
                                Bitmap avatar, Bitmap preview) {
        RemoteViews views = base(context, R.layout.notification_message_expanded,
                content, avatar);
        if (preview != null) {
            views.setViewVisibility(R.id.notice_media, View.VISIBLE);
            views.setImageViewBitmap(R.id.notice_preview, preview);
            // The text is cut to two lines to leave room for the preview.
            views.setInt(R.id.notice_text, "setMaxLines", 2);
            // The duration badge appears only for video with a positive duration.
            if (content.kind == RichNotificationContent.Kind.VIDEO && content.duration > 0) {
                views.setViewVisibility(R.id.notice_duration, View.VISIBLE);
                views.setTextViewText(R.id.notice_duration, content.durationText());
            }
        }
        if (content.kind == RichNotificationContent.Kind.VOICE) {
            views.setViewVisibility(R.id.notice_voice, View.VISIBLE);
            // With no known duration, the voice line shows the message text instead.
            views.setTextViewText(R.id.notice_voice, content.duration > 0
                    ? context.getString(R.string.notification_voice_duration, content.durationText())
                    : content.text);
        }
        return views;
    }

    private static RemoteViews base(Context context, int layout,
                                    RichNotificationContent content, Bitmap avatar) {
        RemoteViews views = new RemoteViews(context.getPackageName(), layout);
        views.setTextViewText(R.id.notice_title, content.title);
        views.setTextViewText(R.id.notice_text, content.text);
        // avatar is null until the images have loaded; the title is passed to the round-avatar
        // helper along with it.
        views.setImageViewBitmap(R.id.notice_avatar, roundAvatar(avatar, content.title));
        views.setImageViewBitmap(R.id.notice_brand, brand(context));
        return views;
    }

    static Bitmap roundAvatar(Bitmap avatar, String title) {
        return NotificationBrand.roundAvatar(avatar, title);
    }

    /**
     * TEXT and IMAGE both get the generic view-message label.
     */
    static int viewLabel(RichNotificationContent.Kind kind) {
        if (kind == RichNotificationContent.Kind.VIDEO) return R.string.notification_view_video;
        if (kind == RichNotificationContent.Kind.VOICE) return R.string.notification_view_voice;
        return R.string.notification_view_message;
    }
}
