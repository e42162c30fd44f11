/*
 * A ConstraintLayout that turns the root view of its host activity into a draggable bottom sheet.
 * On attach it makes the activity window full-width, bottom-gravity, dimmed and transparent at a
 * collapsed height, then slides the view up from off-screen. A vertical drag that begins in the
 * top 112 dp resizes the window between collapsed and expanded heights; dragging past the
 * collapsed height moves the view down and fades the dim. On release, offset and fling velocity
 * choose dismissal (slide out, then finish the activity with no transition) or settling at one of
 * the two heights, driven by one ValueAnimator kept in settleAnimator. Drags are detected in
 * onInterceptTouchEvent when a child takes the touch, and in onTouchEvent when none does.
 */
package io.openim.android.ouiconversation.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;

import androidx.constraintlayout.widget.ConstraintLayout;

public final class BottomSheetMediaPickerLayout extends ConstraintLayout {
    /**
     * Duration of the settle animation back to the collapsed or expanded height.
     */
    private static final long SETTLE_DURATION_MS = 220;

    /**
     * Minimum vertical travel, in pixels, before a touch counts as a sheet drag.
     */
    private final int touchSlop;
    /**
     * Posted so it runs after the first layout, when getHeight() is known; it does nothing once
     * the view is detached or dismissing.
     */
    private final Runnable entryRunnable = () -> {
        if (!isAttachedToWindow() || this.dismissing) return;
        applyBottomSheetWindow();
        animateEntryIfNeeded();
    };
    /**
     * Screen coordinates are used because resizing the window during a drag would shift
     * view-relative coordinates under the finger.
     */
    private float dragStartRawX, dragStartRawY;
    /**
     * Window height at drag start; applyDrag offsets from it.
     */
    private int dragStartHeight;
    private int collapsedHeight;
    private int expandedHeight;
    /**
     * True when the touch began in the top band; dragging becomes true only after the slop check
     * passes.
     */
    private boolean dragCandidate;
    private boolean dragging;
    /**
     * Makes the entry slide run once per attach, and a drag that starts early cancels it.
     */
    private boolean entryAnimated;
    /**
     * While set, every touch is consumed and the entry runnable does nothing.
     */
    private boolean dismissing;
    private Activity hostActivity;
    private VelocityTracker velocityTracker;
    private ValueAnimator settleAnimator;

    public BottomSheetMediaPickerLayout(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public BottomSheetMediaPickerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public BottomSheetMediaPickerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * State is reset here, so a view that is attached again slides in again.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        hostActivity = findActivity(getContext());
        dismissing = false;
        entryAnimated = false;
        setVisibility(View.VISIBLE);
        applyBottomSheetWindow();
        // Start off-screen; the entry animation slides the sheet up.
        setTranslationY(getResources().getDisplayMetrics().heightPixels);
        post(entryRunnable);
    }

