/*
 * Photo view for a preview sheet. It scales tall images to fill the width and lets a one-finger
 * vertical drag pan them inside the view. dispatchTouchEvent runs before PhotoView's own gesture
 * handling. When the image overflows vertically, it claims vertical drags, cancels the base
 * gesture, moves the supplementary matrix directly, and briefly blocks view taps afterwards.
 * Scaling work is posted so it runs after layout. configuredDrawable and the stored sizes record
 * what was last scaled, so the work is not repeated.
 */
package io.openim.android.ouiconversation.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.ImageView;

import com.luck.picture.lib.photoview.OnViewTapListener;
import com.luck.picture.lib.photoview.PhotoView;

/** Photo view whose vertical drags pan tall images; taps are ignored right after a drag. */
public final class HalfSheetPreviewPhotoView extends PhotoView {
  private final int touchSlop;
  /**
   * Reused buffer for reading and writing the supplementary matrix during drags.
   */
  private final Matrix dragMatrix = new Matrix();
  private float downX;
  private float downY;
  private float lastY;
  /**
   * True from the moment a drag is claimed until the gesture goes up or is cancelled.
   */
  private boolean verticalDrag;
  /**
   * Stays true for 120 ms after a drag ends, so the release is not taken as a tap.
   */
  private boolean suppressViewTap;
  /**
   * Drawable and content size last handled by applyLongImageScale; clearing configuredDrawable
   * forces a rescale.
   */
  private Drawable configuredDrawable;
  private int configuredWidth;
  private int configuredHeight;

  public HalfSheetPreviewPhotoView(Context context) {
    super(context);
    touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
  }

  public HalfSheetPreviewPhotoView(Context context, AttributeSet attrs) {
    super(context, attrs);
    touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
  }

