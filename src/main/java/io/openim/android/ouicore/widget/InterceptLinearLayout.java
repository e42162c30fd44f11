package io.openim.android.ouicore.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

/**
 * A LinearLayout that can be locked: while intercepting, every touch aimed at its children is
 * taken and dropped here, so a disabled area (for example the input bar of a muted chat) shows its
 * content but reacts to nothing. Clicks on the layout itself still work when it is not locked.
 */
public class InterceptLinearLayout extends LinearLayout {
    private boolean intercept;

    public InterceptLinearLayout(Context context) {
        super(context);
    }

    public InterceptLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public InterceptLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Locks or unlocks the children. A gesture already under way in a child receives
     * ACTION_CANCEL with its next event, because the layout starts intercepting it.
     */
    public void setIntercept(boolean intercept) {
        this.intercept = intercept;
    }

    public boolean isIntercept() {
        return intercept;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return intercept || super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While locked the events are consumed without any click or press feedback.
        if (intercept) return true;
        return super.onTouchEvent(event);
    }
}
