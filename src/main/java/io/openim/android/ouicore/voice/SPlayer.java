package io.openim.android.ouicore.voice;

import io.openim.android.ouicore.voice.listener.PlayerListener;
import io.openim.android.ouicore.voice.player.SMediaPlayer;

/**
 * App-wide single voice player: playing a new source stops the previous one, so only one voice
 * clip sounds at a time.
 */
public class SPlayer {
    private static volatile SPlayer instance;
    private SMediaPlayer player;

    private SPlayer() {
    }

    public static SPlayer instance() {
        if (instance == null) {
            synchronized (SPlayer.class) {
                if (instance == null) instance = new SPlayer();
            }
        }
        return instance;
    }

    /**
     * Prepares url (or a local path) and reports through listener; the caller calls
     * {@link #start()} from LoadSuccess.
     */
    public synchronized void playByUrl(String url, PlayerListener listener) throws Exception {
        stop();
        player = new SMediaPlayer();
        player.setPlayerListener(listener);
        player.prepare(url);
    }

    public synchronized void start() {
        if (player != null) player.start();
    }

    /** Stops and releases the current player; calling it with nothing playing is harmless. */
    public synchronized void stop() {
        if (player == null) return;
        SMediaPlayer current = player;
        player = null;
        current.stop();
        current.release();
    }
}
