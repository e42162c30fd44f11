/*
 * Posts, cancels and tracks this app's notifications and creates their channels, which are created
 * on first use by builder and ensureChannelsCreated. A private SharedPreferences string set
 * indexes posted notifications by tag and ID against a conversation and, optionally, client and
 * server message IDs. registerMessageNotification writes this index, and
 * associateActiveNotification fills it for active notifications that are not yet indexed, matching
 * them by extras, post time and title or body text. The cancel methods drop matching index records
 * and also cancel active notifications whose extras carry matching IDs. Optional appearance and
 * reply hooks live in static fields set by the app layer, and most appearance callbacks swallow
 * their RuntimeExceptions. A separate preferences file records whether the notification permission
 * prompt was handled.
 */
package io.openim.android.ouicore.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import io.openim.android.ouicore.R;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.im.IMUtil;
import io.openim.android.sdk.models.Message;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * 消息的推送通知
 */
public class NotificationUtil {
    private static final String TAG = "NotificationUtil";
    public static final String RESIDENT_SERVICE = "resident_Service";
    public static final String MSG_NOTIFICATION = "msg_notification";
    public static final String CALL_CHANNEL_ID = "incoming_call_v5";
    public static final String ONGOING_CALL_CHANNEL_ID = "ongoing_call";
    public static final String OPLUS_SERVICE_CHANNEL_ID = "push_oplus_category_service";
    public static final String OPLUS_IMPORTANT_CHANNEL_ID = "push_oplus_category_important";
    public static final String EXTRA_CONVERSATION_ID = "io.openim.android.notification.CONVERSATION_ID";
    public static final String EXTRA_CLIENT_MESSAGE_ID = "io.openim.android.notification.CLIENT_MESSAGE_ID";
    public static final String EXTRA_SERVER_MESSAGE_ID = "io.openim.android.notification.SERVER_MESSAGE_ID";
    /**
     * Boolean key in NOTIFICATION_PERMISSION_PREFS; it stays absent, and so reads as false, until
     * markNotificationPermissionPromptHandled runs.
     */
    private static final String KEY_NOTIFICATION_PERMISSION_PROMPT_HANDLED = "prompt_handled";
    /**
     * Key of the string set in NOTIFICATION_OWNER_PREFS that holds one encoded record per tracked
     * notification.
     */
    private static final String KEY_NOTIFICATION_OWNERS = "notification_owners";
    /**
     * Control character that separates record fields. Uri.encode percent-encodes it, so it can
     * never appear inside an encoded field, and splitting on it is unambiguous.
     */
    private static final String OWNER_SEPARATOR = "\u001f";
    /**
     * Three minutes, 180,000 ms: the largest gap allowed between a notification's post time and a
     * message time, both when associating and when matching group read messages.
     */
    private static final long VENDOR_ASSOCIATION_WINDOW_MS = 3 * 60 * 1000L;
    /**
     * Upper bound on index records; registerMessageNotification trims the set down to this size.
     */
    private static final int MAX_TRACKED_NOTIFICATIONS = 128;
    private static final String NOTIFICATION_PERMISSION_PREFS = "notification_permission_state";
    private static final String NOTIFICATION_OWNER_PREFS = "notification_conversation_owner";
    /**
     * Null until setMessageAppearance is called; every wrapper checks for null before use, so no
     * hook means no presentation changes.
     */
    private static MessageAppearance messageAppearance;
    /**
     * Null until setMessageReplyAction is called; attachMessageReply then adds nothing.
     */
    private static MessageReplyAction messageReplyAction;

    /**
     * Lets the app layer apply message-specific presentation.
     */
    public interface MessageAppearance {
        /**
         * Mutates the notification builder before it is built, for example by adding a large icon.
         */
        void prepare(NotificationCompat.Builder builder, Message data, int position,
                     String title, String text);

        /**
         * Enriches framework-restored message data before the notification is posted.
         */
        void received(Message msg);

        /**
         * Removes any presentation-only resources cached for this notification.
         */
        void removed(String tag);

        /**
         * Called after the message notification has actually been posted by NotificationManager.
         */
        void posted(int messageId);
    }

    /**
     * Hook that the app layer uses to add a reply action to a message notification before it is
     * built; it is called only through attachMessageReply.
     */
    public interface MessageReplyAction {
        void attach(NotificationCompat.Builder builder, Message data, int messageId);
    }

    /**
     * Parsed form of one index record. Records in the three-field form have empty client and
     * server message IDs.
     */
    private static final class NotificationOwner {
        final String tag;
        final int notificationID;
        final String conversationID;
        final String clientMessageID;
        final String serverMessageID;

        NotificationOwner(String tag, int notificationID, String conversationID,
                String clientMessageID, String serverMessageID) {
            this.tag = tag;
            this.notificationID = notificationID;
            this.conversationID = conversationID;
            this.clientMessageID = clientMessageID;
            this.serverMessageID = serverMessageID;
        }
    }

