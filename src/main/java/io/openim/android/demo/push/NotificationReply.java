package io.openim.android.demo.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.google.gson.Gson;

import io.openim.android.demo.R;
import io.openim.android.demo.SplashActivity;
import io.openim.android.ouicore.entity.LoginCertificate;
import io.openim.android.ouicore.identity.RetiredMessageGuard;
import io.openim.android.sdk.models.Message;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public final class NotificationReply {
    static final String ACTION = "io.openim.android.demo.REPLY";
    static final String INPUT = "reply_text";
    static final String TICKET = "notification_reply_ticket";

    private static final String STORE = "notification_reply_tickets";
    private static final long MAX_AGE = 24L * 60L * 60L * 1000L;
    private static final Gson JSON = new Gson();

    private NotificationReply() {}

    public static void attach(Context context, NotificationCompat.Builder builder,
                              Message message, int notificationId) {
        LoginCertificate certificate = LoginCertificate.getCache(context);
        if (certificate == null || message == null || message.getSessionType() != 1
                || !TextUtils.isEmpty(message.getGroupID())
                || !TextUtils.equals(certificate.userID, message.getRecvID())
                || TextUtils.isEmpty(message.getSendID())
                || TextUtils.equals(certificate.userID, message.getSendID())
                || !ordinaryMessage(message.getContentType())
                || RetiredMessageGuard.isRetired(message)) {
            return;
        }
        Ticket ticket = createTicket(context, certificate, message.getSendID(), notificationId);
        if (ticket == null) return;

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                replyIntent(context, ticket.id),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        RemoteInput input = new RemoteInput.Builder(INPUT)
                .setLabel(context.getString(R.string.notification_reply_hint)).build();
        builder.addAction(new NotificationCompat.Action.Builder(
                android.R.drawable.ic_menu_send,
                context.getString(R.string.notification_reply_action), pendingIntent)
                .addRemoteInput(input)
                .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
                .setShowsUserInterface(false)
                .setAllowGeneratedReplies(false)
                .setAuthenticationRequired(true)
                .build());
        Bundle options = new Bundle();
        options.putString(TICKET, ticket.id);
        builder.addExtras(options).setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
    }

    static Intent replyIntent(Context context, String ticketId) {
        return new Intent(context, NotificationReplyReceiver.class)
                .setAction(ACTION)
                .setData(new Uri.Builder().scheme("aiyu-reply")
                        .authority(context.getPackageName())
                        .appendPath(ticketId).build());
    }

    static synchronized Ticket createTicket(Context context, LoginCertificate certificate,
                                            String recipient, int notificationId) {
        String session = fingerprint(certificate);
        if (session == null) return null;
        SharedPreferences preferences = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        long now = System.currentTimeMillis();
        List<Ticket> retained = new ArrayList<>();
        for (String key : preferences.getAll().keySet()) {
            Ticket ticket = read(preferences, key);
            if (ticket == null || !isFresh(ticket, now)
                    || !session.equals(ticket.session)
                    || notificationId == ticket.notificationId) {
                editor.remove(key);
            } else {
                retained.add(ticket);
            }
        }
        retained.sort(Comparator.comparingLong(ticket -> ticket.createdAt));
        for (int index = 0; index < retained.size() - 127; index++) {
            editor.remove(retained.get(index).id);
        }
        Ticket ticket = new Ticket();
        ticket.id = UUID.randomUUID().toString();
        ticket.account = certificate.userID;
        ticket.session = session;
        ticket.recipient = recipient;
        ticket.notificationId = notificationId;
        ticket.createdAt = now;
        return editor.putString(ticket.id, JSON.toJson(ticket)).commit() ? ticket : null;
    }

    static synchronized Ticket consume(Context context, Intent intent) {
        if (intent == null || !ACTION.equals(intent.getAction()) || intent.getData() == null) {
            return null;
        }
        Uri uri = intent.getData();
        if (!"aiyu-reply".equals(uri.getScheme())
                || !context.getPackageName().equals(uri.getAuthority())
                || uri.getPathSegments().size() != 1) {
            return null;
        }
        SharedPreferences preferences = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
        String id = uri.getLastPathSegment();
        Ticket ticket = read(preferences, id);
        if (ticket == null || !id.equals(ticket.id)) return null;
        if (!preferences.edit().remove(id).commit()) return null;
        return isFresh(ticket, System.currentTimeMillis()) ? ticket : null;
    }

    static void unavailable(Context context, Intent intent) {
        if (intent == null || !ACTION.equals(intent.getAction())
                || intent.getData() == null
                || !"aiyu-reply".equals(intent.getData().getScheme())
                || !context.getPackageName().equals(intent.getData().getAuthority())) return;
        String expectedId = intent.getData().getLastPathSegment();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (expectedId == null || manager == null) return;
        try {
            for (StatusBarNotification active : manager.getActiveNotifications()) {
                Notification notification = active.getNotification();
                if (!expectedId.equals(notification.extras.getString(TICKET))
                        || notification.actions == null || notification.actions.length == 0) {
                    continue;
                }
                Ticket ticket = new Ticket();
                ticket.id = expectedId;
                ticket.notificationId = active.getId();
                update(context, ticket, R.string.notification_reply_expired, null, false);
            }
        } catch (RuntimeException ignored) {
        }
    }

    static boolean sameSession(Context context, Ticket ticket) {
        return ticket != null && ticket.session != null
                && ticket.session.equals(fingerprint(LoginCertificate.getCache(context)));
    }

    private static boolean isFresh(Ticket ticket, long now) {
        return ticket.createdAt <= now && now - ticket.createdAt <= MAX_AGE;
    }

    private static Ticket read(SharedPreferences preferences, String id) {
        try {
            return JSON.fromJson(preferences.getString(id, null), Ticket.class);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    static String fingerprint(LoginCertificate certificate) {
        if (certificate == null || TextUtils.isEmpty(certificate.userID)
                || TextUtils.isEmpty(certificate.imToken)) return null;
        try {
            byte[] value = MessageDigest.getInstance("SHA-256").digest(
                    (certificate.userID + '\u0000' + certificate.imToken)
                            .getBytes(StandardCharsets.UTF_8));
            StringBuilder encoded = new StringBuilder();
            for (byte item : value) {
                encoded.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            }
            return encoded.toString();
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    static void update(Context context, Ticket ticket, int label, String value, boolean sending) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        try {
            for (StatusBarNotification active : manager.getActiveNotifications()) {
                Notification notification = active.getNotification();
                if (active.getId() != ticket.notificationId
                        || !ticket.id.equals(notification.extras.getString(TICKET))) continue;
                boolean terminal = label == R.string.notification_reply_session_changed
                        || label == R.string.notification_reply_expired;
                Notification.Builder builder = Notification.Builder.recoverBuilder(context, notification)
                        .setCustomContentView(null).setCustomBigContentView(null)
                        .setCustomHeadsUpContentView(null).setActions().setOnlyAlertOnce(true)
                        .setAutoCancel(true).setVisibility(Notification.VISIBILITY_PRIVATE)
                        .setSubText(context.getString(label))
                        .setContentText(context.getString(label))
                        .setStyle(new Notification.BigTextStyle().bigText(
                                context.getString(label) + (TextUtils.isEmpty(value) || terminal
                                        ? "" : "\n" + value)))
                        .setRemoteInputHistory(!TextUtils.isEmpty(value) && !terminal
                                ? new CharSequence[]{value} : null);
                if (terminal) {
                    builder.setExtras(new Bundle()).setContentTitle(context.getString(R.string.app_name))
                            .setLargeIcon((Bitmap) null)
                            .setContentIntent(PendingIntent.getActivity(context, ticket.notificationId,
                                    new Intent(context, SplashActivity.class),
                                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
                }
                Bundle options = new Bundle();
                options.putString(TICKET, ticket.id);
                options.putBoolean(SENDING, sending);
                builder.addExtras(options);
                Notification updated = builder.build();
                updated.actions = new Notification.Action[0];
                manager.notify(active.getTag(), active.getId(), updated);
                return;
            }
        } catch (RuntimeException ignored) {
        }
    }

    static final String SENDING = "notification_reply_sending";

    public static void reconcileInterruptedReplies(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        try {
            for (StatusBarNotification active : manager.getActiveNotifications()) {
                Notification notification = active.getNotification();
                String id = notification.extras.getString(TICKET);
                if (id == null || !notification.extras.getBoolean(SENDING)) continue;
                Ticket ticket = new Ticket();
                ticket.id = id;
                ticket.notificationId = active.getId();
                update(context, ticket, R.string.notification_reply_unconfirmed, null, false);
            }
        } catch (RuntimeException ignored) {
        }
    }

    private static boolean ordinaryMessage(int type) {
        return type == 101 || type == 102
                || type == 103 || type == 104
                || type == 105 || type == 106
                || type == 109 || type == 108
                || type == 114 || type == 107;
    }

    static final class Ticket {
        String id;
        String account;
        String session;
        String recipient;
        int notificationId;
        long createdAt;
    }
}