    /**
     * Pending entry, animators and the velocity tracker are released so nothing touches the window
     * after detach.
     */
    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(entryRunnable);
        cancelMotionAnimations();
        completeDrag();
        hostActivity = null;
        super.onDetachedFromWindow();
    }

    /**
     * Collapsed height is 64% of the screen, at least 420 dp, at most screen minus 72 dp; at
     * density 3 on a 2400 px screen that is min(2184, max(1260, 1536)) = 1536, and expanded is
     * max(1536, 2400 − 96) = 2304.
     */
    private void applyBottomSheetWindow() {
        Activity activity = hostActivity == null ? findActivity(getContext()) : hostActivity;
        if (activity == null || activity.isFinishing()) return;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        collapsedHeight = Math.min(screenHeight - dp(72),
                Math.max(dp(420), Math.round(screenHeight * 0.64f)));
        expandedHeight = Math.max(collapsedHeight, screenHeight - dp(32));
        Window window = activity.getWindow();
        // The sheet draws its own surface; the window itself stays transparent.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Keep an already expanded height; otherwise start collapsed.
        if (!dragging && lp.height != expandedHeight) {
            lp.height = collapsedHeight;
        }
        lp.gravity = Gravity.BOTTOM;
        lp.dimAmount = 0.32f;
        window.setAttributes(lp);
        activity.setFinishOnTouchOutside(true);
    }

    /**
     * Needs a laid-out height; the slide starts from the screen-height offset set in
     * onAttachedToWindow.
     */
    private void animateEntryIfNeeded() {
        if (entryAnimated || getHeight() <= 0) return;
        entryAnimated = true;
        animate().translationY(0f).setDuration(240).setInterpolator(new DecelerateInterpolator()).start();
    }

    /**
     * Returning true steals the remaining gesture from the child, so later moves arrive in
     * onTouchEvent.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (dismissing) return true;
        // Only gestures starting in the top band of the sheet can become sheet drags.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                beginPotentialDrag(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragCandidate) {
                    float dx = ev.getRawX() - dragStartRawX;
                    float dy = ev.getRawY() - dragStartRawY;
                    // Needs more vertical than horizontal travel, so sideways swipes stay with the
                    // children.
                    if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) {
                        removeCallbacks(entryRunnable);
                        entryAnimated = true;
                        cancelMotionAnimations();
                        dragStartHeight = currentWindowHeight();
                        // Rebases the start so the first applyDrag reproduces the current offset
                        // with no jump: a translation of 82 px puts the start 100 px above the
                        // finger, and 100 × 0.82 = 82.
                        dragStartRawY = ev.getRawY() - getTranslationY() / 0.82f;
                        dragging = true;
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                recycleVelocityTracker();
                dragCandidate = false;
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dismissing) return true;
        addVelocity(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // With no child handling the touch, moves skip onInterceptTouchEvent, so the same
                // slop check runs here to start a drag from the top band.
                if (!dragging && !(dragCandidate && onInterceptTouchEvent(event))) {
                    return super.onTouchEvent(event);
                }
                // dy is positive downward, so dragging down shrinks the window.
                applyDrag(event.getRawY() - dragStartRawY);
                return true;
            // A fling needs the velocity tracker, which completeDrag or settleTo later releases.
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    finishDrag(resolveYVelocity());
                    return true;
                }
                recycleVelocityTracker();
                return super.onTouchEvent(event);
            // A cancelled gesture has no usable velocity, so it settles to whichever height is
            // nearer.
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    settleTo(nearestHeight());
                    return true;
                }
                recycleVelocityTracker();
                return super.onTouchEvent(event);
        }
        // Returning true for ACTION_DOWN keeps the rest of the gesture coming to this view.
        return true;
    }

    private void beginPotentialDrag(MotionEvent event) {
        // getY is relative to the view, so only touches within 112 dp of the sheet's top can start
        // a drag.
        dragCandidate = event.getY() <= dp(112);
        dragging = false;
        dragStartRawX = event.getRawX();
        dragStartRawY = event.getRawY();
        dragStartHeight = currentWindowHeight();
        recycleVelocityTracker();
        velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);
    }

    private void addVelocity(MotionEvent event) {
        if (velocityTracker != null) {
            velocityTracker.addMovement(event);
        }
    }

    /**
     * With collapsed 1536 and expanded 2304, starting at 2304 and dragging down 1000 px asks for
     * 1304, which is clamped to 1536; the 768 px overscroll is subtracted, leaving 232 px, which
     * is shown as a 190 px translation.
     */
    private void applyDrag(float dy) {
        int desired = Math.round(dragStartHeight - dy);
        int bounded = Math.max(collapsedHeight, Math.min(expandedHeight, desired));
        setWindowHeight(bounded);
        // Once the window is back at its collapsed height, the rest of the drag
        // moves the sheet down towards dismissal.
        float overscroll = Math.max(0, dragStartHeight - collapsedHeight);
        float dismissDrag = Math.max(0, dy - overscroll);
        setTranslationY(dismissDrag * 0.82f);
        updateDimForDismissProgress();
    }

    /**
     * Velocity is in pixels per second, with negative meaning upward. A sheet is dismissed past
     * max(84 dp, 18% of its height), or past 20 dp with a downward fling above 1300; otherwise a
     * fast fling picks a height, and a slow release picks by the midpoint, so 2000 against a
     * midpoint of 1920 expands.
     */
    private void finishDrag(float velocityY) {
        boolean dismiss = getTranslationY() > Math.max(dp(84), getHeight() * 0.18f)
                || (getTranslationY() > dp(20) && velocityY > 1300f);
        if (dismiss) {
            animateDismiss();
            return;
        }
        int current = currentWindowHeight();
        int target = velocityY < -950f ? expandedHeight
                : velocityY > 950f ? collapsedHeight
                : (current >= (collapsedHeight + expandedHeight) / 2
                ? expandedHeight : collapsedHeight);
        settleTo(target);
    }

    /**
     * Same midpoint rule as a slow release in finishDrag.
     */
    private int nearestHeight() {
        int current = currentWindowHeight();
        return current >= (collapsedHeight + expandedHeight) / 2
                ? expandedHeight : collapsedHeight;
    }

    /**
     * Height and translation are interpolated together, so the sheet returns to zero offset as it
     * reaches its target height.
     */
    private void settleTo(int targetHeight) {
        cancelMotionAnimations();
        int startHeight = currentWindowHeight();
        float startY = getTranslationY();
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(SETTLE_DURATION_MS);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(a -> {
            float p = (float) a.getAnimatedValue();
            setWindowHeight(Math.round(startHeight + (targetHeight - startHeight) * p));
            setTranslationY(startY * (1f - p));
            updateDimForDismissProgress();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                settleAnimator = null;
                setTranslationY(0f);
                completeDrag();
                updateDimForDismissProgress();
            }
        });
        settleAnimator = animator;
        animator.start();
    }

    /**
     * Outside-touch finishing and window animations are turned off first so that only this
     * slide-out is shown.
     */
    private void animateDismiss() {
        if (dismissing) return;
        cancelMotionAnimations();
        dismissing = true;
        completeDrag();
        Activity activity = hostActivity;
        if (activity != null) {
            activity.setFinishOnTouchOutside(false);
            activity.getWindow().setWindowAnimations(0);
        }
        // Sliding by at least the larger of view and window height takes the sheet fully
        // off-screen.
        int start = Math.max(getHeight(), currentWindowHeight());
        float y = getTranslationY();
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(190);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(a -> {
            float p = (float) a.getAnimatedValue();
            setTranslationY(resolveDismissTranslation(y, start, p));
            updateDimForDismissProgress();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                settleAnimator = null;
                setVisibility(View.INVISIBLE);
                finishHostWithoutWindowAnimation();
            }
        });
        settleAnimator = animator;
        animator.start();
    }

    // Moves from the current offset to at least the full height as progress goes from 0 to 1.
    static float resolveDismissTranslation(float currentTranslationY,
                                           int fullHeight,
                                           float progress) {
        // From 190 px toward a full height of 1536, progress 0.5 gives 190 + 1346 × 0.5 = 863; an
        // offset already beyond the full height stays as it is.
        float floor = Math.max(currentTranslationY, fullHeight);
        float bounded = Math.max(0f, Math.min(1f, progress));
        return currentTranslationY + (floor - currentTranslationY) * bounded;
    }

    /**
     * Listeners are removed before cancel because ValueAnimator.cancel still calls onAnimationEnd,
     * which would otherwise finish a drag or finish the activity.
     */
    private void cancelMotionAnimations() {
        animate().cancel();
        if (settleAnimator != null) {
            settleAnimator.removeAllListeners();
            settleAnimator.removeAllUpdateListeners();
            settleAnimator.cancel();
            settleAnimator = null;
        }
    }

    /**
     * Skips unchanged heights to avoid needless window attribute updates on every move.
     */
    private void setWindowHeight(int height) {
        if (hostActivity == null || hostActivity.isFinishing()) return;
        Window window = hostActivity.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        if (lp.height == height) return;
        lp.height = height;
        lp.gravity = Gravity.BOTTOM;
        window.setAttributes(lp);
    }

    /**
     * MATCH_PARENT and WRAP_CONTENT are negative constants, so any non-positive height is treated
     * as collapsed.
     */
    private int currentWindowHeight() {
        if (hostActivity == null) return collapsedHeight;
        int height = hostActivity.getWindow().getAttributes().height;
        return height > 0 ? height : collapsedHeight;
    }

    /**
     * Dim fades in step with the offset: a translation of half the view height gives 0.32 × 0.5 =
     * 0.16.
     */
    private void updateDimForDismissProgress() {
        if (hostActivity == null) return;
        float progress = getHeight() <= 0 ? 0f : Math.min(1f, getTranslationY() / getHeight());
        Window window = hostActivity.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.dimAmount = 0.32f * (1f - progress);
        window.setAttributes(lp);
    }

    private float resolveYVelocity() {
        if (velocityTracker == null) return 0f;
        // 1000 sets the units to pixels per second, matching the thresholds in finishDrag.
        velocityTracker.computeCurrentVelocity(1000);
        return velocityTracker.getYVelocity();
    }

    private void completeDrag() {
        dragging = false;
        dragCandidate = false;
        recycleVelocityTracker();
    }

    private void finishHostWithoutWindowAnimation() {
        Activity activity = hostActivity;
        if (activity == null || activity.isFinishing()) {
            return;
        }
        activity.getWindow().setWindowAnimations(0);
        activity.finish();
        // Called right after finish so the activity's exit transition is suppressed.
        activity.overridePendingTransition(0, 0);
    }

    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /**
     * Unwraps wrappers such as a themed context until the activity is found; a context that is not
     * a ContextWrapper gives null.
     */
    private Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private int dp(int value) {
        // Converts dp to whole pixels using the display density.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
