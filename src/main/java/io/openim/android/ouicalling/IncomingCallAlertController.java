package io.openim.android.ouicalling;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;

import io.openim.android.ouicore.utils.L;

/**
 * Rings and vibrates for one incoming room, as the ringer mode allows. The call notification
 * channel itself is silent, so this is the only alert. With tip off (the app is in the
 * background and the system notification presents the call) only the vibration runs.
 */
final class IncomingCallAlertController {
    private static final String TAG = "CallingServiceImp";
    private static final long[] VIBRATION_PATTERN = {0L, 800L, 1200L};

    private Ringtone ringtone;
    private Vibrator vibrator;
    private String roomId = "";

    /** Starting again for the ringing room only restarts what has stopped. */
    synchronized void start(Context context, String roomId, boolean tip) {
        if (context == null) return;
        Context app = context.getApplicationContext();
        if (!TextUtils.equals(this.roomId, roomId == null ? "" : roomId)) stopLocked();
        this.roomId = roomId == null ? "" : roomId;
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager == null
                ? AudioManager.RINGER_MODE_NORMAL : audioManager.getRingerMode();
        if (ringerMode == AudioManager.RINGER_MODE_SILENT) return;
        if (tip && ringerMode == AudioManager.RINGER_MODE_NORMAL
                && (ringtone == null || !ringtone.isPlaying())) {
            playRingtone(app);
        }
        if (vibrator == null) startVibration(app);
    }

    synchronized void stop() {
        stopLocked();
        roomId = "";
    }

    /**
     * Ready once the alert the device allows is running: nothing is due in silent mode, the
     * vibration in vibrate mode, and the ringtone in normal mode.
     */
    synchronized boolean isReadyForAcknowledgement(Context context) {
        AudioManager audioManager = context == null ? null
                : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager == null
                ? AudioManager.RINGER_MODE_NORMAL : audioManager.getRingerMode();
        if (ringerMode == AudioManager.RINGER_MODE_SILENT) return true;
        if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) return vibrator != null;
        return ringtone != null && ringtone.isPlaying();
    }

    private void playRingtone(Context context) {
        try {
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context,
                    RingtoneManager.TYPE_RINGTONE);
            if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            Ringtone next = RingtoneManager.getRingtone(context, uri);
            if (next == null) return;
            next.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) next.setLooping(true);
            next.play();
            ringtone = next;
        } catch (RuntimeException error) {
            L.w(TAG, "incoming ringtone unavailable: " + error.getMessage());
        }
    }

    private void startVibration(Context context) {
        Vibrator next = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (next == null || !next.hasVibrator()) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                next.vibrate(VibrationEffect.createWaveform(VIBRATION_PATTERN, 0),
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                .build());
            } else {
                next.vibrate(VIBRATION_PATTERN, 0);
            }
            vibrator = next;
        } catch (RuntimeException error) {
            L.w(TAG, "incoming vibration unavailable: " + error.getMessage());
        }
    }

    private void stopLocked() {
        if (ringtone != null) {
            try {
                ringtone.stop();
            } catch (RuntimeException ignored) {
            }
            ringtone = null;
        }
        if (vibrator != null) {
            try {
                vibrator.cancel();
            } catch (RuntimeException ignored) {
            }
            vibrator = null;
        }
    }
}
