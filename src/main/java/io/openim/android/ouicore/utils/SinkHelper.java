package io.openim.android.ouicore.utils;

import android.content.res.Resources;

/**
 * Sizes for screens drawn under the status bar ("sunk" into it).
 */
public class SinkHelper {
    private static final float DEFAULT_STATUS_BAR_DP = 24f;

    /** Height of the status bar in pixels, 24dp when the system does not say. */
    public static int getStatusBarHeight() {
        Resources resources = Resources.getSystem();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) {
            int height = resources.getDimensionPixelSize(id);
            if (height > 0) return height;
        }
        return Common.dp2px(DEFAULT_STATUS_BAR_DP);
    }
}
