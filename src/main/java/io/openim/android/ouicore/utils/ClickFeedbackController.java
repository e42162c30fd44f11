/*
 * Plays a keyboard-tap haptic when a touch stream forwarded from an activity ends as a tap on a
 * clickable view. The caller must pass each event of a gesture in order. DOWN hit-tests the decor
 * view for a target and MOVE marks the gesture as a drag once it exceeds the touch slop. UP gives
 * feedback only for an undragged, short tap that ends inside a target which is still enabled and
 * clickable. UP and CANCEL both reset the per-gesture state.
 */
package io.openim.android.ouicore.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;

public final class ClickFeedbackController {
    private final Activity activity;
    private final int touchSlop;

    /**
     * Per-gesture state, valid from ACTION_DOWN until the next UP or CANCEL.
     */
    private View downTarget;
    private float downRawX;
    private float downRawY;
    private boolean moved;

    public ClickFeedbackController(Activity activity) {
        this.activity = activity;
        this.touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
    }

    public void onTouchEvent(MotionEvent event) {
        // Events arriving while the activity finishes are ignored.
        if (null == event || activity.isFinishing()) {
            return;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                moved = false;
                downTarget = findClickableTarget(activity.getWindow().getDecorView(),
                        (int) downRawX, (int) downRawY);
                /* 文本输入区承担系统震动会影响输入体验，不属于明确点击反馈范围。 */
                if (downTarget instanceof EditText) {
                    downTarget = null;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float deltaX = event.getRawX() - downRawX;
                float deltaY = event.getRawY() - downRawY;
                // Squared distances avoid a square root: with a slop of 8 px the threshold is 64,
                // and a move of (6, 6) gives 72, which marks a drag.
                if (deltaX * deltaX + deltaY * deltaY > touchSlop * touchSlop) {
                    moved = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!moved
                        && null != downTarget
                        && event.getEventTime() - event.getDownTime() < ViewConfiguration.getLongPressTimeout()
                        && contains(downTarget, (int) event.getRawX(), (int) event.getRawY())
                        && downTarget.isEnabled()
                        && downTarget.isClickable()) {
                    downTarget.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }
                clear();
                break;
            case MotionEvent.ACTION_CANCEL:
                clear();
                break;
        }
    }

    private View findClickableTarget(View view, int rawX, int rawY) {
        if (null == view || view.getVisibility() != View.VISIBLE || !contains(view, rawX, rawY)) {
            return null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are scanned from last to first, so the child drawn on top wins where views
            // overlap, and a clickable descendant is preferred over its clickable parent.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View target = findClickableTarget(group.getChildAt(i), rawX, rawY);
                if (null != target) {
                    return target;
                }
            }
        }
        // A view with no clickable child returns itself only if it is clickable and enabled;
        // otherwise null lets the search continue with siblings or fall back to the parent.
        return view.isClickable() && view.isEnabled() ? view : null;
    }

    private boolean contains(View view, int rawX, int rawY) {
        Rect bounds = new Rect();
        // False when the view is entirely clipped or not shown, so hidden views never become
        // targets.
        return view.getGlobalVisibleRect(bounds) && bounds.contains(rawX, rawY);
    }

    private void clear() {
        downTarget = null;
        moved = false;
    }
}
