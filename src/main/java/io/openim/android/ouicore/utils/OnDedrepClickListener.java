/*
 * Debounces clicks: subclasses put their work in click, and onClick forwards only when
 * timeInterval milliseconds have passed since the last forwarded click.
 */
package io.openim.android.ouicore.utils;

import android.view.View;

public abstract class OnDedrepClickListener implements View.OnClickListener {

    private long timeInterval = 700L;
    /**
     * Starts at 0, so the first click always goes through.
     */
    private long mLastClickTime;

    public OnDedrepClickListener() {
    }

    public OnDedrepClickListener(long timeInterval) {
        this.timeInterval = timeInterval;
    }

    /**
     * 忽略距上次有效点击不足 timeInterval（默认700毫秒）的点击
     */
    @Override
    public void onClick(View v) {
        long nowTime = System.currentTimeMillis();
        if (nowTime - mLastClickTime < timeInterval) {
            return;
        } else {
            // Only accepted clicks reset the timer, so steady tapping still lets one through each
            // interval.
            mLastClickTime = nowTime;
            click(v);
        }
    }

    public abstract void click(View v);
}