  public HalfSheetPreviewPhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
  }

  @Override public void setScaleType(ImageView.ScaleType scaleType) {
    super.setScaleType(scaleType);
    scheduleLongImageScale();
  }

  @Override public void setImageDrawable(Drawable drawable) {
    // Cleared before super so the new image is rescaled, even when it is the same object.
    configuredDrawable = null;
    super.setImageDrawable(drawable);
    scheduleLongImageScale();
  }

  @Override public void setOnViewTapListener(OnViewTapListener listener) {
    if (listener == null) {
      super.setOnViewTapListener(null);
      return;
    }
    // Wraps the listener so taps are dropped while suppressViewTap is set.
    super.setOnViewTapListener((view, tapX, tapY) -> {
      if (!suppressViewTap) listener.onViewTap(view, tapX, tapY);
    });
  }

  @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    super.onSizeChanged(width, height, oldWidth, oldHeight);
    if (width != oldWidth || height != oldHeight) {
      configuredDrawable = null;
      scheduleLongImageScale();
    }
  }

  @Override protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Posting a layout request gives onMeasure another pass once the root view has a height.
    post(this::requestLayout);
  }

  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Caps the height at the root view's height when the spec asks for more. A view that is its
    // own root, or a root with no height yet, keeps the spec unchanged.
    int rootHeight = getRootView() == this ? 0 : getRootView().getHeight();
    int measuredHeight = rootHeight > 0 && MeasureSpec.getSize(heightMeasureSpec) > rootHeight
        ? MeasureSpec.makeMeasureSpec(rootHeight, MeasureSpec.EXACTLY)
        : heightMeasureSpec;
    super.onMeasure(widthMeasureSpec, measuredHeight);
  }

  @Override public boolean dispatchTouchEvent(MotionEvent event) {
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        downX = event.getX();
        lastY = downY = event.getY();
        verticalDrag = false;
        // Parents are blocked from taking the gesture at first. They get it back only when a
        // horizontal move wins.
        disallowParentIntercept(true);
        break;
      case MotionEvent.ACTION_MOVE:
        if (event.getPointerCount() == 1) {
          float dy = event.getY() - downY;
          float dx = event.getX() - downX;
          // A drag is claimed when vertical travel exceeds both the slop and the horizontal travel
          // and the image is taller than the view. With a 24 px slop, a move of dy 30 and dx 10
          // qualifies.
          if (!verticalDrag && Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)
              && hasVerticalOverflow()) {
            verticalDrag = true;
            suppressViewTap = true;
            // A synthetic cancel ends PhotoView's current gesture, so it does not also move the
            // image.
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            disallowParentIntercept(true);
          }
          if (verticalDrag) {
            moveImageVertically(event.getY() - lastY);
            lastY = event.getY();
            // Claimed moves are consumed here and never reach PhotoView.
            return true;
          }
          // A clear horizontal move hands the gesture back to the parent.
          if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
            disallowParentIntercept(false);
          }
        }
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        disallowParentIntercept(false);
        if (verticalDrag) {
          verticalDrag = false;
          postDelayed(() -> suppressViewTap = false, 120L);
          // The up or cancel that ends a drag is also consumed; the tap block lifts after 120 ms.
          return true;
        }
        break;
      default:
        break;
    }
    return super.dispatchTouchEvent(event);
  }

  private boolean hasVerticalOverflow() {
    RectF rect = getDisplayRect();
    // One pixel of tolerance keeps rounding from counting as overflow.
    return rect != null && rect.height() > getHeight() + 1f;
  }

  private void moveImageVertically(float dy) {
    RectF rect = getDisplayRect();
    if (rect == null) return;
    // Clamps the move so the image edges never come inside the view edges. With the top at -50 and
    // dy 80, dy becomes 50, bringing the top to 0. Moves under half a pixel are skipped.
    if (dy > 0f && rect.top + dy > 0f) dy = -rect.top;
    else if (dy < 0f && rect.bottom + dy < getHeight()) dy = getHeight() - rect.bottom;
    if (Math.abs(dy) < 0.5f) return;
    getSuppMatrix(dragMatrix);
    dragMatrix.postTranslate(0f, dy);
    setSuppMatrix(dragMatrix);
  }

  private void disallowParentIntercept(boolean disallow) {
    ViewParent parent = getParent();
    if (parent != null) parent.requestDisallowInterceptTouchEvent(disallow);
  }

  private void scheduleLongImageScale() {
    post(this::applyLongImageScale);
  }

  private void applyLongImageScale() {
    Drawable drawable = getDrawable();
    int availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
    int availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
    if (drawable == null || availableWidth <= 0 || availableHeight <= 0
        || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) return;
    if (drawable == configuredDrawable && availableWidth == configuredWidth
        && availableHeight == configuredHeight) return;
    configuredDrawable = drawable;
    configuredWidth = availableWidth;
    configuredHeight = availableHeight;
    float imageRatio = drawable.getIntrinsicHeight() / (float) drawable.getIntrinsicWidth();
    float viewRatio = availableHeight / (float) availableWidth;
    // Only images more than 2% taller, relative to width, than the view are rescaled. A 1000x3000
    // image has ratio 3.0, against about 1.78 for a 1080x1920 view.
    if (imageRatio <= viewRatio * 1.02f) return;
    super.setScaleType(ImageView.ScaleType.FIT_CENTER);
    RectF rect = getDisplayRect();
    // If PhotoView has not computed the displayed rect yet, the marker is cleared and the work is
    // retried on a later frame.
    if (rect == null || rect.width() <= 0f) {
      configuredDrawable = null;
      post(this::applyLongImageScale);
      return;
    }
    // This scale makes the fitted image span the full width. A fitted width of 540 in a 1080 px
    // view gives 2.0, so the levels are 1, 2 and 6, and the image opens at 2x centered.
    float scale = availableWidth / rect.width();
    if (scale <= 1.01f) return;
    setScaleLevels(1f, Math.max(1.75f, scale), Math.max(3f, scale * 3f));
    setScale(scale, getWidth() / 2f, getHeight() / 2f, false);
    setAllowParentInterceptOnEdge(true);
  }
}
