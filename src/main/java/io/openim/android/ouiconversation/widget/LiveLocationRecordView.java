/*
 * Builds a one-row chip with a pin icon and a localized "sharing ended" label, styled for either
 * an outgoing or an incoming message. The constructor fixes orientation, centering and padding.
 * bind rebuilds the children and background on every call, so a recycled view can be bound again.
 * All sizes are dp values rounded to whole pixels.
 */
package io.openim.android.ouiconversation.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import io.openim.android.ouicore.R;

/** A compact record shown once location sharing has ended. */
public final class LiveLocationRecordView extends LinearLayout {

  public LiveLocationRecordView(Context context) {
    super(context);
    setOrientation(HORIZONTAL);
    setGravity(Gravity.CENTER_VERTICAL);
    setPadding(dp(12), dp(10), dp(12), dp(10));
  }

  public void bind(boolean outgoing, int maxWidthPx) {
    // Dropping the old children first keeps repeated binds from stacking a second icon and label.
    removeAllViews();
    GradientDrawable background = new GradientDrawable();
    background.setColor(
        color(outgoing ? R.color.message_bubble_out
            : R.color.surface_card));
    background.setCornerRadius(dp(16));
    if (!outgoing) {
      // Only incoming records get an outline. Math.max keeps it at least 1px: at density 0.75,
      // round(0.375) is 0, which is raised to 1.
      background.setStroke(Math.max(1, dp(0.5f)),
          color(R.color.location_record_outline));
    }
    setBackground(background);

    ImageView icon = new ImageView(getContext());
    icon.setImageResource(R.drawable.ic_location_record_pin);
    icon.setImageTintList(
        ColorStateList.valueOf(outgoing ? Color.WHITE : color(R.color.text_muted)));
    addView(icon, new LayoutParams(dp(20), dp(20)));

    TextView text = text(tr("共享位置已结束", "Location sharing ended"), 15, outgoing);
    // 52dp is the 12dp + 12dp horizontal padding plus the 20dp icon and its 8dp margin. At density
    // 2 with maxWidthPx 400, the label is capped at 400 - 104 = 296px, and never below 20dp.
    text.setMaxWidth(Math.max(dp(20), maxWidthPx - dp(52)));
    text.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    textParams.leftMargin = dp(8);
    addView(text, textParams);
    setContentDescription(text.getText());
  }

  private TextView text(String value, int sp, boolean outgoing) {
    TextView text = new TextView(getContext());
    text.setText(value);
    text.setTextSize(sp);
    text.setIncludeFontPadding(false);
    text.setTextColor(
        outgoing ? Color.WHITE : color(R.color.txt_black));
    return text;
  }

  private String tr(String zh, String en) {
    // Only a first locale whose language is "en" picks the English text; every other language gets
    // the Chinese one.
    return getResources().getConfiguration().getLocales().get(0).getLanguage().equals("en")
        ? en : zh;
  }

  private int color(int resId) {
    return ContextCompat.getColor(getContext(), resId);
  }

  private int dp(float value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }
}
