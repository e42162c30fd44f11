package io.openim.android.ouicore.widget;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view for full-screen pictures: the picture is fitted into the view, and can be zoomed with
 * two fingers (1x to 4x) or by double tap (1x / 2.5x), and moved with one finger while zoomed.
 * A single tap is a click. canScrollHorizontally / canScrollVertically tell a pager or a
 * swipe-to-close gesture whether the picture still has room to move, so they take over only at
 * its edges.
 */
public class PinchImageView extends AppCompatImageView {
    /**
     * No gesture, or a single tap so far.
     */
    public static final int PINCH_MODE_FREE = 0;
    /**
     * One finger moving a zoomed picture.
     */
    public static final int PINCH_MODE_SCROLL = 1;
    /**
     * Two fingers zooming.
     */
    public static final int PINCH_MODE_SCALE = 2;

    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2.5f;

    /**
     * Fits the picture into the view; recomputed on size or picture changes.
     */
    private final Matrix baseMatrix = new Matrix();
    /**
     * The user's zoom and movement, applied after baseMatrix.
     */
    private final Matrix outerMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final Matrix animationStart = new Matrix();
    private final Matrix rectMatrix = new Matrix();
    private final RectF rect = new RectF();
    private final float[] values = new float[9];

    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private ValueAnimator zoomAnimator;
    private int pinchMode = PINCH_MODE_FREE;

    public PinchImageView(Context context) {
        this(context, null);
    }

    public PinchImageView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PinchImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setScaleType(ScaleType.MATRIX);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (pinchMode == PINCH_MODE_FREE) performLongClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float target = getScale() > 1.01f ? 1f : DOUBLE_TAP_SCALE;
                animateZoom(target, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                    float distanceY) {
                if (scaleDetector.isInProgress() || getScale() <= 1.01f) return false;
                pinchMode = PINCH_MODE_SCROLL;
                outerMatrix.postTranslate(-distanceX, -distanceY);
                fixBounds();
                applyMatrix();
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context,
            new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScaleBegin(ScaleGestureDetector detector) {
                    cancelZoomAnimation();
                    pinchMode = PINCH_MODE_SCALE;
                    disallowParentIntercept(true);
                    return true;
                }

                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    scaleBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                    return true;
                }
            });
    }

    /**
     * The current gesture: PINCH_MODE_FREE, PINCH_MODE_SCROLL or PINCH_MODE_SCALE.
     */
    public int getPinchMode() {
        return pinchMode;
    }

    /**
     * The zoom the user applied: 1 when the picture is fitted.
     */
    public float getScale() {
        outerMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        // Fitting and zooming are done with the image matrix; other scale types are ignored.
    }

    @Override
    public void setImageDrawable(@Nullable Drawable drawable) {
        super.setImageDrawable(drawable);
        // The superclass constructor sets the drawable before the fields exist.
        if (outerMatrix != null) resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    @Override
    protected void onDetachedFromWindow() {
        cancelZoomAnimation();
        super.onDetachedFromWindow();
    }

    private void resetZoom() {
        cancelZoomAnimation();
        outerMatrix.reset();
        updateBaseMatrix();
        applyMatrix();
    }

    private void updateBaseMatrix() {
        baseMatrix.reset();
        Drawable drawable = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawable == null || viewWidth <= 0 || viewHeight <= 0) return;
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        if (width <= 0 || height <= 0) {
            // A drawable without size (a colour or a placeholder) fills the view.
            return;
        }
        baseMatrix.setRectToRect(new RectF(0, 0, width, height),
            new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
    }

    private void applyMatrix() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(outerMatrix);
        setImageMatrix(drawMatrix);
    }

    /**
     * Where the picture is drawn, in view coordinates; false when there is no sized picture.
     */
    private boolean imageRect(RectF out) {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0
            || drawable.getIntrinsicHeight() <= 0) {
            return false;
        }
        out.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        rectMatrix.set(baseMatrix);
        rectMatrix.postConcat(outerMatrix);
        rectMatrix.mapRect(out);
        return true;
    }

    private void scaleBy(float factor, float focusX, float focusY) {
        float current = getScale();
        float next = Math.max(1f, Math.min(current * factor, MAX_SCALE));
        float actual = next / current;
        outerMatrix.postScale(actual, actual, focusX, focusY);
        fixBounds();
        applyMatrix();
    }

    /**
     * Keeps the picture covering the view where it is larger than the view, and centred where it
     * is smaller.
     */
    private void fixBounds() {
        if (!imageRect(rect)) return;
        float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float dx = 0f;
        float dy = 0f;
        if (rect.width() <= viewWidth) {
            dx = (viewWidth - rect.width()) / 2f - rect.left;
        } else if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < viewWidth) {
            dx = viewWidth - rect.right;
        }
        if (rect.height() <= viewHeight) {
            dy = (viewHeight - rect.height()) / 2f - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < viewHeight) {
            dy = viewHeight - rect.bottom;
        }
        if (dx != 0f || dy != 0f) outerMatrix.postTranslate(dx, dy);
    }

    private void animateZoom(float target, float focusX, float focusY) {
        cancelZoomAnimation();
        float start = getScale();
        if (Math.abs(start - target) < 0.001f) return;
        animationStart.set(outerMatrix);
        zoomAnimator = ValueAnimator.ofFloat(start, target);
        zoomAnimator.setDuration(220L);
        zoomAnimator.setInterpolator(new DecelerateInterpolator());
        zoomAnimator.addUpdateListener(animation -> {
            float scale = (float) animation.getAnimatedValue();
            outerMatrix.set(animationStart);
            outerMatrix.postScale(scale / start, scale / start, focusX, focusY);
            fixBounds();
            applyMatrix();
        });
        zoomAnimator.start();
    }

    private void cancelZoomAnimation() {
        if (zoomAnimator != null) {
            zoomAnimator.cancel();
            zoomAnimator = null;
        }
    }

    private void disallowParentIntercept(boolean disallow) {
        ViewParent parent = getParent();
        if (parent != null) parent.requestDisallowInterceptTouchEvent(disallow);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        if (getScale() <= 1.01f || !imageRect(rect)) return false;
        float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        return direction > 0 ? rect.right > viewWidth + 0.5f : rect.left < -0.5f;
    }

    @Override
    public boolean canScrollVertically(int direction) {
        if (getScale() <= 1.01f || !imageRect(rect)) return false;
        float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        return direction > 0 ? rect.bottom > viewHeight + 0.5f : rect.top < -0.5f;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pinchMode = PINCH_MODE_FREE;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                pinchMode = PINCH_MODE_SCALE;
                disallowParentIntercept(true);
                break;
            default:
                break;
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            pinchMode = PINCH_MODE_FREE;
            disallowParentIntercept(false);
        }
        return true;
    }
}
