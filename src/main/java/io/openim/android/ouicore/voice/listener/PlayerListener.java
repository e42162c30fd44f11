package io.openim.android.ouicore.voice.listener;

import io.openim.android.ouicore.voice.player.SMediaPlayer;

/**
 * Callbacks of {@link io.openim.android.ouicore.voice.SPlayer}. They arrive on the player's
 * thread (the main looper for android MediaPlayer); callers re-post before touching views.
 */
public interface PlayerListener {
    /** The source is prepared; the caller starts playback. */
    void LoadSuccess(SMediaPlayer mediaPlayer);

    /** Buffering progress of a streamed source, 0 to 100. */
    void Loading(SMediaPlayer mediaPlayer, int percent);

    void onCompletion(SMediaPlayer mediaPlayer);

    void onError(Exception e);
}
