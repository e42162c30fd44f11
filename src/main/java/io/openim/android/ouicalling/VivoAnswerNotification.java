/*
 * Posts a silent, ongoing call-category notification for a pending Vivo answer, and lets the
 * caller remove it again. Both a tap on the notification and its single answer button fire the
 * same PendingIntent, which opens VivoSystemCallActivity with the nonce. ID 1315 serves as both
 * the notification id and the PendingIntent request code. A new instance therefore replaces the
 * previous notification, and FLAG_UPDATE_CURRENT rewrites the extras of the matching intent.
 * cancel() should be called once the answer is no longer pending.
 */
package io.openim.android.ouicalling;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

import io.openim.android.ouicore.utils.NotificationUtil;

final class VivoAnswerNotification {
    static final String EXTRA_ANSWER_NONCE = "vivo_pending_answer_nonce";
    static final int ID = 1315;
    private final PendingIntent action;
    private final NotificationManager manager;

    VivoAnswerNotification(Context context, String nonce, String peerName,
                           byte[] peerImage, long deadline) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        action = PendingIntent.getActivity(context, ID, VivoSystemCallActivity.answerIntent(context, nonce),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = NotificationUtil.builder("incoming_call_v5")
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setContentTitle(peerName)
                .setContentText(context.getString(R.string.vivo_answer_continue_reason))
                .setContentIntent(action)
                .setAutoCancel(true)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setTimeoutAfter(Math.max(1L, deadline))
                .addAction(R.drawable.ic_call_answer_white,
                        context.getString(R.string.vivo_answer_continue), action);
        if (peerImage != null) {
            // decodeByteArray returns null for bytes it cannot decode; the notification is then
            // posted without a large icon.
            Bitmap image = BitmapFactory.decodeByteArray(peerImage, 0, peerImage.length);
            if (image != null) {
                builder.setLargeIcon(image);
            }
        }
        manager.notify(ID, builder.build());
    }

    void cancel() {
        manager.cancel(ID);
        // Cancelling the PendingIntent as well stops a tap on a stale copy from still reaching the
        // activity.
        action.cancel();
    }
}
