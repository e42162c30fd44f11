package io.openim.android.ouicore.voice.player;

import android.media.AudioAttributes;
import android.media.MediaPlayer;

import io.openim.android.ouicore.voice.listener.PlayerListener;

/**
 * One android {@link MediaPlayer} wired to a {@link PlayerListener}: prepares a local path or a
 * URL asynchronously and reports prepared, buffering, completion and errors.
 */
public class SMediaPlayer {
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private PlayerListener listener;
    private boolean prepared;
    private boolean released;

    public SMediaPlayer() {
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());
        mediaPlayer.setOnPreparedListener(mp -> {
            prepared = true;
            if (listener != null) listener.LoadSuccess(this);
        });
        mediaPlayer.setOnBufferingUpdateListener((mp, percent) -> {
            if (listener != null) listener.Loading(this, percent);
        });
        mediaPlayer.setOnCompletionListener(mp -> {
            if (listener != null) listener.onCompletion(this);
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            prepared = false;
            if (listener != null) {
                listener.onError(new IllegalStateException(
                        "media player error " + what + "/" + extra));
            }
            return true;
        });
    }

    public void setPlayerListener(PlayerListener listener) {
        this.listener = listener;
    }

    /** Starts preparing source (a file path or an http(s) URL); LoadSuccess follows. */
    public void prepare(String source) throws Exception {
        prepared = false;
        mediaPlayer.reset();
        mediaPlayer.setDataSource(source);
        mediaPlayer.prepareAsync();
    }

    public void start() {
        if (prepared && !released) mediaPlayer.start();
    }

    public void stop() {
        if (released) return;
        if (prepared) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException ignored) {
            }
        }
        prepared = false;
        mediaPlayer.reset();
    }

    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    public void release() {
        if (released) return;
        released = true;
        prepared = false;
        listener = null;
        mediaPlayer.release();
    }
}
