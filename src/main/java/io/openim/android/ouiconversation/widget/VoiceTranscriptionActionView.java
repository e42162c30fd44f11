/*
 * Shows a rounded chip for voice-to-text conversion that starts hidden and is driven by bind. The
 * night-mode flag that picks the background color is read once in the constructor, so the chip
 * does not follow a later theme switch. bind sets visibility from the audit flag and the result
 * status. While work is active it swaps the icon for a spinner and a cancel text, and it picks one
 * of three label texts.
 */
package io.openim.android.ouiconversation.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.openim.android.ouiconversation.R;
import io.openim.android.ouicore.voice.VoiceTranscriptionQueue;

public class VoiceTranscriptionActionView extends LinearLayout {
    private static final int BLUE = 0xFF1682FF;
    private final ImageView icon; private final ProgressBar progress; private final TextView label, cancel; private final View divider;
    public VoiceTranscriptionActionView(Context context, AttributeSet attrs){super(context,attrs);setOrientation(HORIZONTAL);setGravity(Gravity.CENTER);setPadding(dp(8),0,dp(8),0);setMinimumHeight(dp(28));boolean dark=(getResources().getConfiguration().uiMode&Configuration.UI_MODE_NIGHT_MASK)==Configuration.UI_MODE_NIGHT_YES;GradientDrawable bg=new GradientDrawable();bg.setColor(dark?0xFF192431:0xFFF9FCFF);bg.setCornerRadius(dp(14));bg.setStroke(dp(1),0x381682FF);setBackground(bg);icon=new ImageView(context);icon.setImageResource(R.drawable.ic_voice_transcription_wave);addView(icon,new LayoutParams(dp(16),dp(16)));progress=new ProgressBar(context,null,android.R.attr.progressBarStyleSmall);progress.setIndeterminateTintList(ColorStateList.valueOf(BLUE));addView(progress,new LayoutParams(dp(12),dp(12)));label=text(context,BLUE);label.setTypeface(null,Typeface.BOLD);LayoutParams lp=new LayoutParams(LayoutParams.WRAP_CONTENT,dp(28));lp.leftMargin=dp(5);addView(label,lp);divider=new View(context);divider.setBackgroundColor(0x331682FF);LayoutParams dl=new LayoutParams(dp(1),dp(12));dl.leftMargin=dp(8);addView(divider,dl);cancel=text(context,0xFF758398);cancel.setText("取消");cancel.setPadding(dp(8),0,0,0);addView(cancel,new LayoutParams(LayoutParams.WRAP_CONTENT,dp(28)));setVisibility(GONE);}
    /**
     * The chip shows only when auditOn is true and the result is not "completed"; a null result
     * counts as not done. While active, the chip has no click listener and only the cancel text
     * runs cancelWork; otherwise a tap anywhere runs start. Statuses "failed" and "unavailable"
     * select the retry label.
     */
    public void bind(boolean auditOn, VoiceTranscriptionQueue.Result r, boolean active, Runnable start, Runnable cancelWork){boolean done=r!=null&&"completed".equals(r.status);setVisibility(auditOn&&!done?VISIBLE:GONE);icon.setVisibility(active?GONE:VISIBLE);progress.setVisibility(active?VISIBLE:GONE);divider.setVisibility(active?VISIBLE:GONE);cancel.setVisibility(active?VISIBLE:GONE);boolean failed=r!=null&&("failed".equals(r.status)||"unavailable".equals(r.status));label.setText(active?"转换中…":(failed?"重试转文字":"转文字"));setOnClickListener(active?null:v->start.run());cancel.setOnClickListener(active?v->cancelWork.run():null);}
    /**
     * Shared 12sp centered style for the label and cancel texts.
     */
    private TextView text(Context c,int color){TextView t=new TextView(c);t.setTextSize(12);t.setTextColor(color);t.setGravity(Gravity.CENTER);t.setIncludeFontPadding(false);return t;}private int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);}
}
