/*
 * Turns image, video and voice message banners into rich custom-view notifications that are
 * refreshed after they are posted. prepare runs on the builder before posting: it records an Entry
 * keyed by notification id, tags the builder with a random revision and the message ids, and draws
 * the views without images. posted then starts, on the main thread, either an image download or,
 * for a message still unresolved, a lookup in the local message store; received resolves the same
 * pending entries when the full message arrives. update rebuilds the posted banner with the loaded
 * bitmaps, but only while active confirms the banner still belongs to the entry. The pending map
 * is guarded by its own monitor, entry state is changed on the main handler, and background work
 * is capped by a two-thread pool and a two-permit semaphore.
 */
package io.openim.android.demo.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import io.openim.android.ouicore.R;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.ouicore.identity.RetiredMessageGuard;
import io.openim.android.ouicore.im.HistoryClearManager;
import io.openim.android.ouicore.im.IMEvent;
import io.openim.android.ouicore.im.IMUtil;
import io.openim.android.ouicore.utils.NotificationUtil;
import io.openim.android.sdk.OpenIMClient;
import io.openim.android.sdk.listener.OnBase;
import io.openim.android.sdk.models.Message;
import io.openim.android.sdk.models.SearchParams;
import io.openim.android.sdk.models.SearchResult;
import io.openim.android.sdk.models.SearchResultItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Renders image, video and voice message notifications with custom views, resolving the
 * message from the local store and loading avatar and preview images in the background.
 */