    /**
     * Lets the registered appearance adjust the builder before the notification is built.
     */
    public static void prepareMessageAppearance(NotificationCompat.Builder builder, Message data,
                                                int position, String title, String text) {
        // Only RuntimeException is caught, so an Error thrown by the hook still propagates; the
        // builder keeps whatever changes the hook made before it failed.
        try {
            if (messageAppearance != null) {
                messageAppearance.prepare(builder, data, position, title, text);
            }
        } catch (RuntimeException ignored) {
            // Notification cosmetics must never prevent the essential notification from being posted.
        }
    }

    /**
     * A failing or absent hook leaves the message exactly as passed in, and the caller carries on
     * with it.
     */
    public static void enrichMessageAppearance(Message data) {
        try {
            if (messageAppearance != null) {
                messageAppearance.received(data);
            }
        } catch (RuntimeException ignored) {
            // Presentation enrichment is best-effort by design.
        }
    }

    /**
     * The tag is passed through unchanged; with no registered hook this does nothing.
     */
    public static void removeMessageAppearance(String tag) {
        try {
            if (messageAppearance != null) {
                messageAppearance.removed(tag);
            }
        } catch (RuntimeException ignored) {
            // Cleanup must not affect read-state synchronization.
        }
    }

    /**
     * Allows the app layer to add a direct-reply action.
     */
    public static void attachMessageReply(NotificationCompat.Builder builder, Message data,
                                          int messageId) {
        // Unlike the appearance wrappers, exceptions from attach are not caught and reach the
        // caller. A null message skips the hook.
        if (messageReplyAction != null && data != null) {
            messageReplyAction.attach(builder, data, messageId);
        }
    }

