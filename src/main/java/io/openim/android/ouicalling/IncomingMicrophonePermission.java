package io.openim.android.ouicalling;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/** Whether an incoming call can be answered straight away, which needs the microphone. */
final class IncomingMicrophonePermission {
    private IncomingMicrophonePermission() {
    }

    static boolean isGranted(Context context) {
        return context != null && ContextCompat.checkSelfPermission(context,
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }
}
