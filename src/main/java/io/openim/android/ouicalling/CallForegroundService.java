package io.openim.android.ouicalling;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.android.arouter.launcher.ARouter;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import io.openim.android.ouicore.utils.L;
import io.openim.android.ouicore.utils.NotificationUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Foreground service that keeps an active call (and its microphone) alive while the app is in
 * the background, with an ongoing notification showing the peer, the call time and mute, speaker
 * and hang-up actions. It also starts ahead of a call answered from the system call panel, so
 * the microphone may be opened before any screen is shown.
 */
public class CallForegroundService extends Service {
    private static final String TAG = "CallingServiceImp";
    static final int NOTIFICATION_ID = 880200;

    private static final String ACTION_SHOW = "io.openim.android.ouicalling.ongoing.SHOW";
    private static final String ACTION_SYSTEM_ANSWER =
            "io.openim.android.ouicalling.ongoing.SYSTEM_ANSWER";
    private static final String ACTION_TOGGLE_MIC =
            "io.openim.android.ouicalling.ongoing.TOGGLE_MIC";
    private static final String ACTION_TOGGLE_SPEAKER =
            "io.openim.android.ouicalling.ongoing.TOGGLE_SPEAKER";
    private static final String ACTION_HANGUP = "io.openim.android.ouicalling.ongoing.HANGUP";

    private static final String EXTRA_TITLE = "ongoing_call_title";
    private static final String EXTRA_SUBTITLE = "ongoing_call_subtitle";
    private static final String EXTRA_AVATAR = "ongoing_call_avatar";
    private static final String EXTRA_OUTGOING = "ongoing_call_outgoing";
    private static final String EXTRA_CONNECTED_AT = "ongoing_call_connected_at";
    private static final String EXTRA_MIC = "ongoing_call_mic";
    private static final String EXTRA_SPEAKER = "ongoing_call_speaker";
    private static final String EXTRA_START_TOKEN = "ongoing_call_start_token";

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** Callbacks of system-answer starts that have not been answered or cancelled yet. */
    private static final Map<Long, Consumer<Boolean>> PENDING_STARTS = new HashMap<>();
    private static long nextStartToken;

    /** Handle of a start requested for a system answer; cancel drops its callback. */
    public static final class ForegroundStart {
        private final long token;

        private ForegroundStart(long token) {
            this.token = token;
        }

        public void cancel() {
            synchronized (PENDING_STARTS) {
                PENDING_STARTS.remove(token);
            }
        }
    }

    private String title = "";
    private String subtitle = "";
    private String avatarUrl = "";
    private boolean outgoing;
    private long connectedAtMs;
    private boolean microphoneEnabled = true;
    private boolean speakerEnabled;
    private Bitmap avatar;
    private String loadedAvatarUrl = "";
    private boolean foreground;

