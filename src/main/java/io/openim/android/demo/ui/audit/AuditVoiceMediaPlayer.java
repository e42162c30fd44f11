/*
 * Adapts android.media.MediaPlayer to the controller's Player interface for voice messages.
 * prepare registers the listeners, sets speech audio attributes and loads the path asynchronously.
 * The prepared, completion and error callbacks are forwarded to the given Events. A
 * MediaDiagnostics record created per prepare is marked success on completion and failure on
 * error. Each instance wraps one MediaPlayer and cannot be used after release.
 */
package io.openim.android.demo.ui.audit;

final class AuditVoiceMediaPlayer implements AuditVoicePlaybackController.Player {
    private final android.media.MediaPlayer player = new android.media.MediaPlayer();
    private boolean released;

    @Override
    public void prepare(String path, Events events) throws Exception {
        final io.openim.android.ouicore.diagnostics.MediaDiagnostics diagnostics =
                new io.openim.android.ouicore.diagnostics.MediaDiagnostics(path, "voice", "media_playback");
        player.setOnPreparedListener(p -> events.prepared());
        player.setOnCompletionListener(p -> {
            // The released flag drops callbacks that arrive after release, so a torn-down player
            // reports no diagnostics or events.
            if (!released) {
                diagnostics.success();
                events.completed();
            }
        });
        player.setOnErrorListener((p, what, extra) -> {
            if (!released) {
                diagnostics.failure("decode_failed");
                events.failed(what, extra);
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        });
        player.setAudioAttributes(new android.media.AudioAttributes.Builder()
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                .build());
        player.setDataSource(path);
        // prepareAsync returns at once, and the player is only ready to start or seek once the
        // prepared callback fires.
        player.prepareAsync();
    }

    @Override
    public int duration() {
        return player.getDuration();
    }

    @Override
    public int position() {
        return player.getCurrentPosition();
    }

    @Override
    public void seekTo(int positionMillis) {
        player.seekTo(positionMillis);
    }

    @Override
    public void start() {
        player.start();
    }

    @Override
    public void release() {
        // The flag is set before releasing, so a second call returns early.
        if (released) return;
        released = true;
        try {
            player.setOnPreparedListener(null);
            player.setOnCompletionListener(null);
            player.setOnErrorListener(null);
        } finally {
            player.release();
        }
    }
}
