/*
 * Works out the maximum width of a message bubble in pixels from the screen width and density,
 * giving the user's own private messages a wider cap and a smaller surrounding margin. It also
 * counts how many spacer glyphs cover a measured width.
 */
package io.openim.android.ouiconversation.utils;

public final class MessageBubbleLayoutPolicy {
    private static final int MAX_WIDTH_DP = 300;
    private static final int OWN_PRIVATE_MAX_WIDTH_DP = 324;
    private static final int MIN_WIDTH_DP = 260;
    private static final int SURROUNDING_CONTENT_DP = 96;
    private static final int OWN_PRIVATE_SURROUNDING_CONTENT_DP = 48;
    private static final float SCREEN_WIDTH_RATIO = 0.72f;
    private static final float OWN_PRIVATE_SCREEN_WIDTH_RATIO = 0.78f;

    private MessageBubbleLayoutPolicy() {
    }

    public static int resolveMaxWidthPx(int screenWidthPx, float density) {
        return resolveMaxWidthPx(screenWidthPx, density, false);
    }

    /**
     * Bad input returns the screen width, at least 1. The minimum wins over the ratio. Example,
     * not own, width 1080 at density 3: available = 1080 - 288 = 792, min = 780, max = min(900,
     * 792) = 792, preferred = 778, result 780.
     */
    public static int resolveMaxWidthPx(int screenWidthPx, float density, boolean ownPrivate) {
        if (screenWidthPx <= 0 || density <= 0f) {
            return Math.max(1, screenWidthPx);
        }
        int maximumDp = ownPrivate ? OWN_PRIVATE_MAX_WIDTH_DP : MAX_WIDTH_DP;
        float ratio = ownPrivate ? OWN_PRIVATE_SCREEN_WIDTH_RATIO : SCREEN_WIDTH_RATIO;
        int surroundingDp = ownPrivate ? OWN_PRIVATE_SURROUNDING_CONTENT_DP : SURROUNDING_CONTENT_DP;
        int available = Math.max(1, screenWidthPx - Math.round(surroundingDp * density));
        int minimumPx = Math.min(Math.round(MIN_WIDTH_DP * density), available);
        int maximumPx = Math.min(Math.round(maximumDp * density), available);
        int preferred = Math.round(screenWidthPx * ratio);
        return Math.max(minimumPx, Math.min(preferred, maximumPx));
    }

    /**
     * Returns ceil(width / spacer width), at least 1. A zero or negative spacer width falls back
     * to one spacer per pixel.
     */
    public static int resolveInlineSpacerCount(int measuredWidthPx, float spacerWidthPx) {
        if (measuredWidthPx <= 0) {
            return 1;
        }
        if (spacerWidthPx <= 0f) {
            return measuredWidthPx;
        }
        return Math.max(1, (int) Math.ceil(measuredWidthPx / spacerWidthPx));
    }
}