    /** Shows or updates the ongoing-call notification. */
    public static void start(Context context, String title, String subtitle, String avatarUrl,
                             boolean outgoing, long connectedAtMs, boolean microphoneEnabled,
                             boolean speakerEnabled) {
        if (context == null) return;
        Intent intent = new Intent(context.getApplicationContext(), CallForegroundService.class)
                .setAction(ACTION_SHOW)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_SUBTITLE, subtitle)
                .putExtra(EXTRA_AVATAR, avatarUrl)
                .putExtra(EXTRA_OUTGOING, outgoing)
                .putExtra(EXTRA_CONNECTED_AT, connectedAtMs)
                .putExtra(EXTRA_MIC, microphoneEnabled)
                .putExtra(EXTRA_SPEAKER, speakerEnabled);
        try {
            ContextCompat.startForegroundService(context.getApplicationContext(), intent);
        } catch (RuntimeException error) {
            L.w(TAG, "ongoing call service start refused: " + error.getMessage());
        }
    }

    public static void stop(Context context) {
        if (context == null) return;
        context.getApplicationContext().stopService(
                new Intent(context.getApplicationContext(), CallForegroundService.class));
    }

    /**
     * Starts the service in the foreground for a call answered from the system panel. The
     * callback gets, on the main thread and at most once, whether the microphone foreground
     * state was reached.
     */
    public static ForegroundStart startForSystemAnswer(Context context, String name,
                                                       String faceUrl,
                                                       Consumer<Boolean> callback) {
        long token;
        synchronized (PENDING_STARTS) {
            token = ++nextStartToken;
            if (callback != null) PENDING_STARTS.put(token, callback);
        }
        ForegroundStart start = new ForegroundStart(token);
        Intent intent = new Intent(context.getApplicationContext(), CallForegroundService.class)
                .setAction(ACTION_SYSTEM_ANSWER)
                .putExtra(EXTRA_TITLE, name)
                .putExtra(EXTRA_AVATAR, faceUrl)
                .putExtra(EXTRA_START_TOKEN, token);
        try {
            ContextCompat.startForegroundService(context.getApplicationContext(), intent);
        } catch (RuntimeException error) {
            L.w(TAG, "system answer foreground refused: " + error.getMessage());
            finishStart(token, false);
        }
        return start;
    }

    private static void finishStart(long token, boolean started) {
        Consumer<Boolean> callback;
        synchronized (PENDING_STARTS) {
            callback = PENDING_STARTS.remove(token);
        }
        if (callback != null) MAIN.post(() -> callback.accept(started));
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? ACTION_SHOW : intent.getAction();
        if (ACTION_TOGGLE_MIC.equals(action)) {
            CallingServiceImp service = callingService();
            Boolean enabled = service == null ? null : service.setActiveCallMicrophoneFromNotification(
                    intent.getBooleanExtra(EXTRA_MIC, !microphoneEnabled));
            if (enabled != null) microphoneEnabled = enabled;
            refreshOrStop(enabled != null);
            return START_NOT_STICKY;
        }
        if (ACTION_TOGGLE_SPEAKER.equals(action)) {
            CallingServiceImp service = callingService();
            Boolean enabled = service == null ? null : service.setActiveCallSpeakerFromNotification(
                    intent.getBooleanExtra(EXTRA_SPEAKER, !speakerEnabled));
            if (enabled != null) speakerEnabled = enabled;
            refreshOrStop(enabled != null);
            return START_NOT_STICKY;
        }
        if (ACTION_HANGUP.equals(action)) {
            CallingServiceImp service = callingService();
            if (service == null || !service.hangUpActiveCallFromNotification()) {
                stopSelfNow();
            }
            return START_NOT_STICKY;
        }
        if (intent != null) readCall(intent);
        boolean started = enterForeground();
        if (ACTION_SYSTEM_ANSWER.equals(action) && intent != null) {
            finishStart(intent.getLongExtra(EXTRA_START_TOKEN, 0L), started);
        }
        if (!started) stopSelfNow();
        else loadAvatar();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        foreground = false;
        avatar = null;
        super.onDestroy();
    }

    private void readCall(Intent intent) {
        title = valueOrEmpty(intent.getStringExtra(EXTRA_TITLE));
        subtitle = valueOrEmpty(intent.getStringExtra(EXTRA_SUBTITLE));
        String url = valueOrEmpty(intent.getStringExtra(EXTRA_AVATAR));
        if (!TextUtils.equals(url, avatarUrl)) avatar = null;
        avatarUrl = url;
        outgoing = intent.getBooleanExtra(EXTRA_OUTGOING, false);
        connectedAtMs = intent.getLongExtra(EXTRA_CONNECTED_AT, 0L);
        microphoneEnabled = intent.getBooleanExtra(EXTRA_MIC, true);
        speakerEnabled = intent.getBooleanExtra(EXTRA_SPEAKER, false);
        if (ACTION_SYSTEM_ANSWER.equals(intent.getAction())) {
            subtitle = getString(R.string.ongoing_call_answering);
        }
    }

    /** startForeground as a microphone service; false when the system refuses it. */
    private boolean enterForeground() {
        Notification notification = buildNotification();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                startForeground(NOTIFICATION_ID, notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else {
                startForeground(NOTIFICATION_ID, notification);
            }
            foreground = true;
            return true;
        } catch (RuntimeException error) {
            L.w(TAG, "ongoing call foreground refused: " + error.getMessage());
            return false;
        }
    }

    private void refreshOrStop(boolean callActive) {
        if (!callActive) {
            stopSelfNow();
            return;
        }
        if (!foreground) {
            if (!enterForeground()) stopSelfNow();
            return;
        }
        NotificationUtil.sendNotify(NOTIFICATION_ID, buildNotification());
    }

    private void stopSelfNow() {
        foreground = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        stopSelf();
    }

    private Notification buildNotification() {
        RemoteViews content = new RemoteViews(getPackageName(), R.layout.notification_ongoing_call);
        content.setTextViewText(R.id.call_notice_name, title);
        if (avatar != null) content.setImageViewBitmap(R.id.call_notice_avatar, avatar);
        if (connectedAtMs > 0) {
            long elapsed = Math.max(0L, System.currentTimeMillis() - connectedAtMs);
            content.setChronometer(R.id.call_notice_duration,
                    SystemClock.elapsedRealtime() - elapsed, null, true);
            content.setViewVisibility(R.id.call_notice_duration, View.VISIBLE);
            content.setTextViewText(R.id.call_notice_text, subtitle);
            content.setViewVisibility(R.id.call_notice_text,
                    TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
        } else {
            content.setViewVisibility(R.id.call_notice_duration, View.GONE);
            content.setViewVisibility(R.id.call_notice_text, View.VISIBLE);
            content.setTextViewText(R.id.call_notice_text, !TextUtils.isEmpty(subtitle)
                    ? subtitle
                    : getString(outgoing ? R.string.ongoing_call_calling
                    : io.openim.android.ouicore.R.string.audio_calling));
        }
        NotificationCompat.Builder builder =
                NotificationUtil.builder(NotificationUtil.ONGOING_CALL_CHANNEL_ID)
                        .setCategory(NotificationCompat.CATEGORY_CALL)
                        .setOngoing(true)
                        .setOnlyAlertOnce(true)
                        .setSilent(true)
                        .setShowWhen(false)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setContentTitle(title)
                        .setCustomContentView(content)
                        .setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, NOTIFICATION_ID, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        builder.addAction(0, getString(microphoneEnabled ? R.string.ongoing_call_mute
                : R.string.ongoing_call_unmute), actionIntent(ACTION_TOGGLE_MIC, 1));
        builder.addAction(0, getString(speakerEnabled ? R.string.ongoing_call_speaker_off
                : R.string.ongoing_call_speaker_on), actionIntent(ACTION_TOGGLE_SPEAKER, 2));
        builder.addAction(0, getString(io.openim.android.ouicore.R.string.hang_up),
                actionIntent(ACTION_HANGUP, 3));
        return builder.build();
    }

    /** The switches' taps ask for the opposite of the state shown, which their labels offer. */
    private PendingIntent actionIntent(String action, int requestCode) {
        Intent intent = new Intent(this, CallForegroundService.class).setAction(action)
                .putExtra(EXTRA_MIC, !microphoneEnabled).putExtra(EXTRA_SPEAKER, !speakerEnabled);
        return PendingIntent.getService(this, NOTIFICATION_ID + requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Loads the peer avatar once per URL, then redraws the notification if still shown. */
    private void loadAvatar() {
        if (TextUtils.isEmpty(avatarUrl) || avatar != null
                || TextUtils.equals(loadedAvatarUrl, avatarUrl)) return;
        final String url = avatarUrl;
        loadedAvatarUrl = url;
        int size = Math.round(40 * getResources().getDisplayMetrics().density);
        try {
            Glide.with(getApplicationContext()).asBitmap().load(url).circleCrop()
                    .into(new CustomTarget<Bitmap>(size, size) {
                        @Override
                        public void onResourceReady(@NonNull Bitmap resource,
                                                    @Nullable Transition<? super Bitmap> t) {
                            if (!foreground || !TextUtils.equals(url, avatarUrl)) return;
                            avatar = resource;
                            NotificationUtil.sendNotify(NOTIFICATION_ID, buildNotification());
                        }

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                        }
                    });
        } catch (RuntimeException error) {
            L.w(TAG, "ongoing call avatar unavailable: " + error.getMessage());
        }
    }

    @Nullable
    private static CallingServiceImp callingService() {
        Object service = ARouter.getInstance().build("/CallingService/CallingServiceImp")
                .navigation();
        return service instanceof CallingServiceImp ? (CallingServiceImp) service : null;
    }

    private static String valueOrEmpty(String value) {
        return value == null ? "" : value;
    }
}
