/*
 * Turns a parsed push payload, or an SDK Message parsed through PushPayloadParser, into a posted
 * messaging-style notification. It drops badge-only updates, three custom message types, and
 * messages the conversation's read checkpoint already covers. For the rest it fills in default
 * texts, builds the route intent, and adds the conversation and message ids as extras.
 * NotificationUtil then attaches the reply action and appearance, posts the notification and
 * registers it. The payload's notification id serves as both the PendingIntent request code and
 * the notify id, so a repeated id replaces the earlier notification.
 */
package io.openim.android.demo.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.Person;

import io.openim.android.ouicore.R;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.im.IMUtil;
import io.openim.android.ouicore.utils.MessageNoticeSettings;
import io.openim.android.ouicore.utils.NotificationUtil;
import io.openim.android.sdk.models.Message;

public final class PushNotificationHelper {

    private PushNotificationHelper() {
    }

    public static void notifyMessage(Context context, Message message) {
        notifyParsedMessage(context, PushPayloadParser.fromMessage(message));
    }

    public static void notifyParsedMessage(
            Context context,
            PushPayloadParser.ParsedPayload parsedPayload) {
        // A badge-only update has nothing to display.
        if (parsedPayload == null || parsedPayload.officialBadgeUpdate) {
            return;
        }

        // Live-location start and end messages, and custom type 931, never produce a notification.
        if (parsedPayload.customType != null
                && (parsedPayload.customType == IMUtil.CUSTOM_LIVE_LOCATION_START
                || parsedPayload.customType == 931
                || parsedPayload.customType == IMUtil.CUSTOM_LIVE_LOCATION_END)) {
            return;
        }

        // An empty title falls back to the app name, and an empty body falls back to a generic
        // received-message string.
        String title = TextUtils.isEmpty(parsedPayload.title)
                ? BaseApp.inst().getString(R.string.app_name)
                : parsedPayload.title;
        String desc = TextUtils.isEmpty(parsedPayload.desc)
                ? BaseApp.inst().getString(R.string.a_message_is_received)
                : parsedPayload.desc;
        Intent intent = IMUtil.buildPushRouteIntent(
                parsedPayload.userId,
                parsedPayload.groupId,
                parsedPayload.message);
        String conversationId = IMUtil.resolvePushConversationID(
                parsedPayload.userId,
                parsedPayload.groupId,
                parsedPayload.message);
        // Skip messages the conversation has already been read past
        if (parsedPayload.message != null && !TextUtils.isEmpty(conversationId)) {
            // Taking the larger of send and create time still gives a usable time when one of them
            // is 0.
            long messageTime = Math.max(parsedPayload.message.getSendTime(),
                    parsedPayload.message.getCreateTime());
            long readUntil = IMUtil.getConversationReadCheckpoint(conversationId);
            // Both values are normalized before comparing: a checkpoint of 1_600_000_000 (seconds)
            // becomes 1_600_000_000_000, so a message at 1_599_999_999_000 ms is skipped. A
            // messageTime of 0 is never skipped.
            if (messageTime > 0 && normalizeTimestamp(readUntil) >= normalizeTimestamp(messageTime)) {
                return;
            }
        }
        // With FLAG_UPDATE_CURRENT, a repeated id reuses the PendingIntent and replaces its extras
        // with the new route.
        int notifId = parsedPayload.notificationId();
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notifId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        boolean isGroup = !TextUtils.isEmpty(parsedPayload.groupId);
        // The sender name tries the nickname, then the send ID, then the title, and payloads
        // without a message use the title.
        String senderName = parsedPayload.message == null
                ? title
                : firstNonEmpty(
                parsedPayload.message.getSenderNickname(),
                parsedPayload.message.getSendID(),
                title);
        Person selfPerson = new Person.Builder()
                .setName(context.getString(R.string.app_name))
                .build();
        Person senderPerson = new Person.Builder()
                .setName(senderName)
                .build();
        // The style entry is stamped with the current time, not the message's send time.
        NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(selfPerson)
                .addMessage(new NotificationCompat.MessagingStyle.Message(
                        desc,
                        System.currentTimeMillis(),
                        senderPerson));
        boolean soundEnabled = MessageNoticeSettings.isInAppSoundEnabled(context);
        if (isGroup) {
            style.setConversationTitle(title).setGroupConversation(true);
        }
        NotificationCompat.Builder builder = NotificationUtil.builder(
                        "msg_notification")
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setContentTitle(title)
                .setContentText(desc)
                .setStyle(style)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_notification_rallevik)
                .setLargeIcon(RichNotificationViews.brand(context))
                .setColor(0xFF000000)
                .setGroup("aiyu_message_notifications")
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true);
        // Conversation and message ids go into extras only when a conversation id was resolved.
        if (!TextUtils.isEmpty(conversationId)) {
            Bundle extras = new Bundle();
            extras.putString("io.openim.android.notification.CONVERSATION_ID", conversationId);
            if (parsedPayload.message != null) {
                extras.putString("io.openim.android.notification.CLIENT_MESSAGE_ID",
                        parsedPayload.message.getClientMsgID());
                extras.putString("io.openim.android.notification.SERVER_MESSAGE_ID",
                        parsedPayload.message.getServerMsgID());
            }
            builder.addExtras(extras);
        }
        // When in-app sound is off, the notification is made silent and its default and custom
        // sounds are cleared.
        if (!soundEnabled) {
            builder.setSilent(true).setDefaults(0).setSound(null);
        }
        NotificationUtil.attachMessageReply(builder, parsedPayload.message, notifId);
        NotificationUtil.prepareMessageAppearance(builder, parsedPayload.message,
                notifId, title, desc);
        NotificationUtil.sendNotify(notifId, builder.build());
        // Registration happens even when the conversation id is empty, and the message ids are
        // null when there is no message.
        NotificationUtil.registerMessageNotification(context, conversationId, notifId,
                null,
                parsedPayload.message == null ? null : parsedPayload.message.getClientMsgID(),
                parsedPayload.message == null ? null : parsedPayload.message.getServerMsgID());
    }

    private static String firstNonEmpty(String... values) {
        // Returns "" when no value is non-empty, so callers never get null.
        if (values == null) return "";
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) return value;
        }
        return "";
    }

    // Converts second-based timestamps to milliseconds
    private static long normalizeTimestamp(long timestamp) {
        // Values at or below 0 map to 0. Positive values below 100_000_000_000 are treated as
        // seconds, so 1_600_000_000 becomes 1_600_000_000_000, while larger values are already
        // milliseconds.
        if (timestamp <= 0) return 0L;
        return timestamp < 100_000_000_000L ? timestamp * 1000L : timestamp;
    }

}
