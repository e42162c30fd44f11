/*
 * Keeps a foreground notification and a MediaSession alive while AuditMonitorController reports an
 * active monitor, and turns input from both back into controller calls. The static start, refresh
 * and stop helpers send intents to this service. onStartCommand applies a toggle or stop action to
 * the controller, then reads a fresh snapshot. On IDLE or ERROR it tears the service down;
 * otherwise it rebuilds the notification and playback state from that snapshot. Notification
 * buttons come back here as TOGGLE and STOP intents, while the media-session play, pause and stop
 * callbacks call the controller directly.
 */
package io.openim.android.ouicalling.audit;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import io.openim.android.ouicalling.R;

public final class AuditMonitorForegroundService extends Service {
    public static final String EXTRA_OPEN_AUDIT_MONITOR = "open_audit_monitor";
    /**
     * Reused by every startForeground call, so each rebuild replaces the single posted
     * notification instead of adding another one.
     */
    private static final int NOTIFICATION_ID = 882_610;
    private static final String CHANNEL_ID = "audit_monitor_playback";
    private static final String ACTION_START = "audit_monitor.start";
    private static final String ACTION_TOGGLE = "audit_monitor.toggle";
    private static final String ACTION_STOP = "audit_monitor.stop";
    private static final String ACTION_REFRESH = "audit_monitor.refresh";
    /**
     * Created in onCreate, then released and set to null in onDestroy; updatePlaybackState skips
     * its work while it is null.
     */
    private MediaSession mediaSession;

    /**
     * Uses startForegroundService, which obliges onStartCommand to call startForeground even when
     * it is about to stop; any refusal is swallowed, so the caller learns nothing about failure.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, AuditMonitorForegroundService.class)
            .setAction(ACTION_START);
        try {
            ContextCompat.startForegroundService(context, intent);
        } catch (RuntimeException error) {
            // Ignored: the system may refuse to start the foreground service.
        }
    }

    /**
     * The refresh action matches no branch in onStartCommand, so it only re-reads the snapshot and
     * redraws the notification, or stops the service when the status is IDLE or ERROR.
     */
    public static void refresh(Context context) {
        try {
            context.startService(new Intent(context, AuditMonitorForegroundService.class)
                .setAction(ACTION_REFRESH));
        } catch (RuntimeException error) {
            // Ignored: the system may refuse to start the service.
        }
    }

    /**
     * Sends no action intent, so AuditMonitorController.stop is not called here, unlike the
     * notification's stop button.
     */
    public static void stop(Context context) {
        context.stopService(new Intent(context, AuditMonitorForegroundService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel has to exist before startForeground posts a notification on it from Android
        // O on.
        createChannel();
        mediaSession = new MediaSession(this, "AuditMonitor");
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override
            public void onPlay() {
                // togglePause flips the state, so each callback checks the snapshot first; a play
                // request on a monitor that is already playing therefore leaves it playing instead
                // of pausing it.
                if (AuditMonitorController.snapshot().getPaused()) {
                    AuditMonitorController.togglePause();
                }
            }

            @Override
            public void onPause() {
                if (!AuditMonitorController.snapshot().getPaused()) {
                    AuditMonitorController.togglePause();
                }
            }

            @Override
            public void onStop() {
                AuditMonitorController.stop();
            }
        });
        mediaSession.setActive(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is handled as a stop, so the service does not keep running without a
        // request to act on.
        String action = intent == null ? ACTION_STOP : intent.getAction();
        if (ACTION_TOGGLE.equals(action)) {
            // After the toggle, control falls through so the notification and playback state are
            // rebuilt with the new paused flag.
            AuditMonitorController.togglePause();
        } else if (ACTION_STOP.equals(action)) {
            AuditMonitorController.stop();
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        AuditMonitorController.Snapshot snapshot = AuditMonitorController.snapshot();
        // IDLE or ERROR means there is nothing to show, so the service ends. A start request must
        // still enter the foreground once, as the system requires, before it is removed again.
        if (snapshot.getStatus() == AuditMonitorController.Status.IDLE
            || snapshot.getStatus() == AuditMonitorController.Status.ERROR) {
            if (ACTION_START.equals(action)) {
                startForeground(NOTIFICATION_ID, buildNotification(snapshot));
            }
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        Notification notification = buildNotification(snapshot);
        // From Android Q the media playback type is declared with the foreground start; older
        // versions take no type argument.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        updatePlaybackState(snapshot);
        return START_NOT_STICKY;
    }

    private Notification buildNotification(AuditMonitorController.Snapshot snapshot) {
        // getLaunchIntentForPackage returns null when the package has no launcher activity; an
        // empty intent is used then, so the extra can still be attached.
        Intent openIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (openIntent == null) {
            openIntent = new Intent();
        }
        openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openIntent.putExtra(EXTRA_OPEN_AUDIT_MONITOR, true);
        // Request codes 882_611, 882_612 and 882_613 keep the three PendingIntents distinct, and
        // FLAG_UPDATE_CURRENT lets each rebuild replace their extras rather than keep the old
        // ones.
        PendingIntent content = PendingIntent.getActivity(
            this,
            882_611,
            openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent toggle = PendingIntent.getService(
            this,
            882_612,
            new Intent(this, AuditMonitorForegroundService.class).setAction(ACTION_TOGGLE),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getService(
            this,
            882_613,
            new Intent(this, AuditMonitorForegroundService.class).setAction(ACTION_STOP),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // pausedForOwnCall wins over paused: a snapshot with both true shows the paused-for-call
        // text, and only when it is false does the plain paused or playing text apply.
        String state = snapshot.getPausedForOwnCall()
            ? getString(R.string.audit_monitor_paused_for_call)
            : snapshot.getPaused() ? getString(R.string.audit_monitor_paused) : getString(R.string.audit_monitor_playing);
        // The button offers the opposite of the current state: when paused it shows the play icon
        // and resume text, otherwise the pause icon and text.
        int playToggleIcon = snapshot.getPaused() ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause;
        int playToggleText = snapshot.getPaused() ? R.string.audit_monitor_resume : R.string.audit_monitor_pause;
        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(io.openim.android.ouicore.R.drawable.ic_notification_incoming_call)
            .setContentTitle(getString(R.string.audit_monitor_title))
            .setContentText(state)
            .setContentIntent(content)
            .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setOngoing(true)
            .addAction(playToggleIcon, getString(playToggleText), toggle)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audit_monitor_stop), stop)
            .build();
    }

    private void updatePlaybackState(AuditMonitorController.Snapshot snapshot) {
        if (mediaSession == null) {
            return;
        }
        // All four transport actions are advertised in either state; position is unknown and speed
        // is 1.
        int state = snapshot.getPaused() ? PlaybackState.STATE_PAUSED : PlaybackState.STATE_PLAYING;
        mediaSession.setPlaybackState(new PlaybackState.Builder()
            .setActions(PlaybackState.ACTION_PLAY
                | PlaybackState.ACTION_PAUSE
                | PlaybackState.ACTION_PLAY_PAUSE
                | PlaybackState.ACTION_STOP)
            .setState(state, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 1f)
            .build());
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Returns early when the channel already exists, so its settings are only applied on first
        // creation.
        if (manager == null || manager.getNotificationChannel(CHANNEL_ID) != null) {
            return;
        }
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            getString(R.string.audit_monitor_channel),
            NotificationManager.IMPORTANCE_LOW);
        channel.setSound(null, null);
        channel.enableVibration(false);
        channel.setShowBadge(false);
        manager.createNotificationChannel(channel);
    }

    @Override
    public void onDestroy() {
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
