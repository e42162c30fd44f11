/*
 * Shows a circular avatar centered in a frame and, while active, draws two expanding, fading rings
 * from a looping 0-to-1 animator. bind reloads the image only when the uri or name changes, then
 * stores the active flag. sync starts or cancels the animator from that flag, attachment,
 * visibility, window focus and the system animator setting; the attach, focus and visibility
 * callbacks rerun it. onDraw reads the animator's current value, so an active but stopped avatar
 * shows still rings at phases 0 and 0.5.
 */
package io.openim.android.ouiconversation.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import io.openim.android.ouicore.utils.Common;
import io.openim.android.ouicore.widget.AvatarImage;

/** Avatar with a subtle radar pulse that only runs while the view is attached, shown and focused.
 * The default variant draws the avatar at 2/3 of the size; {@code tight=true} draws it at 0.78x
 * with a narrower halo.
 */
public final class LocationPulseAvatar extends FrameLayout {
  private final AvatarImage avatar;
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final boolean tight;
  private final ValueAnimator pulse = ValueAnimator.ofFloat(0f, 1f);
  private boolean active = true;
  private String source = "";

  public LocationPulseAvatar(Context context, int avatarSize) {
    this(context, avatarSize, false);
  }

  public LocationPulseAvatar(Context context, int avatarSize, boolean tight) {
    super(context);
    this.tight = tight;
    setWillNotDraw(false);
    avatar = new AvatarImage(context);
    avatar.setCircle(true);
    // The non-tight size uses integer math: avatarSize 48 gives 48*2/3 = 32, while tight gives
    // 37.44, before Common.dp2px converts it.
    addView(avatar, new LayoutParams(Common.dp2px(tight ? avatarSize * 0.78f : avatarSize * 2 / 3), Common.dp2px(tight ? avatarSize * 0.78f : avatarSize * 2 / 3),
        Gravity.CENTER));

    pulse.setDuration(2400);
    pulse.setRepeatCount(ValueAnimator.INFINITE);
    pulse.setInterpolator(new LinearInterpolator());
    pulse.addUpdateListener(animation -> invalidate());
  }

  public void bind(String uri, String name, boolean active) {
    String next = uri + "|" + name;
    if (!next.equals(source)) {
      source = next;
      avatar.load(uri, name);
    }
    this.active = active;
    sync();
  }

  private void sync() {
    // ValueAnimator.areAnimatorsEnabled exists only from API 26, so older releases assume
    // animation is on.
    boolean motion = Build.VERSION.SDK_INT < 26 || ValueAnimator.areAnimatorsEnabled();
    boolean visible = active && isAttachedToWindow() && isShown() && hasWindowFocus() && motion;
    // The isStarted check keeps a running pulse from jumping back to phase 0 on every sync.
    if (visible && !pulse.isStarted()) pulse.start();
    else if (!visible) pulse.cancel();
    invalidate();
  }

  @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); sync(); }
  @Override protected void onDetachedFromWindow() { pulse.cancel(); super.onDetachedFromWindow(); }
  @Override public void onWindowFocusChanged(boolean hasWindowFocus) { super.onWindowFocusChanged(hasWindowFocus); sync(); }
  /**
   * Field initializers run only after super(context) returns, so a visibility callback during
   * superclass construction would see pulse as null; the check skips sync in that case.
   */
  @Override protected void onVisibilityChanged(View changedView, int visibility) { super.onVisibilityChanged(changedView, visibility); if (pulse != null) sync(); }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (!active) return;
    float phase = pulse.isStarted() ? (float) pulse.getAnimatedValue() : 0f;
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(Common.dp2px(1));
    for (int i = 0; i < 2; i++) {
      // The two rings sit half a cycle apart. With width 96px and phase 0.25, ring 0 has p 0.25,
      // radius 96*(0.34+0.04) = 36.48 and alpha 45; ring 1 has p 0.75, radius 44.16 and alpha 15.
      float p = (phase + i * 0.5f) % 1f;
      paint.setColor(0xFF1687FF);
      // setColor also resets the alpha, so the fading alpha has to be applied after it.
      paint.setAlpha((int) ((1f - p) * 60));
      float r = getWidth() * ((tight ? 0.40f : 0.34f) + p * (tight ? 0.09f : 0.16f));
      canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, paint);
    }
  }
}
