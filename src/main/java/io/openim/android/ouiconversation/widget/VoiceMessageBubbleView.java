/*
 * Builds a voice-message bubble entirely in code. The header row holds a circular play button, a
 * waveform seek bar, a countdown label and a message-meta view. Below it sit a divider and a
 * selectable transcript, both hidden while there is no transcript text. Public setters store state
 * and call applyStyle, applyDuration or applyProgress, which re-derive colors and icon, the
 * bubble's width and the duration text from the fields. Seeks on the waveform are clamped, written
 * back into this view's progress and passed on to the caller's listener.
 */
package io.openim.android.ouiconversation.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;

import io.openim.android.ouiconversation.utils.MessageBubbleLayoutPolicy;
import io.openim.android.ouicore.R;

import java.util.Locale;

public class VoiceMessageBubbleView extends LinearLayout {
    private static final int MIN_BUBBLE_WIDTH_DP = 184;
    private static final int MAX_BUBBLE_WIDTH_DP = 260;

    private final FrameLayout playButton;
    private final ImageView playIcon;
    private final VoiceWaveformSeekView waveformView;
    private final TextView durationView;
    private final TextView transcriptView;
    private final View transcriptDivider;
    private final MessageMetaView messageMetaView;
    /**
     * One drawable instance backs the play button for the life of the view; applyStyle changes its
     * shape and color in place instead of replacing it.
     */
    private final GradientDrawable playDrawable = new GradientDrawable();

    private boolean ownMessage;
    private boolean playing;
    private boolean groupShapeEnabled;
    private boolean groupedWithPrevious;
    private boolean groupedWithNext;
    private boolean transcriptActionVisible;
    /**
     * Starts at 1, and setDurationSeconds never stores less, so the width and countdown math never
     * work from zero or negative seconds.
     */
    private long durationSeconds = 1L;
    /**
     * Fraction of playback from 0 to 1; every write goes through clamp.
     */
    private float progress;

    public VoiceMessageBubbleView(Context context) {
        this(context, null);
    }

