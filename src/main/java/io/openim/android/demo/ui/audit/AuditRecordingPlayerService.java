package io.openim.android.demo.ui.audit;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;

/**
 * Plays one downloaded call recording in the background. Only one plays at a time; stop() ends it,
 * e.g. when the audit scope changes. Needs a &lt;service&gt; entry in the manifest.
 */
public final class AuditRecordingPlayerService extends Service {
    private static final String ACTION_PLAY = "io.openim.android.demo.audit.PLAY_RECORDING";
    private static final String EXTRA_PATH = "path";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_CONVERSATION = "conversation_id";

    private static volatile String playingTitle;
    private MediaPlayer player;

    static void play(Context context, File file, String title, String conversationID) {
        Intent intent = new Intent(context, AuditRecordingPlayerService.class).setAction(ACTION_PLAY)
                .putExtra(EXTRA_PATH, file.getAbsolutePath())
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_CONVERSATION, conversationID);
        context.startService(intent);
    }

    static void stop(Context context) {
        playingTitle = null;
        context.stopService(new Intent(context, AuditRecordingPlayerService.class));
    }

    /** The title of the recording playing now, or null. */
    static String playingTitle() {
        return playingTitle;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || !ACTION_PLAY.equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        release();
        String path = intent.getStringExtra(EXTRA_PATH);
        try {
            player = new MediaPlayer();
            player.setDataSource(path);
            player.setOnCompletionListener(mp -> stopSelf());
            player.setOnErrorListener((mp, what, extra) -> {
                stopSelf();
                return true;
            });
            player.prepare();
            player.start();
            playingTitle = intent.getStringExtra(EXTRA_TITLE);
        } catch (Exception error) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void release() {
        if (player != null) {
            try {
                player.release();
            } catch (RuntimeException ignored) {
            }
            player = null;
        }
        playingTitle = null;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
