/*
 * Shows a short text notice as a non-touchable popup over the resumed Activity's decor view, or as
 * a system toast when no attached window is available. show() records a caller source and posts
 * showOnMain to the main looper. showOnMain cancels whatever notice the static current holds,
 * builds and positions the label, and schedules hideTask. cancelOnMain is the shared teardown
 * path: it drops the scheduled hide, unregisters the host lifecycle callbacks, dismisses the popup
 * or toast, and clears current.
 */
package io.openim.android.ouicore.widget;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import io.openim.android.ouicore.R;
import io.openim.android.ouicore.base.BaseApp;
import io.openim.android.ouicore.diagnostics.RecoveryTrace;
import io.openim.android.ouicore.utils.ActivityManager;
import io.openim.android.ouicore.utils.UserErrorMessage;

/**
 * Toast-compatible notice shown as a popup over the resumed Activity, falling
 * back to a system toast when no attached host window is available.
 */
public final class AppNotice extends Toast {
    /**
     * Main-looper handler: show and hide work is posted here so PopupWindow and Toast calls run on
     * the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Notice that is on screen now, shared across instances; showing a new one cancels it first,
     * so at most one is visible at a time.
     */
    private static AppNotice current;

    private final Context appContext;
    private final CharSequence message;
    /**
     * Each Runnable is created once per instance so removeCallbacks can match it; a new method
     * reference on every call would never be removed.
     */
    private final Runnable showTask = this::showOnMain;
    private final Runnable hideTask = this::cancelOnMain;

    private PopupWindow popup;
    private Toast systemToast;
    private Application application;
    private Application.ActivityLifecycleCallbacks lifecycle;

    private int noticeGravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
    private int offsetX;
    private int offsetY;
    private String source = "unknown";

    private AppNotice(Context context, CharSequence message, int duration) {
        super(context);
        appContext = context.getApplicationContext();
        this.message = UserErrorMessage.forNotice(context, message);
        setDuration(duration);
    }

    public static AppNotice makeText(Context context, CharSequence text, int duration) {
        // A null context falls back to the application instance from BaseApp.inst().
        Context source = context != null ? context : BaseApp.inst();
        return new AppNotice(source, text, duration);
    }

    public static AppNotice makeText(Context context, int textResource, int duration) {
        Context source = context != null ? context : BaseApp.inst();
        return makeText(source, source.getText(textResource), duration);
    }

    @Override
    public void show() {
        // The stack is captured here, on the caller's thread, because the posted task would only
        // see main-looper frames.
        source = RecoveryTrace.noticeSource(new Throwable().getStackTrace());
        // Dropping a pending showTask first makes repeated show() calls before the looper runs
        // collapse into one display.
        MAIN.removeCallbacks(showTask);
        MAIN.post(showTask);
    }

