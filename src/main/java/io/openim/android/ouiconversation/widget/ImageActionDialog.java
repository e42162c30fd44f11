/*
 * Builds and shows a centered dialog with a title, a subtitle, a primary action, an optional
 * secondary action and a cancel button. Each action button dismisses the dialog before running its
 * callback. Before show, the window is made transparent, limited in width and dimmed behind.
 */
package io.openim.android.ouiconversation.widget;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import io.openim.android.ouiconversation.R;

/** Centered compact action dialog for image messages. */
public final class ImageActionDialog {
  private ImageActionDialog() {}

  /**
   * The secondary button appears only when both secondaryRes and secondaryAction are non-null;
   * otherwise it is hidden. primaryAction is run on click without a null check.
   */
  public static void show(Activity activity, int titleRes,
      int subtitleRes, int primaryRes, Runnable primaryAction,
      Integer secondaryRes, Runnable secondaryAction) {
    // Inflating against a throwaway FrameLayout with attach set to false resolves the root's
    // layout params without adding it anywhere.
    View content = LayoutInflater.from(activity).inflate(
        R.layout.dialog_image_actions, new FrameLayout(activity), false);
    TextView title = content.findViewById(R.id.imageActionTitle);
    TextView subtitle = content.findViewById(R.id.imageActionSubtitle);
    TextView primary = content.findViewById(R.id.imageActionPrimary);
    TextView secondary = content.findViewById(R.id.imageActionSecondary);
    TextView cancel = content.findViewById(R.id.imageActionCancel);
    title.setText(titleRes);
    subtitle.setText(subtitleRes);
    primary.setText(primaryRes);

    Dialog dialog = new Dialog(activity);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    dialog.setContentView(content);
    dialog.setCanceledOnTouchOutside(true);
    primary.setOnClickListener(v -> {
      dialog.dismiss();
      primaryAction.run();
    });
    if (secondaryRes != null && secondaryAction != null) {
      secondary.setText(secondaryRes);
      secondary.setVisibility(View.VISIBLE);
      secondary.setOnClickListener(v -> {
        dialog.dismiss();
        secondaryAction.run();
      });
    } else {
      secondary.setVisibility(View.GONE);
    }
    cancel.setOnClickListener(v -> dialog.dismiss());

    Window window = dialog.getWindow();
    if (window != null) {
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      WindowManager.LayoutParams params = window.getAttributes();
      // Width is the screen width minus 40 dp, capped at 420 dp. For 1080 px at density 3 this
      // gives min(960, 1260) = 960 px.
      params.width = Math.min(
          activity.getResources().getDisplayMetrics().widthPixels - dp(activity, 40),
          dp(activity, 420));
      params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
      params.gravity = Gravity.CENTER;
      params.dimAmount = 0.46f;
      window.setAttributes(params);
      // This flag makes the 0.46 dim amount take effect.
      window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }
    dialog.show();
  }

  private static int dp(Activity activity, int value) {
    return Math.round(value * activity.getResources().getDisplayMetrics().density);
  }
}
