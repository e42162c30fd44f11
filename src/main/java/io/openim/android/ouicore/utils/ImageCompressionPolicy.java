/*
 * Holds fixed limits for image compression: long-edge sizes, JPEG-style quality steps and a target
 * byte size. It also scales a width and height so the longer edge fits a limit while keeping the
 * aspect ratio.
 */
package io.openim.android.ouicore.utils;

public final class ImageCompressionPolicy {
    public static final int MAX_LONG_EDGE = 1920;
    public static final int REDUCED_LONG_EDGE = 1600;
    public static final int INITIAL_QUALITY = 82;
    public static final int REDUCED_QUALITY = 75;
    public static final int MINIMUM_QUALITY = 68;
    public static final long TARGET_BYTES = 1_500_000L;

    private ImageCompressionPolicy() {}

    public static int[] fitWithin(int width, int height, int maxLongEdge) {
        // Non-positive input is returned unscaled, with any negative side clamped to 0.
        if (width <= 0 || height <= 0 || maxLongEdge <= 0) {
            return new int[]{Math.max(0, width), Math.max(0, height)};
        }
        int longEdge = Math.max(width, height);
        if (longEdge <= maxLongEdge) return new int[]{width, height};
        // Example: 4000x3000 with a limit of 1920 gives a scale of 0.48, so the result is
        // 1920x1440. Each side is kept at least 1 so a very thin image never collapses to zero.
        double scale = maxLongEdge / (double) longEdge;
        return new int[]{
            Math.max(1, (int) Math.round(width * scale)),
            Math.max(1, (int) Math.round(height * scale))
        };
    }
}