    @Override
    public void cancel() {
        MAIN.removeCallbacks(showTask);
        // On the main thread the notice is torn down at once; other threads post hideTask so
        // dismissal still happens on the UI thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            cancelOnMain();
        } else {
            MAIN.post(hideTask);
        }
    }

    private void showOnMain() {
        // Clears this instance's own earlier popup or toast, so calling show() again restarts it
        // instead of stacking a second one.
        cancelOnMain();
        // An empty message shows nothing and is not passed to RecoveryTrace.
        if (message.length() == 0) {
            return;
        }
        RecoveryTrace.notice(appContext, message, source);
        if (current != null) {
            current.cancelOnMain();
        }
        current = this;
        Activity activity = ActivityManager.currentResumedActivity();
        View decor = activity != null ? activity.getWindow().getDecorView() : null;
        // Without a resumed Activity or an attached decor view there is no window to anchor a
        // popup to, so a system toast is used instead.
        if (activity == null || decor == null || !decor.isAttachedToWindow()) {
            showSystemToast();
            return;
        }

        TextView label = new TextView(activity);
        label.setText(message);
        label.setTextSize(14);
        label.setTextColor(activity.getColor(R.color.txt_black));
        label.setGravity(Gravity.CENTER);
        label.setIncludeFontPadding(false);
        label.setLineSpacing(dp(activity, 2), 1f);
        // Before first layout the decor width can be 0, so the display width stands in; e.g. 1080
        // px at density 3 gives min(1080, 1080 - 144) = 936 px max width.
        int hostWidth = decor.getWidth() > 0
                ? decor.getWidth() : activity.getResources().getDisplayMetrics().widthPixels;
        int maxWidth = Math.min(dp(activity, 360), hostWidth - dp(activity, 48));
        // Math.max keeps the max width at least 1 px when the host is narrower than the 48 dp
        // margin.
        label.setMaxWidth(Math.max(1, maxWidth));
        label.setPadding(dp(activity, 20), dp(activity, 14),
                dp(activity, 20), dp(activity, 14));
        label.setBackgroundResource(R.drawable.bg_modern_dialog);
        label.setAccessibilityLiveRegion(ViewCompat.ACCESSIBILITY_LIVE_REGION_POLITE);

        popup = new PopupWindow(label,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Not touchable or focusable, so touches and keyboard input keep going to the Activity
        // underneath.
        popup.setTouchable(false);
        popup.setOutsideTouchable(false);
        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        popup.setAnimationStyle(0);

        int y = offsetY;
        WindowInsetsCompat window = ViewCompat.getRootWindowInsets(decor);
        Insets bars = window == null ? Insets.NONE
                : window.getInsets(WindowInsetsCompat.Type.systemBars()
                | WindowInsetsCompat.Type.ime());
        // Keeps only the vertical gravity bits to decide which edge margin to add.
        int bottomGap = noticeGravity & Gravity.VERTICAL_GRAVITY_MASK;
        if (bottomGap == Gravity.BOTTOM) {
            // e.g. a 60 px bottom inset at density 3 gives y = offsetY + 60 + 264, lifting the
            // notice above the navigation bar or keyboard.
            y += bars.bottom + dp(activity, 88);
        }
        if (bottomGap == Gravity.TOP) {
            y += bars.top + dp(activity, 24);
        }
        try {
            popup.showAtLocation(decor, noticeGravity, offsetX, y);
            observeHost(activity);
            label.setAlpha(0f);
            label.animate()
                    .alpha(1f)
                    .setDuration(120L)
                    .start();
            // The auto-hide timer starts only after the popup is actually shown.
            MAIN.postDelayed(hideTask, displayDuration(activity));
        } catch (RuntimeException ignored) {
            // The host window may already be gone; fall back to a system toast.
            cancelOnMain();
            // cancelOnMain cleared current, so it is set again so that a later notice can still
            // cancel the fallback toast.
            current = this;
            showSystemToast();
        }
    }

    private int displayDuration(Context context) {
        // Base display time in ms: 3500 for LENGTH_LONG, 2000 otherwise.
        int base = getDuration() == LENGTH_LONG
                ? 3500
                : 2000;
        AccessibilityManager manager =
                (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // On API 29 and later the accessibility service may return a longer timeout for users who
        // asked for more reading time.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && manager != null
                ? manager.getRecommendedTimeoutMillis(
                base, AccessibilityManager.FLAG_CONTENT_TEXT)
                : base;
    }

    private void showSystemToast() {
        systemToast = Toast.makeText(appContext, message, getDuration());
        systemToast.show();
        MAIN.postDelayed(hideTask, displayDuration(appContext));
    }

    /**
     * Dismisses the notice early when the host Activity pauses or is destroyed, so the popup never
     * stays on a window that is going away.
     */
    private void observeHost(Activity host) {
        application = host.getApplication();
        lifecycle = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (activity == host) {
                    cancelOnMain();
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (activity == host) {
                    cancelOnMain();
                }
            }
        };
        application.registerActivityLifecycleCallbacks(lifecycle);
    }

    private void cancelOnMain() {
        MAIN.removeCallbacks(hideTask);
        if (application != null && lifecycle != null) {
            application.unregisterActivityLifecycleCallbacks(lifecycle);
        }
        application = null;
        lifecycle = null;
        PopupWindow doomed = popup;
        popup = null;
        if (doomed != null) {
            // Stops a running fade-in before dismissing so the animation does not act on a removed
            // view.
            doomed.getContentView().animate().cancel();
            doomed.dismiss();
        }
        if (systemToast != null) {
            systemToast.cancel();
            systemToast = null;
        }
        // Clears current only when it still points to this instance, so cancelling an older notice
        // does not drop a newer one's reference.
        if (current == this) {
            current = null;
        }
    }

    private static int dp(Context context, int value) {
        // Converts dp to pixels with rounding; e.g. 20 dp at density 2.75 gives 55 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setGravity(int gravity, int xOffset, int yOffset) {
        // Stored for the next showOnMain rather than moving a visible popup; the vertical bits
        // pick the top or bottom margin.
        noticeGravity = gravity;
        offsetX = xOffset;
        offsetY = yOffset;
    }
}
