/*
 * Starts and stops a single rotation animator from four lifecycle hooks, all routed through
 * updateRotation. The image spins only when it is asked to, is attached, and its window is
 * visible. The animator exists only while spinning and is discarded rather than paused when
 * stopped.
 */
package io.openim.android.ouiconversation.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.widget.AppCompatImageView;

/** Image that spins clockwise while it is shown in a visible window. */
public final class ClockwiseStatusSpinner extends AppCompatImageView {
  /**
   * Null whenever the image is not spinning; non-null means an endless rotation is running.
   */
  private ObjectAnimator rotationAnimator;

  public ClockwiseStatusSpinner(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    updateRotation(isShown());
  }

  @Override public void onVisibilityAggregated(boolean isVisible) {
    super.onVisibilityAggregated(isVisible);
    updateRotation(isVisible);
  }

  @Override protected void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);
    updateRotation(visibility == VISIBLE && isShown());
  }

  @Override protected void onDetachedFromWindow() {
    // Stopping here cancels the running animator when the view leaves its window.
    updateRotation(false);
    super.onDetachedFromWindow();
  }

  private void updateRotation(boolean shouldSpin) {
    // Every stop cancels and drops the animator and resets the angle to 0, so the next start
    // begins upright.
    if (!shouldSpin || !isAttachedToWindow() || getWindowVisibility() != VISIBLE) {
      if (rotationAnimator != null) {
        rotationAnimator.cancel();
        rotationAnimator = null;
      }
      setRotation(0f);
      return;
    }
    // Repeated visible callbacks neither restart nor stack animators.
    if (rotationAnimator != null) return;
    // One full clockwise turn every 900 ms at constant speed, repeated forever.
    rotationAnimator = ObjectAnimator.ofFloat(this, View.ROTATION, 0f, 360f);
    rotationAnimator.setDuration(900L);
    rotationAnimator.setInterpolator(new LinearInterpolator());
    rotationAnimator.setRepeatCount(ObjectAnimator.INFINITE);
    rotationAnimator.setRepeatMode(ObjectAnimator.RESTART);
    rotationAnimator.start();
  }
}
