package io.openim.android.ouicore.utils;

import android.media.AudioAttributes;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * The one MediaPlayer for in-app audio (voice messages and prompts). A call pauses and releases it
 * so nothing keeps playing over the call.
 */
public class MediaPlayerUtil {
    public static final MediaPlayerUtil INSTANCE = new MediaPlayerUtil();

    private MediaPlayer player;

    private MediaPlayerUtil() {
    }

    /** Plays the file or URL from the start, replacing whatever played before. */
    public synchronized void play(String source, MediaPlayer.OnCompletionListener onCompletion)
            throws IOException {
        release();
        MediaPlayer next = new MediaPlayer();
        next.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());
        next.setDataSource(source);
        next.setOnCompletionListener(onCompletion);
        player = next;
        next.prepare();
        next.start();
    }

    public synchronized void pause() {
        if (player == null) return;
        try {
            if (player.isPlaying()) player.pause();
        } catch (IllegalStateException ignored) {
            // Not prepared yet, or already in an error state: there is nothing to pause.
        }
    }

    public synchronized void release() {
        if (player == null) return;
        try {
            player.release();
        } finally {
            player = null;
        }
    }
}
