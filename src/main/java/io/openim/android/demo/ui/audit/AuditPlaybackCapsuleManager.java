package io.openim.android.demo.ui.audit;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/** A small capsule over the activity while a call recording plays; tapping it stops playback. */
public final class AuditPlaybackCapsuleManager {
    private static final String TAG = "audit_playback_capsule";

    private AuditPlaybackCapsuleManager() {
    }

    public static void refreshActivity(Activity activity) {
        if (activity == null || activity.isFinishing()) return;
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null) return;
        View existing = content.findViewWithTag(TAG);
        String title = AuditRecordingPlayerService.playingTitle();
        if (title == null) {
            if (existing != null) content.removeView(existing);
            return;
        }
        TextView capsule = existing instanceof TextView ? (TextView) existing : null;
        if (capsule == null) {
            float density = activity.getResources().getDisplayMetrics().density;
            capsule = new TextView(activity);
            capsule.setTag(TAG);
            capsule.setTextColor(Color.WHITE);
            int padH = Math.round(14 * density), padV = Math.round(6 * density);
            capsule.setPadding(padH, padV, padH, padV);
            GradientDrawable background = new GradientDrawable();
            background.setColor(0xE0398DFF);
            background.setCornerRadius(20 * density);
            capsule.setBackground(background);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            params.topMargin = Math.round(48 * density);
            content.addView(capsule, params);
            capsule.setOnClickListener(v -> {
                AuditRecordingPlayerService.stop(activity);
                refreshActivity(activity);
            });
        }
        capsule.setText("正在播放录音 · " + title + " · 点按停止");
    }
}
