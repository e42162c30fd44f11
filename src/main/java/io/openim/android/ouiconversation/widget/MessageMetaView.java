/*
 * Renders a message's HH:mm time as a small single-line label. It can add a tinted receipt icon as
 * the end compound drawable and a rounded capsule background. Every public bind variant picks
 * flags and color resources and calls bindInternal, except bindReceipt, which shows the icon
 * alone. clear hides the view and resets text, icon, background and padding; the constructor ends
 * with it, so the view starts hidden. reserveInlineMetaSpace appends a zero-width marker to
 * another text view's content, carrying a span as wide as this view's current label and icon. The
 * span snapshots the meta view, so bind it first; clearInlineMetaSpace strips the marker again.
 */
package io.openim.android.ouiconversation.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ReplacementSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import io.openim.android.ouicore.R;
import io.openim.android.ouicore.utils.TimeUtil;

/** Compact message metadata: a small timestamp optionally followed by a receipt icon. */
public class MessageMetaView extends AppCompatTextView {
  public MessageMetaView(Context context) {
    this(context, null);
  }
  public MessageMetaView(Context context, AttributeSet attrs) { this(context, attrs, 0); }
  public MessageMetaView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // A fixed 10sp single line that takes neither clicks nor focus, so touches and focus stay with
    // the surrounding bubble.
    setTextSize(10f);
    setGravity(Gravity.CENTER_VERTICAL);
    setIncludeFontPadding(false);
    setSingleLine(true);
    setClickable(false);
    setFocusable(false);
    clear();
  }
  public void bind(long timeMillis, boolean outgoing, boolean read, int status, boolean capsule) {
    bindInternal(timeMillis, outgoing, read, status, capsule, false, 0, 0);
  }
  public void bindOutside(long timeMillis, boolean outgoing, boolean read, int status) {
    // Outside-bubble variant: no capsule, and the time color follows the outgoing flag.
    bindInternal(timeMillis, outgoing, read, status, false, true, 0, 0);
  }
  public void bindAudit(long timeMillis, boolean read, int status) {
    // Always treated as outgoing, so a receipt shows unless status is 1 or 3. Time and icon both
    // use the incoming time color.
    bindInternal(timeMillis, true, read, status, false, true,
        R.color.message_time_in, R.color.message_time_in);
    // Spell out the receipt state for accessibility.
    setContentDescription(
        getText() + (status == 1 || status == 3 ? ""
            : read ? "，已读" : "，已送达"));
  }
  public void bindAuditOnBubble(long timeMillis, boolean read, int status, boolean onColorBubble,
      boolean capsule) {
    // The incoming time color is used only when the meta sits on neither a colored bubble nor a
    // capsule; otherwise it uses the on-color tone.
    int colorRes = !onColorBubble && !capsule
        ? R.color.message_time_in : R.color.message_time_on_color;
    bindInternal(timeMillis, true, read, status, capsule, false, colorRes, colorRes);
    setContentDescription(
        getText() + (status == 1 || status == 3 ? ""
            : read ? "，已读" : "，已送达"));
  }
  public void bindEmojiCapsule(long timeMillis, boolean outgoing, boolean read, int status) {
    // The time uses the on-color tone, while the receipt icon gets the outgoing text color.
    bindInternal(timeMillis, outgoing, read, status, true, false,
        R.color.message_time_on_color, R.color.message_text_out);
  }
  /** Reserves room for the metadata at the end of the text flow. */
  public static void reserveInlineMetaSpace(TextView textView, MessageMetaView meta) {
    // Stripping any earlier marker first lets this run again on a rebound view without stacking
    // reserved space.
    CharSequence text = withoutInlineMetaSpace(textView.getText());
    int width = Math.max(1, Math.round(textView.getPaint().measureText(" ")));
    int gap = dp(textView.getContext(), TEXT_BUBBLE_HORIZONTAL_PADDING_DP);
    InlineMetaSpaceSpan span = new InlineMetaSpaceSpan(meta, width, false);
    int inlineWidth = span.getSize(textView.getPaint(), text, 0, 0, null);
    // For example, text 120px wide plus a 44px span, 28px start padding and a 28px gap gives
    // 220px. With maxWidth 200 the min width drops to 0 and the text wraps; otherwise the min
    // width becomes 220px.
    int singleLineWidth = Math.round(Layout.getDesiredWidth(
        text, textView.getPaint())) + inlineWidth + textView.getPaddingStart()
        + gap;
    if (singleLineWidth > textView.getMaxWidth()) {
      // Too long for one line: let the text fill the available width and wrap.
      textView.setMinWidth(0);
    } else {
      textView.setMinWidth(singleLineWidth);
    }
    // The end padding becomes the 14dp gap, the same value clearInlineMetaSpace restores.
    textView.setPaddingRelative(textView.getPaddingStart(), textView.getPaddingTop(), gap,
        textView.getPaddingBottom());
    setTextStackEndMargin(textView, 0);
    SpannableStringBuilder builder = new SpannableStringBuilder(text);
    int start = builder.length();
    // The zero-width space is the character the span replaces. SPAN_EXCLUSIVE_EXCLUSIVE keeps text
    // inserted at its edges outside the span.
    builder.append(INLINE_META_MARKER);
    builder.setSpan(span, start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    textView.setText(builder, TextView.BufferType.SPANNABLE);
  }
  public static void clearInlineMetaSpace(TextView textView) {
    // Undoes reserveInlineMetaSpace by resetting the min width, end padding, parent margin and
    // marker.
    textView.setMinWidth(0);
    textView.setPaddingRelative(textView.getPaddingStart(), textView.getPaddingTop(),
        dp(textView.getContext(), TEXT_BUBBLE_HORIZONTAL_PADDING_DP),
        textView.getPaddingBottom());
    setTextStackEndMargin(textView, 0);
    textView.setText(withoutInlineMetaSpace(textView.getText()),
        TextView.BufferType.SPANNABLE);
  }
  public void bindTimeOutside(long timeMillis, boolean outbound) {
    // outgoing is false, so no receipt is drawn; the color set by bindInternal is then replaced
    // according to outbound.
    bindInternal(timeMillis, false, false, 1, false, true, 0, 0);
    setTextColor(ContextCompat.getColor(getContext(),
        outbound ? R.color.message_time_out : R.color.message_time_in));
  }
  public void bindTimeOnColor(long timeMillis) {
    bindInternal(timeMillis, false, false, 1, false, true, 0, 0);
    setTextColor(ContextCompat.getColor(getContext(), R.color.message_time_on_color));
  }

  public void bindReceipt(boolean read, int status) {
    bindReceipt(read, status, R.color.message_text_out);
  }

  private void bindReceipt(boolean read, int status, int color) {
    clear();
    // Status 1 or 3 leaves the view cleared and hidden.
    if (status == 1 || status == 3) return;
    Drawable check = buildReceiptDrawable(read, color(color));
    if (check == null) return;
    receiptOnly = true;
    setVisibility(VISIBLE);
    setCompoundDrawablePadding(0);
    setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, check, null);
  }

  /** A color resource of 0 falls back to the default for the given style. */
  private void bindInternal(long timeMillis, boolean outgoing, boolean read, int status,
      boolean capsule, boolean outsideTime, int timeColorRes, int receiptColorRes) {
    // Color precedence: an explicit resource wins; then the outside style picks by outgoing; then
    // outgoing or capsule metas get the on-color tone; everything else gets the incoming color.
    receiptOnly = false;
    setVisibility(VISIBLE);
    setText(formatTime(timeMillis));
    boolean onColor = outgoing || capsule;
    int timeColor;
    if (timeColorRes != 0) {
      timeColor = color(timeColorRes);
    } else if (outsideTime) {
      timeColor = color(outgoing ? R.color.message_time_out : R.color.message_time_in);
    } else if (onColor) {
      timeColor = color(R.color.message_time_on_color);
    } else {
      timeColor = color(R.color.message_time_in);
    }
    setTextColor(timeColor);
    // Receipts appear only on outgoing metas whose status is neither 1 nor 3. They use
    // receiptColorRes when it is non-zero, else the time color.
    Drawable icon = outgoing && status != 1 && status != 3
        ? buildReceiptDrawable(read, receiptColorRes != 0 ? color(receiptColorRes) : timeColor)
        : null;
    setCompoundDrawablePadding(icon == null ? 0 : dp(2));
    setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, icon, null);
    if (capsule) {
      GradientDrawable capsuleBackground = new GradientDrawable();
      capsuleBackground.setColor(0x99000000);
      capsuleBackground.setCornerRadius(dp(8));
      setBackground(capsuleBackground);
      setPadding(dp(5), dp(1), dp(5), dp(1));
    } else {
      // Non-capsule binds drop the background and padding, so a recycled view keeps no capsule
      // styling.
      setBackground(null);
      setPadding(0, 0, 0, 0);
    }
  }

  public void clear() {
    receiptOnly = false;
    setVisibility(GONE);
    setText("");
    setBackground(null);
    setCompoundDrawablePadding(0);
    setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
    setPadding(0, 0, 0, 0);
  }

  private static String formatTime(long timeMillis) {
    // A non-positive timestamp falls back to the current time.
    return TimeUtil.getTime(timeMillis > 0 ? timeMillis : System.currentTimeMillis(), "HH:mm");
  }

  private Drawable buildReceiptDrawable(boolean read, int color) {
    Drawable receiptIcon = AppCompatResources.getDrawable(getContext(),
        read ? R.drawable.ic_receipt_read : R.drawable.ic_receipt_delivered);
    if (receiptIcon == null) return null;
    // mutate() gives this icon its own state, so tinting it leaves other drawables loaded from the
    // same resource untouched.
    Drawable tinted = DrawableCompat.wrap(receiptIcon.mutate());
    DrawableCompat.setTint(tinted, color);
    return tinted;
  }

  private int color(int res) {
    return ContextCompat.getColor(getContext(), res);
  }

  private int dp(int value) {
    return dp(getContext(), value);
  }

  private static int dp(Context context, int value) {
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }

  static int resolveInlineReservedWidth(int contentWidth, int minWidth, int receiptWidth,
      int trailingGap) {
    // Adds only the part of minWidth that the receipt does not already cover, then the gap. For
    // example, (50, 30, 12, 4) gives 50 + 18 + 4 = 72, and the result is never below 1.
    int requiredContent = contentWidth + Math.max(0, minWidth - receiptWidth);
    return Math.max(1, requiredContent + trailingGap);
  }

  private boolean receiptOnly;
  private static void setTextStackEndMargin(TextView textView, int end) {
    // Changes the end margin of the text view's parent, not of the text view itself. Nothing
    // happens if the parent is not a ViewGroup or its params carry no margins.
    if (!(textView.getParent() instanceof ViewGroup)) return;
    ViewGroup stack = (ViewGroup) textView.getParent();
    Object params = stack.getLayoutParams();
    if (!(params instanceof ViewGroup.MarginLayoutParams)) return;
    ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
    // Skipping an unchanged margin avoids a needless setLayoutParams call and the relayout it
    // requests.
    if (margins.getMarginEnd() == end) return;
    margins.setMarginEnd(end);
    stack.setLayoutParams(margins);
  }

  private static SpannableStringBuilder withoutInlineMetaSpace(CharSequence source) {
    SpannableStringBuilder builder = new SpannableStringBuilder(source == null ? "" : source);
    InlineMetaSpaceSpan[] spans = builder.getSpans(0, builder.length(), InlineMetaSpaceSpan.class);
    for (InlineMetaSpaceSpan span : spans) {
      int start = builder.getSpanStart(span);
      int end = builder.getSpanEnd(span);
      builder.removeSpan(span);
      // Each marker span is removed and the character it covered is deleted, after checking the
      // range against the current length.
      if (start >= 0 && end > start && end <= builder.length()) builder.delete(start, end);
    }
    return builder;
  }

  /**
   * Used both as the text view's end padding and as the gap in the single-line width check.
   */
  private static final int TEXT_BUBBLE_HORIZONTAL_PADDING_DP = 14;
  private static final char INLINE_META_MARKER = '\u200B';

  private static final class InlineMetaSpaceSpan extends ReplacementSpan {
    private final String label;
    private final TextPaint metaPaint;
    private final Drawable receipt;
    private final int drawableWidth;
    private final int drawableHeight;
    private final int drawablePadding;
    private final int width;
    private final int gap;
    private final boolean drawContent;

    /**
     * Label, paint, text color, end drawable and padding are read once here, so later rebinds of
     * the meta view do not change this span's width or label.
     */
    private InlineMetaSpaceSpan(MessageMetaView source, int gap, boolean drawContent) {
      this.gap = Math.max(1, gap);
      this.drawContent = drawContent;
      CharSequence text = source.getText();
      label = text == null ? "" : text.toString();
      metaPaint = new TextPaint(source.getPaint());
      metaPaint.setColor(source.getCurrentTextColor());
      Drawable[] drawables = source.getCompoundDrawablesRelative();
      receipt = drawables == null ? null : drawables[2];
      drawableWidth = receipt == null ? 0 : Math.max(0, receipt.getIntrinsicWidth());
      drawableHeight = receipt == null ? 0 : Math.max(0, receipt.getIntrinsicHeight());
      // The padding between label and icon counts only when both are present.
      drawablePadding = receipt == null || TextUtils.isEmpty(label)
          ? 0 : source.getCompoundDrawablePadding();
      // Reserved width covers the meta view's padding, its label, the optional receipt and the gap.
      int measuredWidth = source.getPaddingStart() + Math.round(metaPaint.measureText(label))
          + drawablePadding + drawableWidth + source.getPaddingEnd();
      // With zero min and receipt widths the result is measuredWidth plus gap, e.g. 40 + 4 = 44.
      width = MessageMetaView.resolveInlineReservedWidth(measuredWidth, 0, 0, this.gap);
    }

    @Override public int getSize(Paint paint, CharSequence text, int start, int end,
        Paint.FontMetricsInt fm) {
      // Filling fm with the paint's own metrics keeps the marker from changing the line height.
      if (fm != null) {
        Paint.FontMetricsInt source = paint.getFontMetricsInt();
        fm.ascent = source.ascent;
        fm.descent = source.descent;
        fm.top = source.top;
        fm.bottom = source.bottom;
        fm.leading = source.leading;
      }
      return width;
    }

    @Override public void draw(Canvas canvas, CharSequence text, int start, int end,
        float x, int top, int y, int bottom, Paint paint) {
      // Spans that only reserve space draw nothing.
      if (!drawContent) return;

      // When content is drawn, the label starts after the gap, on the text baseline y.
      x += gap;
      if (!TextUtils.isEmpty(label)) {
        canvas.drawText(label, x, y, metaPaint);
        x += metaPaint.measureText(label) + drawablePadding;
      }
      if (receipt == null || drawableWidth <= 0 || drawableHeight <= 0) return;
      // The icon's bottom lines up with the label's descent, and its top sits one intrinsic height
      // above that.
      int bottomPx = y + metaPaint.getFontMetricsInt().descent;
      int topPx = bottomPx - drawableHeight;
      Rect old = receipt.copyBounds();
      receipt.setBounds(Math.round(x), topPx, Math.round(x) + drawableWidth, bottomPx);
      receipt.draw(canvas);
      // The bounds are restored because this drawable is the same object the meta view itself
      // displays.
      receipt.setBounds(old);
    }
  }
}