    /**
     * On API 26+ the channel is created first if it is missing; an ID outside the five known
     * channels creates nothing. The three message channels get message category, number 1 and high
     * priority, the incoming-call channel gets call category and max priority, and every other ID
     * gets only the small icon.
     */
    public static NotificationCompat.Builder builder(String channelId) {
        NotificationManager nm = getNotificationManager();
        if (Build.VERSION.SDK_INT >= 26) {
            ensureChannelCreated(nm, channelId);
        }
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(BaseApp.inst(), channelId).setSmallIcon(R.drawable.ic_notification_rallevik);
        if (Objects.equals(channelId, MSG_NOTIFICATION)
                || Objects.equals(channelId, OPLUS_SERVICE_CHANNEL_ID)
                || Objects.equals(channelId, OPLUS_IMPORTANT_CHANNEL_ID)) {
            builder.setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setNumber(1)
                    .setPriority(NotificationCompat.PRIORITY_HIGH);
            // Before API 26 channels do not exist, so sound and vibration must be set on each
            // notification instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                builder.setSound(messageSoundUri(BaseApp.inst()))
                        .setDefaults(NotificationCompat.DEFAULT_VIBRATE);
            }
        } else if (Objects.equals(channelId, CALL_CHANNEL_ID)) {
            builder.setCategory(NotificationCompat.CATEGORY_CALL)
                    .setPriority(NotificationCompat.PRIORITY_MAX);
        }
        return builder;
    }

    /**
     * Creates only the message, incoming-call and ongoing-call channels; the two OPPO channels are
     * created only when builder or ensureChannelCreated is asked for them by ID.
     */
    public static void ensureChannelsCreated() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager nm = getNotificationManager();
        ensureChannelCreated(nm, MSG_NOTIFICATION);
        ensureChannelCreated(nm, CALL_CHANNEL_ID);
        ensureChannelCreated(nm, ONGOING_CALL_CHANNEL_ID);
    }

    /**
     * Removes the OPPO classification channels created by the app itself.
     */
    public static void removeAppCreatedOplusClassificationChannels() {
        // Calling builder with either OPPO channel ID afterwards creates that channel again,
        // because ensureChannelCreated still knows how to build it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager notificationManager = getNotificationManager();
        if (notificationManager == null) return;
        notificationManager.deleteNotificationChannel(OPLUS_SERVICE_CHANNEL_ID);
        notificationManager.deleteNotificationChannel(OPLUS_IMPORTANT_CHANNEL_ID);
        L.i(TAG, "removed app-created OPPO classification channels for OPush migration");
    }

    /**
     * May return null; every caller in this class checks for null before use.
     */
    private static NotificationManager getNotificationManager() {
        return (NotificationManager) BaseApp.inst().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * A channel that already exists is left untouched, so changed settings in the build methods
     * apply only when the channel does not yet exist. The second lookup exists only to log the
     * importance and whether the channel was just created.
     */
    private static void ensureChannelCreated(NotificationManager nm, String channelId) {
        if (nm == null || channelId == null) {
            return;
        }
        boolean channelCreated = false;
        if (nm.getNotificationChannel(channelId) == null) {
            if (Objects.equals(channelId, MSG_NOTIFICATION)) {
                buildMsgNotificationChannel(nm);
            } else if (Objects.equals(channelId, CALL_CHANNEL_ID)) {
                buildCallNotificationChannel(nm);
            } else if (Objects.equals(channelId, ONGOING_CALL_CHANNEL_ID)) {
                buildOngoingCallNotificationChannel(nm);
            } else if (Objects.equals(channelId, OPLUS_SERVICE_CHANNEL_ID)) {
                buildOplusNotificationChannel(nm, channelId,
                        BaseApp.inst().getString(R.string.oplus_service_notification));
            } else if (Objects.equals(channelId, OPLUS_IMPORTANT_CHANNEL_ID)) {
                buildOplusNotificationChannel(nm, channelId,
                        BaseApp.inst().getString(R.string.oplus_important_notification));
            }
            // Set even for an unrecognised ID where nothing was built; in that case the following
            // lookup returns null and nothing is logged.
            channelCreated = true;
        }
        NotificationChannel channel = nm.getNotificationChannel(channelId);
        if (channel != null) {
            L.i(TAG, "push channel ready id=" + channelId
                    + " importance=" + channel.getImportance()
                    + " state=" + (channelCreated ? "created" : "exists"));
        }
    }

    /**
     * Any failure, including an Error, counts as enabled. This keeps
     * shouldShowNotificationDisabledHint false when the state cannot be read.
     */
    public static boolean areNotificationsEnabled(Context c) {
        try {
            return NotificationManagerCompat.from(c).areNotificationsEnabled();
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * API 26+ opens the app's notification settings page; older versions open the app details
     * page, keyed by a package URI.
     */
    public static void openNotificationSettings(Context c) {
        Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, c.getPackageName())
                : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.fromParts("package", c.getPackageName(), null));
        // Starting an activity from a non-Activity context requires a new task, otherwise
        // startActivity throws.
        if (!(c instanceof android.app.Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // If the first screen cannot be launched, the app details page is tried instead; a failure
        // of that fallback is not caught and reaches the caller.
        try {
            c.startActivity(intent);
        } catch (Throwable ignored) {
            Intent fallback = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.fromParts("package", c.getPackageName(), null));
            if (!(c instanceof android.app.Activity)) fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(fallback);
        }
    }

    /**
     * Message channel: high importance, content hidden on a secure lock screen, vibration and
     * badge on, lights off, and the packaged message sound played with notification usage.
     */
    private static void buildMsgNotificationChannel(NotificationManager nm) {
        if (nm == null) {
            return;
        }
        String channelId = MSG_NOTIFICATION;
        NotificationChannel channel =
                new NotificationChannel(channelId, BaseApp.inst().getString(R.string.msg_notification),
                        NotificationManager.IMPORTANCE_HIGH);
        channel.setBypassDnd(false);
        channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PRIVATE);
        channel.enableLights(false);
        channel.enableVibration(true);
        channel.setShowBadge(true);
        AudioAttributes attributes =
                new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
        channel.setSound(messageSoundUri(BaseApp.inst()), attributes);
        nm.createNotificationChannel(channel);
    }

    /**
     * Incoming-call channel: high importance, bypasses Do Not Disturb, fully shown on the lock
     * screen, and has no channel sound; only lights and vibration come from the channel.
     */
    private static void buildCallNotificationChannel(NotificationManager m) {
        if (m == null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(CALL_CHANNEL_ID, BaseApp.inst().getString(R.string.audio_video_service), NotificationManager.IMPORTANCE_HIGH);
        channel.setShowBadge(false);
        channel.setBypassDnd(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        channel.enableLights(true);
        channel.enableVibration(true);
        channel.setSound(null, null);
        m.createNotificationChannel(channel);
    }

    /**
     * Ongoing-call channel: low importance, silent and without badge, so a call in progress stays
     * visible without alerting.
     */
    private static void buildOngoingCallNotificationChannel(NotificationManager m) {
        if (m == null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(ONGOING_CALL_CHANNEL_ID, BaseApp.inst().getString(R.string.voice_calls), NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(false);
        channel.setBypassDnd(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        channel.enableLights(false);
        channel.setSound(null, null);
        m.createNotificationChannel(channel);
    }

    /**
     * Shared by both OPPO channel IDs. Only the name differs between them; the description text,
     * sound and alert settings are identical.
     */
    private static void buildOplusNotificationChannel(NotificationManager nm, String channelId, String name) {
        if (nm == null) return;
        NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(BaseApp.inst().getString(R.string.oplus_service_notification_description));
        channel.setBypassDnd(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        channel.enableLights(true);
        channel.enableVibration(true);
        channel.setShowBadge(true);
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
        channel.setSound(messageSoundUri(BaseApp.inst()), attributes);
        nm.createNotificationChannel(channel);
    }

    /**
     * Saved through the application context with apply, so the write is asynchronous but visible
     * at once to reads in the same process.
     */
    public static void markNotificationPermissionPromptHandled(Context context) {
        context.getApplicationContext().getSharedPreferences(NOTIFICATION_PERMISSION_PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_NOTIFICATION_PERMISSION_PROMPT_HANDLED, true).apply();
    }

    public static boolean wasNotificationPermissionPromptHandled(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(NOTIFICATION_PERMISSION_PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_NOTIFICATION_PERMISSION_PROMPT_HANDLED, false);
    }

    /**
     * Shows the hint only after the permission prompt was handled and notifications are still disabled.
     */
    public static boolean shouldShowNotificationDisabledHint(Context context) {
        return wasNotificationPermissionPromptHandled(context) && !areNotificationsEnabled(context);
    }

    public static Uri messageSoundUri(Context context) {
        return Uri.parse("android.resource://" + context.getPackageName() + "/raw/message_ring");
    }

    /**
     * The position is used as the notification ID with no tag, so posting again with the same
     * position replaces the earlier notification. A null notification or manager posts nothing.
     */
    public static void sendNotify(int position, Notification notification) {
        if (notification == null) {
            return;
        }
        NotificationManager nm =
                (NotificationManager) BaseApp.inst().getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        try {
            L.i(TAG, "posting notification id=" + position
                    + " channel=" + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? notification.getChannelId() : "legacy")
                    + " priority=" + notification.priority
                    + " category=" + notification.category);
            nm.notify(position, notification);
        } catch (RuntimeException e) {
            L.e(TAG, "Unable to post notification id=" + position + ", error=" + e.getMessage());
            return;
        }
        // Hook failures are swallowed here so they cannot undo or repeat the post.
        try {
            if (messageAppearance != null) {
                messageAppearance.posted(position);
            }
        } catch (RuntimeException ignored) {
            // Auditing a notification must not change the delivered notification.
        }
    }

    /**
     * Cancels the untagged notification with this ID; a notification posted with a tag and the
     * same ID is not affected. Failures are logged only.
     */
    public static void cancelNotify(int position) {
        NotificationManager nm =
                (NotificationManager) BaseApp.inst().getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        try {
            nm.cancel(position);
        } catch (RuntimeException e) {
            L.e(TAG, "Unable to cancel notification id=" + position + ", error=" + e.getMessage());
        }
    }

    /**
     * Remember that an already-posted notification represents a conversation message.
     */
    public static void registerConversationNotification(Context context, String conversationID,
                                                        int notificationID, String tag) {
        // Stores the record with empty client and server message IDs, so later removal by message
        // ID can only match it through the hashCode comparison in cancelMessageNotifications.
        registerMessageNotification(context, conversationID, notificationID, tag, null, null);
    }

    /**
     * Remember both the conversation and the concrete message represented by a posted notification.
     */
    public static void registerMessageNotification(Context context, String conversationID,
                                                   int notificationID, String tag,
                                                   String clientMessageID, String serverMessageID) {
        // An empty conversation ID records nothing, because every lookup in the index is keyed by
        // conversation.
        if (TextUtils.isEmpty(conversationID)) return;
        SharedPreferences preferences = ownerPreferences(context);
        // Copied because the set returned by getStringSet must not be modified, and putting a new
        // instance back makes sure the edit is persisted.
        Set<String> owners = new HashSet<>(preferences.getStringSet(KEY_NOTIFICATION_OWNERS,
                new HashSet<>()));
        String identity = notificationIdentity(tag, notificationID);
        // Drops any earlier record for the same tag and ID, so re-registering replaces it. The
        // trailing separator in the prefix keeps ID 12 from also matching ID 123.
        owners.removeIf(owner -> owner.startsWith(identity + OWNER_SEPARATOR));
        // Record layout is encoded tag, ID, encoded conversation, encoded client ID and encoded
        // server ID, always five fields. For example, tag "t", ID 12 and conversation "c" with no
        // message IDs gives t, 12, c, then two empty fields.
        String record = identity + OWNER_SEPARATOR + Uri.encode(conversationID)
                + OWNER_SEPARATOR + Uri.encode(valueOrEmpty(clientMessageID))
                + OWNER_SEPARATOR + Uri.encode(valueOrEmpty(serverMessageID));
        owners.add(record);
        // Caps the index at 128 records and always keeps the new one; which older records remain
        // follows the HashSet's iteration order.
        if (owners.size() > MAX_TRACKED_NOTIFICATIONS) {
            // The new record is taken out so that trimming can never drop it. With 129 records:
            // removing it leaves 128, the last 127 in list order are kept, and re-adding it gives
            // 128.
            owners.remove(record);
            List<String> ordered = new ArrayList<>(owners);
            owners = new HashSet<>(ordered.subList(ordered.size() - (MAX_TRACKED_NOTIFICATIONS - 1),
                    ordered.size()));
            owners.add(record);
        }
        // Written with apply, so the index is saved asynchronously and other methods in the
        // process see it at once.
        preferences.edit().putStringSet(KEY_NOTIFICATION_OWNERS, owners).apply();
    }

    /**
     * Associate an active, not yet registered message notification with its conversation.
     *
     * <p>A notification carrying the conversation ID in its extras wins immediately; otherwise
     * the nearest post time within the association window, weighted by title/body matches, is taken.
     */
    public static boolean associateActiveNotification(Context context, String conversationID,
                                                      long messageTimestamp,
                                                      String senderNickname,
                                                      String messageText) {
        // Overload without message IDs; a successful association stores empty client and server
        // IDs.
        return associateActiveNotification(context, conversationID, messageTimestamp,
                senderNickname, messageText, null, null);
    }

    public static boolean associateActiveNotification(Context context, String conversationID,
                                                      long messageTimestamp,
                                                      String senderNickname,
                                                      String messageText,
                                                      String clientMessageID,
                                                      String serverMessageID) {
        // Returns false without touching the index when the conversation is empty, the manager is
        // missing, or active notifications cannot be read.
        if (TextUtils.isEmpty(conversationID)) return false;
        NotificationManager nm = (NotificationManager) context.getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return false;
        StatusBarNotification[] active;
        try {
            active = nm.getActiveNotifications();
        } catch (RuntimeException e) {
            L.w(TAG, "Unable to inspect active notifications: " + e.getMessage());
            return false;
        }
        // Message time converted to milliseconds, or the current time when it is zero or negative
        // (see normalizeTimestamp).
        long target = normalizeTimestamp(messageTimestamp);
        StatusBarNotification best = null;
        long bestScore = Long.MAX_VALUE;
        for (StatusBarNotification item : active) {
            // Only unindexed message notifications are candidates; one that already has any owner
            // record is never re-associated.
            if (item == null || !isMessageNotification(item.getNotification())) continue;
            if (!TextUtils.isEmpty(findNotificationOwner(context, item.getTag(), item.getId()))) {
                continue;
            }
            Bundle extras = item.getNotification().extras;
            String storedConversation = extras == null ? null
                    : extras.getString(EXTRA_CONVERSATION_ID);
            // A notification whose extras carry this conversation ID is chosen at once and ends
            // the scan, even if a scored candidate was found earlier.
            if (TextUtils.equals(conversationID, storedConversation)) {
                best = item;
                break;
            }
            // Scoring needs both a post time within 180,000 ms and at least one text match. Each
            // text point takes 10,000 ms off the distance, floored at 0, and the lowest score
            // wins. Example: A is 90,000 ms away with title and body matching (score 6), giving
            // 30,000; B is 25,000 ms away with only the title matching (score 2), giving 5,000; B
            // wins. On a tie the earlier one stays, because the comparison is strict.
            long timeDistance = Math.abs(item.getPostTime() - target);
            if (timeDistance > VENDOR_ASSOCIATION_WINDOW_MS) continue;
            int textScore = notificationTextScore(extras, senderNickname, messageText);
            if (textScore <= 0) continue;
            long score = Math.max(0L, timeDistance - textScore * 10_000L);
            if (score < bestScore) {
                bestScore = score;
                best = item;
            }
        }
        // No candidate means nothing is written and false is returned.
        if (best == null) return false;
        // The chosen notification's own tag and ID are indexed, so later cancellation targets
        // exactly that notification.
        registerMessageNotification(context, conversationID, best.getId(), best.getTag(),
                clientMessageID, serverMessageID);
        L.i(TAG, "associated notification id=" + best.getId()
                + " conversationID=" + conversationID);
        return true;
    }

    /**
     * Cancel only the notifications that the app associated with the opened conversation.
     */
    public static void cancelConversationNotifications(Context context, String conversationID) {
        // The null array makes the read-message matching stage return immediately.
        cancelConversationNotifications(context, conversationID, (Message[]) null);
    }

    /**
     * Cancel indexed conversation notifications and active notifications matching {@code messages}.
     */
    public static void cancelConversationNotifications(Context context, String conversationID,
                                                       Message... messages) {
        if (TextUtils.isEmpty(conversationID)) return;
        Context app = context.getApplicationContext();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        SharedPreferences prefs = ownerPreferences(app);
        Set<String> owners = new HashSet<>(prefs.getStringSet(KEY_NOTIFICATION_OWNERS, new HashSet<>()));
        Set<String> retained = new HashSet<>();
        // Records for this conversation are cancelled and dropped. Unparseable records and those
        // of other conversations are kept.
        for (String item : owners) {
            NotificationOwner owner = parseOwner(item);
            if (owner != null && TextUtils.equals(conversationID, owner.conversationID)) {
                cancel(nm, owner.tag, owner.notificationID);
            } else {
                retained.add(item);
            }
        }
        try {
            // Also cancels active notifications whose extras name this conversation, even if they
            // were never indexed. This pass does not check isMessageNotification.
            for (StatusBarNotification item : nm.getActiveNotifications()) {
                Bundle extras = item.getNotification().extras;
                if (extras != null && TextUtils.equals(conversationID,
                        extras.getString(EXTRA_CONVERSATION_ID))) {
                    cancel(nm, item.getTag(), item.getId());
                }
            }
        } catch (RuntimeException e) {
            L.w(TAG, "Unable to inspect notifications while clearing chat: " + e.getMessage());
        }
        // The trimmed index is saved even when the active-notification scan failed, because the
        // indexed records were already cancelled.
        prefs.edit().putStringSet(KEY_NOTIFICATION_OWNERS, retained).apply();
        // Runs last, so notifications without a conversation extra can still be removed by message
        // ID or text.
        cancelMatchingReadMessageNotifications(nm, messages);
    }

    /**
     * Cancels every active notification that isMessageNotification accepts. The whole index is
     * cleared only if that scan completes, because the removal sits inside the try.
     */
    public static void cancelAllMessageNotifications(Context context) {
        NotificationManager nm = (NotificationManager) context.getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        try {
            for (StatusBarNotification item : nm.getActiveNotifications()) {
                if (item != null && isMessageNotification(item.getNotification())) {
                    cancel(nm, item.getTag(), item.getId());
                }
            }
            ownerPreferences(context).edit().remove(KEY_NOTIFICATION_OWNERS).apply();
        } catch (RuntimeException e) {
            L.w(TAG, "Unable to clear read message notifications: " + e.getMessage());
        }
    }

    /** Cancel the local notification/index for one revoked message. */
    public static void cancelMessageNotifications(Context context, String conversationID,
                                                  String clientMessageID, String serverMessageID) {
        // At least one message ID is required; the conversation ID is optional.
        if (TextUtils.isEmpty(clientMessageID) && TextUtils.isEmpty(serverMessageID)) return;
        Context app = context.getApplicationContext();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // Cancels untagged notifications whose ID equals the hashCode of either message ID string,
        // whether or not they are indexed.
        if (!TextUtils.isEmpty(clientMessageID)) cancel(nm, null, clientMessageID.hashCode());
        if (!TextUtils.isEmpty(serverMessageID)) cancel(nm, null, serverMessageID.hashCode());
        SharedPreferences preferences = ownerPreferences(app);
        Set<String> owners = new HashSet<>(preferences.getStringSet(KEY_NOTIFICATION_OWNERS, new HashSet<>()));
        Set<String> retained = new HashSet<>();
        for (String item : owners) {
            NotificationOwner owner = parseOwner(item);
            // An empty conversation ID matches records of every conversation; otherwise the
            // record's conversation must be equal.
            boolean conversationMatches = TextUtils.isEmpty(conversationID)
                    || (owner != null && TextUtils.equals(conversationID, owner.conversationID));
            // A record matches on a stored client or server ID, or on a notification ID equal to
            // the hashCode of a given message ID. Records that cannot be parsed never match and
            // are kept.
            boolean idMatches = owner != null && conversationMatches
                    && ((!TextUtils.isEmpty(clientMessageID)
                    && TextUtils.equals(clientMessageID, owner.clientMessageID))
                    || (!TextUtils.isEmpty(serverMessageID)
                    && TextUtils.equals(serverMessageID, owner.serverMessageID))
                    || (!TextUtils.isEmpty(clientMessageID) && owner.notificationID == clientMessageID.hashCode())
                    || (!TextUtils.isEmpty(serverMessageID) && owner.notificationID == serverMessageID.hashCode()));
            if (idMatches) {
                cancel(nm, owner.tag, owner.notificationID);
            } else {
                retained.add(item);
            }
        }
        try {
            // Active notifications are matched only by the message IDs stored in their extras,
            // under the same conversation rule; the hashCode comparison is not used here.
            for (StatusBarNotification item : nm.getActiveNotifications()) {
                Bundle extras = item.getNotification().extras;
                if (extras == null) continue;
                boolean conversationMatches = TextUtils.isEmpty(conversationID)
                        || TextUtils.equals(conversationID,
                        extras.getString(EXTRA_CONVERSATION_ID));
                boolean idMatches = conversationMatches && ((!TextUtils.isEmpty(clientMessageID)
                        && TextUtils.equals(clientMessageID,
                        extras.getString(EXTRA_CLIENT_MESSAGE_ID)))
                        || (!TextUtils.isEmpty(serverMessageID)
                        && TextUtils.equals(serverMessageID,
                        extras.getString(EXTRA_SERVER_MESSAGE_ID))));
                if (idMatches) cancel(nm, item.getTag(), item.getId());
            }
        } catch (RuntimeException e) {
            L.w(TAG, "Unable to inspect notifications while clearing message: " + e.getMessage());
        }
        // Saved after the active scan, even if that scan threw.
        preferences.edit().putStringSet(KEY_NOTIFICATION_OWNERS, retained).apply();
    }

    /**
     * Separate from the permission preferences, so clearing one file never affects the other.
     */
    private static SharedPreferences ownerPreferences(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(NOTIFICATION_OWNER_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Returns the decoded text after the first record prefixed by "tag, separator, ID, separator",
     * or null if there is none. The only caller uses it as an is-indexed test.
     */
    private static String findNotificationOwner(Context context, String tag, int notificationID) {
        String identity = notificationIdentity(tag, notificationID) + OWNER_SEPARATOR;
        for (String item : ownerPreferences(context)
                .getStringSet(KEY_NOTIFICATION_OWNERS, new HashSet<>())) {
            if (item.startsWith(identity)) {
                return Uri.decode(item.substring(identity.length()));
            }
        }
        return null;
    }
    /**
     * A null tag is encoded as empty, so null and "" tags share one identity. For example, a null
     * tag with ID 7 becomes an empty field, the separator, then 7.
     */
    private static String notificationIdentity(String tag, int notificationID) {
        return Uri.encode(tag == null ? "" : tag) + OWNER_SEPARATOR + notificationID;
    }

    /**
     * The -1 limit keeps trailing empty fields, so a five-field record with both message IDs empty
     * still splits into five parts. Three-field records are accepted with empty IDs; any other
     * field count, or an ID that is not a number, yields null.
     */
    private static NotificationOwner parseOwner(String item) {
        if (TextUtils.isEmpty(item)) return null;
        String[] parts = item.split(OWNER_SEPARATOR, -1);
        if (parts.length != 3 && parts.length != 5) return null;
        try {
            return new NotificationOwner(Uri.decode(parts[0]), Integer.parseInt(parts[1]),
                    Uri.decode(parts[2]), parts.length == 5 ? Uri.decode(parts[3]) : "",
                    parts.length == 5 ? Uri.decode(parts[4]) : "");
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * An empty tag means an untagged cancel, matching the empty-tag identity used in the index.
     * Failures are logged so that bulk cancel loops continue.
     */
    private static void cancel(NotificationManager nm, String tag, int notificationID) {
        try {
            if (TextUtils.isEmpty(tag)) {
                nm.cancel(notificationID);
            } else {
                nm.cancel(tag, notificationID);
            }
        } catch (RuntimeException e) {
            L.w(TAG, "Unable to cancel conversation notification id=" + notificationID
                    + ": " + e.getMessage());
        }
    }

    /** Identify conversation message notifications without treating service notifications as messages. */
    private static boolean isMessageNotification(Notification notification) {
        // Checks run in order: foreground-service or ongoing flags, then call or service category,
        // then on API 26+ the channel. A call-category notification on the message channel is
        // therefore rejected before the channel check is reached.
        if (notification == null) return false;

        // Foreground-service and ongoing notifications are never message notifications.
        if ((notification.flags & Notification.FLAG_FOREGROUND_SERVICE) != 0) {
            return false;
        }
        if ((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0) {
            return false;
        }
        if (TextUtils.equals(notification.category, Notification.CATEGORY_CALL)
                || TextUtils.equals(notification.category, Notification.CATEGORY_SERVICE)) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelID = notification.getChannelId();
            // Calls and the channel named by RESIDENT_SERVICE are always excluded; notifications
            // on this class's three message channels are accepted without further checks.
            if (TextUtils.equals(channelID, CALL_CHANNEL_ID)
                    || TextUtils.equals(channelID, ONGOING_CALL_CHANNEL_ID)
                    || TextUtils.equals(channelID, RESIDENT_SERVICE)) {
                return false;
            }
            if (TextUtils.equals(channelID, MSG_NOTIFICATION)
                    || TextUtils.equals(channelID, OPLUS_SERVICE_CHANNEL_ID)
                    || TextUtils.equals(channelID, OPLUS_IMPORTANT_CHANNEL_ID)) {
                return true;
            }
        }

        // Other channels: require auto-cancel and a visible title or body.
        Bundle extras = notification.extras;
        boolean hasMessageText = extras != null && (!TextUtils.isEmpty(extras.getCharSequence(Notification.EXTRA_TITLE))
                || !TextUtils.isEmpty(extras.getCharSequence(Notification.EXTRA_TEXT)));
        // Notifications on any other channel, and all notifications before API 26, must
        // auto-cancel and have a title or body to count.
        return (notification.flags & Notification.FLAG_AUTO_CANCEL) != 0 && hasMessageText;
    }

    /**
     * Cancels active message notifications that match the given read messages, either by the
     * message identifiers stored in their extras or, when those are missing, by their text.
     */
    public static void dismissReadMessageNotifications(Context context, Message... messages) {
        // Only active notifications are cancelled here; the owner index is not changed.
        NotificationManager nm = (NotificationManager) context.getApplicationContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        cancelMatchingReadMessageNotifications(nm, messages);
    }

    /**
     * Each active notification is cancelled at most once, on the first message it matches. Group
     * summaries are skipped here and handled afterwards, only if something was removed. An
     * exception stops the remaining matching and is only logged.
     */
    private static void cancelMatchingReadMessageNotifications(NotificationManager nm, Message[] messages) {
        if (messages == null || messages.length == 0) return;
        try {
            StatusBarNotification[] active = nm.getActiveNotifications();
            boolean removed = false;
            for (StatusBarNotification item : active) {
                if (item == null || item.getNotification() == null
                        || isGroupSummary(item.getNotification())) continue;
                if (!isMessageNotification(item.getNotification())) continue;
                for (Message message : messages) {
                    if (matchesReadMessage(item, message)) {
                        cancel(nm, item.getTag(), item.getId());
                        removed = true;
                        break;
                    }
                }
            }
            if (removed) {
                cancelOrphanedMessageSummaries(nm);
            }
        } catch (RuntimeException e) {
            L.w(TAG, "Unable to match read manufacturer notifications: " + e.getMessage());
        }
    }

    /**
     * If the notification's extras carry either message ID, matching uses IDs alone and ignores
     * text; the text rules below apply only when both IDs are absent.
     */
    private static boolean matchesReadMessage(StatusBarNotification item, Message message) {
        if (message == null || item.getNotification().extras == null) return false;
        Bundle extras = item.getNotification().extras;
        String clientMessageID = extras.getString(EXTRA_CLIENT_MESSAGE_ID);
        String serverMessageID = extras.getString(EXTRA_SERVER_MESSAGE_ID);
        if (!TextUtils.isEmpty(clientMessageID) || !TextUtils.isEmpty(serverMessageID)) {
            return (!TextUtils.isEmpty(clientMessageID)
                    && TextUtils.equals(clientMessageID, message.getClientMsgID()))
                    || (!TextUtils.isEmpty(serverMessageID)
                    && TextUtils.equals(serverMessageID, message.getServerMsgID()));
        }
        String title = textValue(extras.getCharSequence(Notification.EXTRA_TITLE));
        String body = textValue(extras.getCharSequence(Notification.EXTRA_TEXT));
        String sender = textValue(message.getSenderNickname());
        String text;
        try {
            // If the message cannot be parsed into text, the text is empty and the notification
            // does not match.
            text = textValue(IMUtil.getMsgParse(message, false));
        } catch (RuntimeException ignored) {
            text = "";
        }
        // Without stored message IDs, match by text: group messages also by post time,
        // other messages also by the sender shown as title.
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(body)) return false;
        // For group messages the body may be the text alone or "sender: text", e.g. body "Ann: hi"
        // with sender "Ann" and text "hi". The post time must also be within 180,000 ms of the
        // later of send and create time; when both are zero that time becomes the current time.
        if (!TextUtils.isEmpty(message.getGroupID())) {
            boolean bodyMatchesMessage = TextUtils.equals(body, text)
                    || (!TextUtils.isEmpty(sender)
                    && TextUtils.equals(body, sender + ": " + text));
            long sentAt = normalizeTimestamp(Math.max(
                    message.getSendTime(), message.getCreateTime()));
            return bodyMatchesMessage
                    && sentAt > 0
                    && Math.abs(item.getPostTime() - sentAt) <= VENDOR_ASSOCIATION_WINDOW_MS;
        }
        // For non-group messages the trimmed title must equal a non-empty sender nickname and the
        // trimmed body must equal the parsed text.
        return !TextUtils.isEmpty(sender)
                && TextUtils.equals(title, sender)
                && TextUtils.equals(body, text);
    }

    /**
     * Reads the active list again so it reflects the cancels just made. A message summary is
     * cancelled when no other non-summary notification shares its group key.
     */
    private static void cancelOrphanedMessageSummaries(NotificationManager nm) {
        StatusBarNotification[] active = nm.getActiveNotifications();
        for (StatusBarNotification item : active) {
            if (item == null || item.getNotification() == null
                    || !isGroupSummary(item.getNotification())
                    || !isMessageNotification(item.getNotification())) continue;
            boolean hasRemainingChild = false;
            for (StatusBarNotification child : active) {
                // Compared by reference to exclude the summary itself; summaries never count as
                // remaining children.
                if (child != null && child != item && child.getNotification() != null
                        && !isGroupSummary(child.getNotification())
                        && TextUtils.equals(item.getGroupKey(), child.getGroupKey())) {
                    hasRemainingChild = true;
                    break;
                }
            }
            if (!hasRemainingChild) {
                cancel(nm, item.getTag(), item.getId());
            }
        }
    }

    /**
     * Null becomes an empty string, and values are trimmed so surrounding whitespace does not
     * block an exact match.
     */
    private static String textValue(CharSequence value) {
        return value == null ? "" : value.toString().trim();
    }

    private static boolean isGroupSummary(Notification notification) {
        return notification != null && (notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0;
    }

    /**
     * A title equal to the sender adds 2 and a body equal to the text adds 4, so a body match
     * outweighs a title match. The maximum of 6 gives 60,000 ms of credit in
     * associateActiveNotification. These comparisons do not trim.
     */
    private static int notificationTextScore(Bundle extras, String senderNickname,
                                             String messageText) {
        if (extras == null) return 0;
        String title = String.valueOf(extras.getCharSequence(Notification.EXTRA_TITLE, ""));
        String body = String.valueOf(extras.getCharSequence(Notification.EXTRA_TEXT, ""));
        int score = 0;
        if (!TextUtils.isEmpty(senderNickname) && TextUtils.equals(senderNickname, title)) {
            score += 2;
        }
        if (!TextUtils.isEmpty(messageText) && TextUtils.equals(messageText, body)) {
            score += 4;
        }
        return score;
    }

    /**
     * Zero or negative becomes the current time. Values below 100,000,000,000 are taken as
     * seconds, so 1,000 becomes 1,000,000; larger values are kept as milliseconds.
     */
    private static long normalizeTimestamp(long timestamp) {
        if (timestamp <= 0) return System.currentTimeMillis();
        return timestamp < 100_000_000_000L ? timestamp * 1000L : timestamp;
    }

    /**
     * Replaces any earlier hook; passing null turns all appearance callbacks off.
     */
    public static void setMessageAppearance(MessageAppearance appearance) {
        messageAppearance = appearance;
    }

    /**
     * Replaces any earlier reply hook; passing null stops reply actions from being attached.
     */
    public static void setMessageReplyAction(MessageReplyAction action) {
        messageReplyAction = action;
    }

    /**
     * Turns a missing message ID into an empty field, so records keep all five fields.
     */
    private static String valueOrEmpty(String value) {
        return value == null ? "" : value;
    }
}
