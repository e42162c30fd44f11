/*
 * Static helper that removes padding and spacing from a text view showing only emoji and caps its
 * width at 72% of the screen. For the emoji library's text view, it also sets the glyph size from
 * a count-based size policy.
 */
package io.openim.android.ouiconversation.widget;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.vanniktech.emoji.EmojiTextView;

import io.openim.android.ouiconversation.utils.MessageTextLayoutPolicy;

/** Applies the layout for standalone emoji messages. */
public final class EmojiMessageStyle {
  private EmojiMessageStyle() {}

  public static void applyStandalone(TextView view, int emojiCount) {
    // Negative counts leave the view unchanged.
    if (emojiCount < 0) return;
    float density = view.getResources().getDisplayMetrics().density;
    int rawScreenWidth = view.getResources().getDisplayMetrics().widthPixels;
    view.setMinHeight(0);
    view.setIncludeFontPadding(false);
    view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    view.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
    view.setLetterSpacing(0f);
    // Four or more emoji tighten line spacing by one dp, rounded to whole pixels.
    view.setLineSpacing(emojiCount >= 4 ? -Math.round(density) : 0f, 1f);
    view.setPadding(0, 0, 0, 0);
    view.setMaxWidth(Math.round(rawScreenWidth * 0.72f));
    if (view instanceof EmojiTextView) {
      // The sp size is converted to pixels and capped at 68% of the screen width. For example, 48
      // sp at a scaled density of 3 is 144 px, well under the 734 px cap on a 1080 px screen.
      int size = Math.round(TypedValue.applyDimension(
          TypedValue.COMPLEX_UNIT_SP,
          MessageTextLayoutPolicy.resolveEmojiSizeSp(emojiCount),
          view.getResources().getDisplayMetrics()));
      ((EmojiTextView) view).setEmojiSize(Math.min(size, Math.round(rawScreenWidth * 0.68f)), false);
    }
  }
}