public final class RichMessageNotifications
        implements NotificationUtil.MessageAppearance {
    /**
     * Extra key for the entry's random revision; active matches it so only the banner this entry
     * prepared is rebuilt, and removed uses its presence to recognise rich banners.
     */
    static final String REVISION = "io.openim.notification.rich_revision";
    /**
     * Marker extra stored once the view action is added, so later rebuilds of the same banner do
     * not add a second one.
     */
    static final String VIEW_ACTION = "io.openim.notification.rich_view_action";
    /**
     * Cap on live entries; prepare evicts the oldest by insertion order once 24 are held.
     */
    private static final int MAX_PENDING = 24;
    /**
     * Two minutes measured on elapsedRealtime; older entries count as expired, and cleanup runs
     * every quarter of this, 30 seconds.
     */
    private static final long LIFETIME_MS = 2L * 60L * 1000L;
    /**
     * At most two store lookups at once; findLocal skips a lookup instead of waiting when no
     * permit is free, and each acquired permit is released exactly once.
     */
    private static final Semaphore LOOKUPS = new Semaphore(2);
    /**
     * Two daemon threads and an 8-slot queue; AbortPolicy makes execute throw
     * RejectedExecutionException when full, and each caller catches it and gives up.
     */
    private static final ThreadPoolExecutor WORK =
            new ThreadPoolExecutor(2, 2, 30, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<>(8),
                    runnable -> {
                        Thread thread = new Thread(runnable, "notification-thumbnail");
                        thread.setDaemon(true);
                        return thread;
                    },
                    new ThreadPoolExecutor.AbortPolicy());

    static {
        // Lets both threads end after 30 idle seconds, so the pool holds no threads between
        // bursts.
        WORK.allowCoreThreadTimeOut(true);
    }

    private final Context context;
    /**
     * Entry fields content, resolved and loading are changed only in tasks posted here.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    // Keyed by notification id; a newer entry for the same id replaces the older one.
    private final LinkedHashMap<Integer, Entry> pending = new LinkedHashMap<>();
    /**
     * Drops expired entries and reposts itself every LIFETIME_MS / 4 while any remain;
     * cleanupScheduled, read and written only under the pending lock, keeps at most one post
     * queued.
     */
    private final Runnable cleanup = new Runnable() {
        @Override
        public void run() {
            synchronized (pending) {
                pending.values().removeIf(RichMessageNotifications::expired);
                cleanupScheduled = !pending.isEmpty();
                if (cleanupScheduled) {
                    main.postDelayed(this, LIFETIME_MS / 4L);
                }
            }
        }
    };
    private boolean cleanupScheduled;

    public RichMessageNotifications(Context context) {
        // The application context is kept so the long-lived instance does not hold an activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public void prepare(NotificationCompat.Builder builder, Message message, int notificationId,
                        String title, String text) {
        // Without a message, a session fingerprint or a conversation id the builder is left
        // untouched and a plain notification is posted.
        if (message == null) return;
        String session = session();
        if (session == null) return;
        String conversation = IMUtil.resolvePushConversationID(null,
                message.getGroupID(), message);
        if (TextUtils.isEmpty(conversation)) return;

        // Pushes with content type 0 start unresolved; the others are drawn from the pushed
        // message at once.
        Entry entry = new Entry(notificationId, session, conversation, title, text, message);
        synchronized (pending) {
            // Expired entries are removed first so they do not count toward the cap; with 24 live
            // entries, adding a 25th evicts the first one inserted.
            pending.values().removeIf(RichMessageNotifications::expired);
            while (pending.size() >= MAX_PENDING) {
                pending.remove(pending.keySet().iterator().next());
            }
            pending.put(notificationId, entry);
            if (!cleanupScheduled) {
                cleanupScheduled = true;
                main.postDelayed(cleanup, LIFETIME_MS / 4L);
            }
        }

        // The large icon is cleared because the avatar is drawn inside the custom views.
        builder.setSmallIcon(R.drawable.ic_notification_rallevik)
                .setLargeIcon((Bitmap) null)
                // The lock screen only shows the generic public version, never the real body.
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setPublicVersion(new NotificationCompat.Builder(context,
                        "msg_notification")
                        .setSmallIcon(R.drawable.ic_notification_rallevik)
                        .setContentTitle(context.getString(io.openim.android.demo.R.string.app_name))
                        .setContentText(context.getString(R.string.a_message_is_received))
                        .build());
        // removed later reads the client message id back from these extras to find the banner to
        // cancel.
        Bundle extras = new Bundle();
        extras.putString(REVISION, entry.revision);
        extras.putString("io.openim.android.notification.CONVERSATION_ID", conversation);
        extras.putString("io.openim.android.notification.CLIENT_MESSAGE_ID",
                message.getClientMsgID());
        extras.putString("io.openim.android.notification.SERVER_MESSAGE_ID",
                message.getServerMsgID());
        builder.addExtras(extras);
        // First render has no bitmaps; the images arrive later through update.
        RichNotificationViews.apply(context, builder, entry.content, null, null);
    }

    @Override
    public void posted(int notificationId) {
        Entry entry;
        // Marking posted under the lock makes a repeated call for the same id start no second
        // lookup or download.
        synchronized (pending) {
            entry = pending.get(notificationId);
            if (entry == null || entry.posted) return;
            entry.posted = true;
        }
        main.post(() -> {
            // Nothing runs if the banner was dismissed, replaced or hidden between posting and
            // this task.
            if (active(entry) == null) return;
            if (entry.resolved) load(entry);
            else findLocal(entry);
        });
    }

    @Override
    public void received(Message message) {
        if (message == null) return;
        // A quick check under the lock on the caller's thread avoids posting to the main thread
        // when no entry waits for this message.
        synchronized (pending) {
            boolean matched = false;
            for (Entry entry : pending.values()) {
                if (!entry.resolved && sameMessage(entry.anchor, message)) {
                    matched = true;
                    break;
                }
            }
            if (!matched) return;
        }
        main.post(() -> {
            ArrayList<Entry> candidates;
            synchronized (pending) {
                // Copied so the lock is not held while resolve queries the notification service
                // and rebuilds banners; each entry is re-checked because state may have changed
                // since the first pass.
                candidates = new ArrayList<>(pending.values());
            }
            for (Entry entry : candidates) {
                if (!entry.resolved && sameMessage(entry.anchor, message)
                        && active(entry) != null) {
                    resolve(entry, message);
                }
            }
        });
    }

    @Override
    public void removed(String clientMessageId) {
        if (TextUtils.isEmpty(clientMessageId)) return;
        // Runs on the main thread so the removal is ordered with the other entry updates.
        main.post(() -> {
            synchronized (pending) {
                pending.values().removeIf(entry -> clientMessageId.equals(
                        entry.anchor.getClientMsgID()));
            }
            try {
                // Cancel only the tag-less rich banners that belong to this message.
                for (StatusBarNotification notification : manager().getActiveNotifications()) {
                    Bundle extras = notification.getNotification().extras;
                    if (notification.getTag() == null
                            && extras.containsKey(REVISION)
                            && clientMessageId.equals(extras.getString(
                                    "io.openim.android.notification.CLIENT_MESSAGE_ID"))) {
                        manager().cancel(notification.getId());
                    }
                }
            } catch (RuntimeException ignored) {
                // Notification service failures are ignored.
            }
        });
    }

    private void findLocal(Entry entry) {
        // Needs a client message id and a connected IM session, since the search is keyed by that
        // id.
        if (TextUtils.isEmpty(entry.anchor.getClientMsgID())
                || !IMEvent.getInstance().isConnected()) return;
        if (!LOOKUPS.tryAcquire()) return;
        try {
            WORK.execute(() -> {
                // The user may have switched accounts while the task was queued; the permit is
                // returned and the lookup dropped.
                if (!entry.session.equals(session())) {
                    LOOKUPS.release();
                    return;
                }
                SearchParams params = new SearchParams();
                params.setConversationID(entry.conversation);
                params.setClientMsgIDList(Collections.singletonList(entry.anchor.getClientMsgID()));
                // Guards the permit so it is released once even if both callbacks fire, or onError
                // runs after a synchronous throw.
                AtomicBoolean finished = new AtomicBoolean();
                OnBase<SearchResult> callback = new OnBase<SearchResult>() {
                    private boolean finish() {
                        if (!finished.compareAndSet(false, true)) return false;
                        LOOKUPS.release();
                        return true;
                    }

                    @Override
                    public void onError(int code, String error) {
                        finish();
                    }

                    @Override
                    public void onSuccess(SearchResult data) {
                        if (!finish() || data == null) return;
                        List<SearchResultItem> items = data.getFindResultItems();
                        // Falls back to the search result list when the find result list is null.
                        if (items == null) items = data.getSearchResultItems();
                        if (items == null) return;
                        for (SearchResultItem item : items) {
                            if (item == null
                                    || !entry.conversation.equals(item.getConversationID())
                                    || item.getMessageList() == null) continue;
                            for (Message found : item.getMessageList()) {
                                if (sameMessage(entry.anchor, found)) {
                                    // Resolution hops back to the main thread and re-checks
                                    // resolved and active, because the entry may have been
                                    // resolved or removed meanwhile.
                                    main.post(() -> {
                                        if (!entry.resolved && active(entry) != null) {
                                            resolve(entry, found);
                                        }
                                    });
                                    return;
                                }
                            }
                        }
                    }
                };
                try {
                    OpenIMClient.getInstance().messageManager
                            .findMessageList(callback, Collections.singletonList(params));
                } catch (RuntimeException e) {
                    // A synchronous throw goes through onError so the permit is still released.
                    callback.onError(-1, "");
                }
            });
        } catch (RejectedExecutionException e) {
            // Queue full: the permit is returned and the lookup dropped; the entry stays
            // unresolved unless received later matches it.
            LOOKUPS.release();
        }
    }

    private void resolve(Entry entry, Message message) {
        // Content type 0 means the message is still unresolved, so nothing changes; an invisible
        // message also leaves the entry as it was.
        if (message.getContentType() == 0
                || !visible(entry, message)) return;
        PushPayloadParser.ParsedPayload payload = PushPayloadParser.fromMessage(message);
        String body = TextUtils.isEmpty(payload.desc) ? entry.text : payload.desc;
        // Prefer the payload's description over the pushed text.
        entry.content = RichNotificationContent.from(message, entry.title, body);
        entry.resolved = true;
        // Keep the anchor in step with the resolved message for replies and visibility checks.
        entry.anchor.setContentType(message.getContentType());
        entry.anchor.setRecvID(message.getRecvID());
        entry.anchor.setSeq(message.getSeq());
        // The resolved text is shown at once without images, then load fetches the bitmaps.
        update(entry, null, null);
        load(entry);
    }

    private void load(Entry entry) {
        // loading stops a second download for the same entry; it is cleared on the main thread
        // once the download task finishes or the executor rejects it.
        if (entry.loading || active(entry) == null) return;
        RichNotificationContent content = entry.content;
        // Both URLs may be empty after remoteImage filtering; the banner is then only redrawn.
        if (content.avatarUrl.isEmpty() && content.previewUrl.isEmpty()) {
            update(entry, null, null);
            return;
        }
        entry.loading = true;
        try {
            WORK.execute(() -> {
                // Skip downloads once the session changed or the entry expired.
                boolean current = entry.session.equals(session()) && !expired(entry);
                // The preview check is repeated because the avatar download can take long enough
                // for the session to change or the entry to expire.
                Bitmap avatar = current
                        ? NotificationImageLoader.load(content.avatarUrl, 96) : null;
                Bitmap preview = current && entry.session.equals(session()) && !expired(entry)
                        ? NotificationImageLoader.load(content.previewUrl, 384) : null;
                // update re-checks active, so bitmaps for a banner that is gone are dropped.
                main.post(() -> {
                    entry.loading = false;
                    update(entry, avatar, preview);
                });
            });
        } catch (RejectedExecutionException e) {
            // Clearing the flag lets a later posted or resolve call try again.
            entry.loading = false;
        }
    }

    private void update(Entry entry, Bitmap avatar, Bitmap preview) {
        Notification existing = active(entry);
        if (existing == null) return;
        // Rebuild from the posted notification so its channel, id and intents are kept.
        NotificationCompat.Builder compat =
                new NotificationCompat.Builder(context, existing);
        // Skipped while the message is unresolved or when the posted banner already carries the
        // reply ticket extra.
        if (!existing.extras.containsKey("notification_reply_ticket") && entry.resolved) {
            // Attach the reply action once the message is resolved.
            NotificationReply.attach(context, compat, entry.anchor, entry.id);
        }
        // Reuses the banner's own content intent and requires the device to be unlocked before it
        // runs; the marker extra keeps it from being added twice.
        if (!existing.extras.getBoolean(VIEW_ACTION, false)
                && existing.contentIntent != null) {
            compat.addAction(new NotificationCompat.Action.Builder(0,
                    context.getString(RichNotificationViews.viewLabel(entry.content.kind)),
                    existing.contentIntent)
                    .setShowsUserInterface(true)
                    .setAuthenticationRequired(true)
                    .build());
            Bundle marker = new Bundle();
            marker.putBoolean(VIEW_ACTION, true);
            compat.addExtras(marker);
        }
        // recoverBuilder turns the compat result into a platform builder so the platform overload
        // can set the decorated custom style; setOnlyAlertOnce keeps refreshes from alerting
        // again.
        Notification.Builder builder = Notification.Builder.recoverBuilder(context, compat.build())
                .setContentTitle(entry.content.title)
                .setContentText(entry.content.text)
                .setOnlyAlertOnce(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE);
        RichNotificationViews.apply(context, builder, entry.content, avatar, preview);
        // The banner may be dismissed or replaced while the views are built, so it is checked
        // again before reposting under the same id.
        Notification replacement = active(entry);
        if (replacement == null) return;
        try {
            manager().notify(entry.id, builder.build());
        } catch (RuntimeException ignored) {
            // Keep the current banner if posting fails.
        }
    }

    /**
     * Returns the posted notification only when the map still holds this exact entry for the id,
     * the entry is unexpired, the session matches, the anchor is still visible, and a tag-less
     * banner with this id carries the entry's revision and empty sub text. After a newer prepare
     * for the same id, the older entry gets null.
     */
    private Notification active(Entry entry) {
        synchronized (pending) {
            if (pending.get(entry.id) != entry) return null;
        }
        if (expired(entry) || !entry.session.equals(session())
                || !visible(entry, entry.anchor)) return null;
        try {
            for (StatusBarNotification notification : manager().getActiveNotifications()) {
                Notification value = notification.getNotification();
                if (notification.getId() == entry.id && notification.getTag() == null
                        && entry.revision.equals(value.extras.getString(REVISION))) {
                    return TextUtils.isEmpty(value.extras.getCharSequence(
                            Notification.EXTRA_SUB_TEXT)) ? value : null;
                }
            }
        } catch (RuntimeException ignored) {
            // Treat a failing system API like a missing banner.
        }
        return null;
    }

    private boolean visible(Entry entry, Message message) {
        // Hidden when there is no login certificate, when a session type 1 message has a receiver
        // other than the current user, when the guard marks it retired, or when history clearing
        // drops it.
        LoginCertificate certificate = LoginCertificate.getCache(context);
        if (certificate == null
                || message.getSessionType() == 1
                && !TextUtils.isEmpty(message.getRecvID())
                && !TextUtils.equals(certificate.userID, message.getRecvID())
                || RetiredMessageGuard.isRetired(message)
                || !HistoryClearManager.getInstance()
                .shouldKeep(entry.conversation, message)) return false;
        // Uses the later of send and create time; with no time at all the message is shown.
        long localTime = Math.max(message.getSendTime(), message.getCreateTime());
        long read = IMUtil.getConversationReadCheckpoint(entry.conversation);
        // Messages already covered by the conversation's read checkpoint are not shown.
        return localTime <= 0 || millis(read) < millis(localTime);
    }

    private static boolean expired(Entry entry) {
        // elapsedRealtime is not affected by changes to the wall clock.
        return SystemClock.elapsedRealtime() - entry.createdAt >= LIFETIME_MS;
    }

    private NotificationManager manager() {
        return context.getSystemService(NotificationManager.class);
    }

    private String session() {
        // Entries remember this fingerprint, and each asynchronous step compares it with the
        // current one to detect an account change.
        return NotificationReply.fingerprint(LoginCertificate.getCache(context));
    }

    /**
     * Sender, session type and group id (null treated as empty) must match, and the receiver too
     * when the expected one has it. Then the client message id decides when present; otherwise
     * both server ids must match and be non-empty, so a message with neither id never matches.
     */
    static boolean sameMessage(Message expected, Message found) {
        if (expected == null || found == null
                || !TextUtils.equals(expected.getSendID(), found.getSendID())
                || expected.getSessionType() != found.getSessionType()
                || !TextUtils.isEmpty(expected.getRecvID())
                && !TextUtils.equals(expected.getRecvID(), found.getRecvID())
                || !TextUtils.equals(empty(expected.getGroupID()),
                empty(found.getGroupID()))) return false;
        if (!TextUtils.isEmpty(expected.getClientMsgID())) {
            return expected.getClientMsgID().equals(found.getClientMsgID());
        }
        return !TextUtils.isEmpty(expected.getServerMsgID())
                && expected.getServerMsgID().equals(found.getServerMsgID());
    }

    /**
     * Copies only the identifying and routing fields, so an entry does not keep the message
     * content; resolve later updates content type, receiver and seq.
     */
    static Message anchor(Message message) {
        Message copy = new Message();
        copy.setClientMsgID(message.getClientMsgID());
        copy.setServerMsgID(message.getServerMsgID());
        copy.setSessionType(message.getSessionType());
        copy.setContentType(message.getContentType());
        copy.setSendID(message.getSendID());
        copy.setRecvID(message.getRecvID());
        copy.setGroupID(message.getGroupID());
        copy.setSendTime(message.getSendTime());
        copy.setCreateTime(message.getCreateTime());
        copy.setSeq(message.getSeq());
        return copy;
    }

    private static String empty(String value) {
        return value == null ? "" : value;
    }

    private static long millis(long value) {
        // Values below 1e11 are taken as seconds: 1_700_000_000 becomes 1_700_000_000_000, while a
        // millisecond value stays as it is.
        return value < 100_000_000_000L ? value * 1000L : value;
    }

    static final class Entry {
        /**
         * A new random value for every entry, so a banner reposted under the same id by a newer
         * prepare no longer matches an older entry.
         */
        final String revision = UUID.randomUUID().toString();
        final int id;
        final String session;
        final String conversation;
        final String title;
        final String text;
        final Message anchor;
        final long createdAt = SystemClock.elapsedRealtime();
        /**
         * These fields are written on the main thread, except posted, which is set under the
         * pending lock.
         */
        RichNotificationContent content;
        boolean resolved;
        boolean posted;
        boolean loading;

        Entry(int id, String session, String conversation, String title, String text,
              Message message) {
            this.id = id;
            this.session = session;
            this.conversation = conversation;
            this.title = title;
            this.text = text;
            anchor = anchor(message);
            content = RichNotificationContent.from(message, title, text);
            // Content type 0 marks a push without the full message, which posted then looks up in
            // the local store.
            resolved = message.getContentType() != 0;
        }
    }
}
