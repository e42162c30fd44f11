/*
 * Plays at most one voice message at a time. play stops any current session and opens a new
 * Session with a fresh Player, and playback starts only when that player reports it is prepared. A
 * seek requested earlier is stored as pendingSeek and applied on prepare, and until then progress
 * returns that pending value. Callbacks and steps compare their session with current, so events
 * from a replaced or stopped player are ignored. A failure at any stage stops the session and
 * reports the stage name to the Listener.
 */
package io.openim.android.demo.ui.audit;

import java.util.Objects;

/** Serializes playback and waits for {@code onPrepared} before starting or seeking. */
final class AuditVoicePlaybackController {
    interface Listener {
        void started();

        void stopped();

        default void completed(String messageId) {
        }

        void failed(String stage, int what, int extra);
    }

    interface Player {
        interface Events {
            void prepared();

            void completed();

            void failed(int what, int extra);
        }

        void prepare(String path, Events events) throws Exception;

        int duration();

        int position();

        void seekTo(int positionMillis);

        void start();

        void release();
    }

    interface Factory {
        Player create();
    }

    /**
     * Holds the state of one play call. It goes inert once current points elsewhere, because the
     * handlers check current first.
     */
    private static final class Session {
        final String messageId;
        Player player;
        boolean prepared;
        boolean playing;
        /**
         * A fraction from 0 to 1 of the duration, held until the player is prepared; null means no
         * seek is pending.
         */
        Float pendingSeek;

        Session(String messageId) {
            this.messageId = messageId;
        }
    }

    private final Factory factory;
    private final Listener listener;
    private Session current;

    AuditVoicePlaybackController(Factory factory, Listener listener) {
        this.factory = factory;
        this.listener = listener;
    }

    boolean isCurrent(String messageId) {
        return current != null && Objects.equals(current.messageId, messageId);
    }

    boolean isPlaying() {
        return current != null && current.playing;
    }

    void play(String messageId, String path) {
        // Releases the previous player and sends stopped before the new session is created.
        stop();
        Session session = new Session(messageId);
        current = session;
        try {
            session.player = factory.create();
            session.player.prepare(path, new Player.Events() {
                @Override
                public void prepared() {
                    onPrepared(session);
                }

                @Override
                public void completed() {
                    // Stopping first means the listener sees no current session when completed is
                    // called.
                    if (current == session) {
                        stop();
                        listener.completed(session.messageId);
                    }
                }

                @Override
                public void failed(int what, int extra) {
                    AuditVoicePlaybackController.this.fail(session, "player", what, extra);
                }
            });
        } catch (Exception e) {
            // The session is already current here, so fail stops it and reports the prepare stage.
            fail(session, "prepare", 0, 0);
        }
    }

    void seek(float progress) {
        Session session = current;
        if (session == null) return;
        session.pendingSeek = clamp(progress);
        // Before preparation only the latest requested fraction is kept, and onPrepared applies
        // it.
        if (!session.prepared) return;
        try {
            applyPendingSeek(session);
        } catch (RuntimeException e) {
            fail(session, "seek", 0, 0);
        }
    }

    float progress() {
        Session session = current;
        if (session == null) return 0f;
        if (!session.prepared) {
            return session.pendingSeek != null ? session.pendingSeek : 0f;
        }
        try {
            int duration = session.player.duration();
            // Example: position 1500 of duration 6000 gives 0.25; a zero or negative duration
            // yields 0.
            return duration > 0 ? clamp((float) session.player.position() / duration) : 0f;
        } catch (RuntimeException e) {
            fail(session, "progress", 0, 0);
            return 0f;
        }
    }

    void stop() {
        Session session = current;
        if (session == null) return;
        // Clearing current before release makes any callback fired during release find a
        // non-current session and return.
        current = null;
        session.playing = false;
        session.prepared = false;
        session.pendingSeek = null;
        try {
            if (session.player != null) {
                session.player.release();
            }
        } catch (RuntimeException ignored) {
        }
        listener.stopped();
    }

    private void onPrepared(Session session) {
        // Ignores a late or repeated prepared callback.
        if (current != session || session.prepared) return;
        session.prepared = true;
        try {
            applyPendingSeek(session);
            // Checked again after each player call, since the session may have been stopped or
            // replaced in the meantime.
            if (current != session) return;
            session.player.start();
            if (current != session) return;
            session.playing = true;
            listener.started();
        } catch (RuntimeException e) {
            fail(session, "start", 0, 0);
        }
    }

    private void applyPendingSeek(Session session) {
        if (current != session || !session.prepared || session.pendingSeek == null) return;
        float progress = session.pendingSeek;
        session.pendingSeek = null;
        int duration = session.player.duration();
        if (current != session || duration <= 0) return;
        // Example: a progress of 0.4 on a 5000 ms clip seeks to 2000.
        session.player.seekTo(Math.round(duration * progress));
    }

    private void fail(Session session, String stage, int what, int extra) {
        // A failure from a session that is no longer current changes nothing, so it cannot stop
        // newer playback.
        if (current != session) return;
        stop();
        listener.failed(stage, what, extra);
    }

    private static float clamp(float value) {
        // NaN maps to 0, and other values are bounded to 0..1, so -0.5 becomes 0 and 1.2 becomes
        // 1.
        if (Float.isNaN(value)) return 0f;
        return Math.max(0f, Math.min(1f, value));
    }
}
