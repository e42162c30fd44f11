/*
 * Decides whether a new media item is a recent screenshot. The capture time must be close to now,
 * and the name, path or bucket must contain a screenshot keyword.
 */
package io.openim.android.ouiconversation.utils;

import java.util.Locale;

public final class RecentScreenshotPolicy {
    private static final long MAX_SCREENSHOT_AGE_MS = 10L * 60L * 1000L;
    private static final long FUTURE_CLOCK_TOLERANCE_MS = 60L * 1000L;

    private RecentScreenshotPolicy() {
    }

    public static boolean isRecentScreenshot(String displayName, String relativePath, String bucketName,
                                             long capturedAtMillis, long nowMillis) {
        // The age may be as much as 60 seconds negative to allow for clock differences, and at
        // most 10 minutes. Example: a capture 30 seconds in the future is still accepted. A
        // capture time of 0 or less is always rejected.
        long age = nowMillis - capturedAtMillis;
        return capturedAtMillis > 0
            && age >= -FUTURE_CLOCK_TOLERANCE_MS
            && age <= MAX_SCREENSHOT_AGE_MS
            && looksLikeScreenshot(displayName, relativePath, bucketName);
    }

    /**
     * Case-insensitive keyword match over the name, path and bucket name joined together. Any null
     * part counts as empty.
     */
    static boolean looksLikeScreenshot(String displayName, String relativePath, String bucketName) {
        // Locale.ROOT keeps lowercasing the same on every device locale. The keywords include
        // English forms and Chinese terms in simplified and traditional script.
        String value = ((displayName == null ? "" : displayName)
            + " " + (relativePath == null ? "" : relativePath)
            + " " + (bucketName == null ? "" : bucketName)).toLowerCase(Locale.ROOT);
        return value.contains("screenshot")
            || value.contains("screen_shot")
            || value.contains("screen shot")
            || value.contains("screen capture")
            || value.contains("screenshots")
            || value.contains("截图")
            || value.contains("截屏")
            || value.contains("截圖");
    }
}
