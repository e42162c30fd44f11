/*
 * Adds a light haptic tick to completed single-pointer taps across an activity by wrapping its
 * window callback, so no single view needs its own listener. Each touch event is classified before
 * the window dispatches it. The tick plays on the decor view afterwards, and only when the gesture
 * tracker's finish reports a tap. A second pointer, a cancel, or losing the tracked pointer
 * abandons the gesture.
 */
package io.openim.android.ouicore.utils;

import android.app.Activity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;

import androidx.appcompat.view.WindowCallbackWrapper;

/**
 * Wraps the activity window callback so that a completed tap triggers
 * haptic feedback on the decor view.
 */
public final class GlobalTapFeedback {
    /**
     * Upper bound on tap duration in milliseconds; install caps it further by the long-press
     * timeout before handing it to the tracker.
     */
    private static final long IOS_TAP_DURATION_LIMIT_MS = 650L;

    private GlobalTapFeedback() {
    }

    /**
     * Skips a window with no callback, or one whose current callback is already a
     * FeedbackWindowCallback, so a repeated call does not stack a second wrapper on top of the
     * first.
     */
    public static void install(Activity activity) {
        Window window = activity.getWindow();
        Window.Callback originalCallback = window.getCallback();
        if (originalCallback == null
                || originalCallback instanceof FeedbackWindowCallback) {
            return;
        }

        int touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        // A tap may last at most 650ms or the long-press timeout, whichever is shorter.
        long maxDurationMs = Math.min(
                IOS_TAP_DURATION_LIMIT_MS,
                ViewConfiguration.getLongPressTimeout()
        );
        window.setCallback(new FeedbackWindowCallback(
                originalCallback,
                window.getDecorView(),
                new TapFeedbackGestureTracker(touchSlop, maxDurationMs)
        ));
    }

    /**
     * Mouse and any other tool type are reported to the tracker as not touch-like.
     */
    private static boolean isTouchLikeTool(int toolType) {
        return toolType == MotionEvent.TOOL_TYPE_FINGER
                || toolType == MotionEvent.TOOL_TYPE_STYLUS
                || toolType == MotionEvent.TOOL_TYPE_ERASER
                || toolType == MotionEvent.TOOL_TYPE_UNKNOWN;
    }

    private static final class FeedbackWindowCallback extends WindowCallbackWrapper {
        private static final int INVALID_POINTER_ID = -1;

        private final View feedbackView;
        private final TapFeedbackGestureTracker tracker;
        /**
         * Pointer id captured on ACTION_DOWN; INVALID_POINTER_ID means no gesture is being
         * followed.
         */
        private int activePointerId = INVALID_POINTER_ID;

        FeedbackWindowCallback(Window.Callback callback,
                               View feedbackView,
                               TapFeedbackGestureTracker tracker) {
            super(callback);
            this.feedbackView = feedbackView;
            this.tracker = tracker;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Tracking runs before dispatch and the tick after it, so the feedback follows the
            // app's own handling and fires whether or not a view consumed the event.
            boolean shouldPerformFeedback = track(event);
            boolean handled = super.dispatchTouchEvent(event);
            if (shouldPerformFeedback) {
                feedbackView.performHapticFeedback(
                        HapticFeedbackConstants.CLOCK_TICK
                );
            }
            return handled;
        }

        private boolean track(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // The pointer's id is kept rather than its index, because indices can shift
                    // during a gesture while ids stay fixed.
                    activePointerId = event.getPointerId(0);
                    tracker.begin(
                            event.getX(0),
                            event.getY(0),
                            event.getEventTime(),
                            isTouchLikeTool(event.getToolType(0))
                    );
                    return false;
                case MotionEvent.ACTION_MOVE: {
                    int index = event.findPointerIndex(activePointerId);
                    if (index < 0) {
                        cancelGesture();
                        return false;
                    }
                    tracker.move(event.getX(index), event.getY(index));
                    return false;
                }
                case MotionEvent.ACTION_UP: {
                    // At ACTION_UP only one pointer remains, so index 0 is compared with the
                    // tracked id.
                    boolean tracked = activePointerId != INVALID_POINTER_ID
                            && event.getPointerId(0) == activePointerId;
                    activePointerId = INVALID_POINTER_ID;
                    if (!tracked) {
                        tracker.cancel();
                        return false;
                    }
                    return tracker.finish(event.getEventTime());
                }
                // A second pointer going down or up ends the tap candidate.
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_POINTER_UP:
                    cancelGesture();
                    return false;
                case MotionEvent.ACTION_CANCEL:
                    cancelGesture();
                    return false;
                default:
                    return false;
            }
        }

        private void cancelGesture() {
            activePointerId = INVALID_POINTER_ID;
            tracker.cancel();
        }
    }
}