    public VoiceMessageBubbleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VoiceMessageBubbleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        setMinimumHeight(dp(52));
        setPadding(dp(10), dp(8), dp(12), dp(8));
        ViewCompat.setElevation(this, dp(1));

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, dp(34)));

        playButton = new FrameLayout(context);
        playButton.setBackground(playDrawable);
        header.addView(playButton, new LayoutParams(dp(34), dp(34)));

        playIcon = new ImageView(context);
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(dp(18), dp(18), Gravity.CENTER);
        playButton.addView(playIcon, iconParams);

        waveformView = new VoiceWaveformSeekView(context);
        // Zero width with weight 1 lets the waveform take whatever header width the play button,
        // duration label and meta view leave.
        LayoutParams waveformParams = new LayoutParams(0, dp(26), 1f);
        waveformParams.leftMargin = dp(10);
        waveformParams.rightMargin = dp(9);
        header.addView(waveformView, waveformParams);

        durationView = new TextView(context);
        durationView.setTextSize(12f);
        durationView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        durationView.setMinWidth(dp(40));
        durationView.setIncludeFontPadding(false);
        durationView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        header.addView(durationView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        messageMetaView = new MessageMetaView(context);
        LayoutParams metaParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        metaParams.leftMargin = dp(4);
        header.addView(messageMetaView, metaParams);

        transcriptDivider = new View(context);
        LayoutParams dividerParams = new LayoutParams(LayoutParams.MATCH_PARENT, dp(1));
        dividerParams.topMargin = dp(8);
        dividerParams.bottomMargin = dp(8);
        addView(transcriptDivider, dividerParams);

        transcriptView = new TextView(context);
        transcriptView.setTextSize(14f);
        transcriptView.setIncludeFontPadding(false);
        transcriptView.setLineSpacing(dp(3), 1f);
        transcriptView.setTextIsSelectable(true);
        addView(transcriptView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Runs after both transcriptView and transcriptDivider exist, so the bubble starts with
        // both hidden.
        setTranscript(null);

        // These three steps give the new children their colors, icon, width and initial
        // total-duration text. applyDuration also creates the layout params, since none are
        // attached yet.
        applyStyle();
        applyDuration();
        applyProgress();
    }

    public void setTranscript(String transcript) {
        // Null and empty strings are treated alike: the text is cleared and the divider and
        // transcript both go GONE, so no empty gap is left under the header.
        boolean visible = transcript != null && !transcript.isEmpty();
        transcriptView.setText(visible ? transcript : "");
        transcriptView.setVisibility(visible ? VISIBLE : GONE);
        transcriptDivider.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setTranscriptActionVisible(boolean visible) {
        // Showing the action changes the width cap in resolveBubbleWidth, so only the width is
        // recomputed.
        transcriptActionVisible = visible;
        applyDuration();
    }

    public void setOwnMessage(boolean ownMessage) {
        // Skipping an unchanged value avoids building a new bubble background on every rebind.
        if (this.ownMessage == ownMessage) {
            return;
        }
        this.ownMessage = ownMessage;
        applyStyle();
    }

    public void setPlaying(boolean playing) {
        if (this.playing == playing) {
            return;
        }
        this.playing = playing;
        // Both steps are needed: applyStyle swaps the play/pause icon and its description, and
        // applyProgress switches the label between total and remaining time.
        applyStyle();
        applyProgress();
    }

    public void setMessageGroupShape(boolean enabled, boolean groupedWithPrevious, boolean groupedWithNext) {
        // With the shape disabled, both neighbour flags are forced to false. The early return
        // compares against these normalized values, so a repeated call with the same effect does
        // not rebuild the background.
        boolean newGroupedWithPrevious = enabled && groupedWithPrevious;
        boolean newGroupedWithNext = enabled && groupedWithNext;
        if (groupShapeEnabled == enabled
                && this.groupedWithPrevious == newGroupedWithPrevious
                && this.groupedWithNext == newGroupedWithNext) {
            return;
        }
        groupShapeEnabled = enabled;
        this.groupedWithPrevious = newGroupedWithPrevious;
        this.groupedWithNext = newGroupedWithNext;
        applyStyle();
    }

    public void setDurationSeconds(long durationSeconds) {
        // Zero or negative durations become 1 second. There is no early return here, so width,
        // waveform and label are refreshed on every call.
        this.durationSeconds = Math.max(durationSeconds, 1L);
        applyDuration();
        applyProgress();
    }

    public void setProgress(float progress) {
        this.progress = clamp(progress);
        applyProgress();
    }

    public void setOnPlayClickListener(OnClickListener listener) {
        playButton.setOnClickListener(listener);
    }

    public void setOnSeekListener(final VoiceWaveformSeekView.OnSeekListener listener) {
        if (listener == null) {
            waveformView.setOnSeekListener(null);
            return;
        }
        // The wrapper updates this bubble's progress and countdown first, then hands the listener
        // the clamped value. The waveform has already set its own progress in dispatchSeek.
        waveformView.setOnSeekListener(progress -> {
            VoiceMessageBubbleView.this.progress = clamp(progress);
            applyProgress();
            listener.onSeek(VoiceMessageBubbleView.this.progress);
        });
    }

    public TextView transcriptView() {
        return transcriptView;
    }

    /**
     * Unless outside is set, sendTime is unused, and outgoing only chooses between a
     * receipt and an empty meta view.
     */
    public void bindMessageMeta(long sendTime, boolean outgoing, boolean read, int status, boolean outside) {
        if (outside) {
            messageMetaView.bindOutside(sendTime, outgoing, read, status);
            return;
        }
        if (outgoing) {
            messageMetaView.bindReceipt(read, status);
        } else {
            messageMetaView.clear();
        }
    }

    public void clearMessageMeta() {
        messageMetaView.clear();
    }

    public void bindAuditMessageMeta(long sendTime, boolean read, int status) {
        // Reads the ownMessage value stored at call time, so setOwnMessage should run before this
        // for the meta view to match the bubble's side.
        messageMetaView.bindAuditOnBubble(sendTime, read, status, ownMessage, false);
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener listener) {
        // The play button (once it has a click listener) and the waveform (once it has a seek
        // listener) consume their own touches. The same listener is therefore set on the header
        // children so a long press there reaches it. Passing null turns long-click off on all of
        // them; the transcript view is not given the listener.
        super.setOnLongClickListener(listener);
        setLongClickable(listener != null);
        playButton.setOnLongClickListener(listener);
        playButton.setLongClickable(listener != null);
        waveformView.setOnLongClickListener(listener);
        waveformView.setLongClickable(listener != null);
        durationView.setOnLongClickListener(listener);
        durationView.setLongClickable(listener != null);
        messageMetaView.setOnLongClickListener(listener);
        messageMetaView.setLongClickable(listener != null);
    }

    private void applyStyle() {
        int textColor = ContextCompat.getColor(getContext(), ownMessage ? R.color.message_text_out : R.color.message_text_in);
        int bubbleColor = ContextCompat.getColor(getContext(), ownMessage ? R.color.message_bubble_out : R.color.message_bubble_in);
        int strokeColor = ContextCompat.getColor(getContext(), R.color.surface_outline);
        // A new bubble drawable is built on each call so it picks up the current side and grouping
        // flags.
        setBackground(new MessageBubbleDrawable(getContext(), bubbleColor, strokeColor, ownMessage, false, groupedWithPrevious, groupedWithNext));
        playDrawable.setShape(GradientDrawable.OVAL);
        // The play circle is the text color at reduced alpha: 16% on outgoing bubbles, 8% on
        // incoming ones.
        playDrawable.setColor(adjustAlpha(textColor, ownMessage ? 0.16f : 0.08f));

        Drawable icon = AppCompatResources.getDrawable(getContext(),
                playing ? io.openim.android.ouiconversation.R.drawable.ic_voice_message_pause
                        : io.openim.android.ouiconversation.R.drawable.ic_voice_message_play);
        if (icon != null) {
            // mutate() gives this icon its own state, so tinting it does not change the same
            // drawable shown in other bubbles.
            Drawable wrapped = DrawableCompat.wrap(icon.mutate());
            DrawableCompat.setTint(wrapped, textColor);
            playIcon.setImageDrawable(wrapped);
        } else {
            playIcon.setImageDrawable(null);
        }
        playButton.setContentDescription(getContext().getString(
                playing ? io.openim.android.ouiconversation.R.string.voice_message_pause
                        : io.openim.android.ouiconversation.R.string.voice_message_play));

        waveformView.setColors(textColor, adjustAlpha(textColor, 0.30f));
        transcriptView.setTextColor(textColor);
        transcriptDivider.setBackgroundColor(adjustAlpha(textColor, 0.15f));
        // Same alpha rule as in applyProgress, repeated here so a change of side also recolors the
        // label.
        durationView.setTextColor(adjustAlpha(textColor, playing || progress > 0f ? 0.94f : 0.70f));
    }

    private void applyDuration() {
        waveformView.setDurationSeconds(durationSeconds);
        int width = resolveBubbleWidth();
        // Before the view has a parent there are no layout params, so new ones with wrap-content
        // height are created; otherwise only the width is replaced. setLayoutParams then requests
        // a new layout.
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) {
            params = new LayoutParams(width, LayoutParams.WRAP_CONTENT);
        } else {
            params.width = width;
        }
        setLayoutParams(params);
    }

    private void applyProgress() {
        waveformView.setProgress(progress);
        // Example: 10 s at progress 0.34 gives elapsed round(3.4) = 3 and remaining 7, shown as
        // "00:07". While not playing and at progress 0, the full 10 s shows as "00:10".
        int elapsed = Math.round(durationSeconds * progress);
        int remaining = (int) Math.max(durationSeconds - elapsed, 0L);
        boolean active = playing || progress > 0f;
        durationView.setText(formatTime(active ? remaining : (int) durationSeconds));
        durationView.setContentDescription(durationView.getText());

        // The text color is looked up again here because applyProgress also runs without
        // applyStyle, as from setProgress or a seek.
        int textColor = ContextCompat.getColor(getContext(), ownMessage ? R.color.message_text_out : R.color.message_text_in);
        durationView.setTextColor(adjustAlpha(textColor, active ? 0.94f : 0.70f));
    }

    private int resolveBubbleWidth() {
        // Width grows 1.25dp per second for the first 60 seconds. At density 2 and 30 s, dp(184) =
        // 368 plus round(2 × 37.5) = 75 gives 443px. At 60 s or more it reaches 368 + 150 = 518px,
        // still under the 260dp cap of 520px.
        int width = dp(MIN_BUBBLE_WIDTH_DP) + Math.round(dp(1) * (Math.min(durationSeconds, 60L) * 1.25f));
        // With the transcript action shown, the cap is the layout policy's maximum minus 44dp,
        // kept between 144dp and 224dp; otherwise it is 260dp.
        int maxPx = transcriptActionVisible ? Math.min(dp(224), Math.max(dp(144),
                MessageBubbleLayoutPolicy.resolveMaxWidthPx(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().density) - dp(44)))
                : dp(MAX_BUBBLE_WIDTH_DP);
        // In that case no 184dp floor is applied, so the bubble shrinks to the cap, which can be
        // as low as 144dp.
        if (transcriptActionVisible) return Math.min(width, maxPx);
        return Math.max(dp(MIN_BUBBLE_WIDTH_DP), Math.min(width, maxPx));
    }

    private String formatTime(int seconds) {
        // Negative input shows as "00:00". Minutes are not wrapped into hours: 125 gives "02:05"
        // and 3600 gives "60:00". Digits follow the default locale.
        int safeSeconds = Math.max(seconds, 0);
        return String.format(Locale.getDefault(), "%02d:%02d", safeSeconds / 60, safeSeconds % 60);
    }

    private float clamp(float value) {
        return Math.max(0f, Math.min(value, 1f));
    }

    private int adjustAlpha(int color, float factor) {
        // Example: an opaque color with factor 0.30 gets alpha round(255 × 0.30) = 77; the result
        // is kept within 0..255.
        int alpha = Math.min(255, Math.max(0, Math.round(Color.alpha(color) * factor)));
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    private int dp(float value) {
        // Density-scaled pixels, rounded to the nearest int; at density 2.75, dp(34) = round(93.5)
        // = 94.
        return Math.round(getResources().getDisplayMetrics().density * value);
    }
}
