/*
 * Computes display dimensions for media so they fit inside maximum bounds while keeping aspect
 * ratio. original replaces unknown or 1x1 sources with a fallback square, shrinks to fit width
 * then height, and widens landscape or square results to a minimum width without exceeding the
 * maximum height. quote derives a smaller 40% size from any result.
 */
package io.openim.android.ouiconversation.utils;

public final class MediaDisplaySize {
    private MediaDisplaySize() {
    }

    public static int[] original(int sourceWidth, int sourceHeight,
                                 int maxWidth, int maxHeight,
                                 int fallback, int minimumWidth) {
        boolean nonPositive = sourceWidth <= 0 || sourceHeight <= 0;
        sourceWidth = Math.max(1, sourceWidth);
        sourceHeight = Math.max(1, sourceHeight);
        // Non-positive or 1x1 sizes carry no shape, so a fallback-sized square is used.
        if (nonPositive || (sourceWidth == 1 && sourceHeight == 1)) {
            sourceWidth = fallback;
            sourceHeight = fallback;
        }
        float aspect = (float) sourceWidth / sourceHeight;
        int width = sourceWidth;
        int height = sourceHeight;
        if (width > maxWidth) {
            width = maxWidth;
            height = Math.round(width / aspect);
        }
        // Checked after the width step so an image still too tall after narrowing is shrunk again.
        if (height > maxHeight) {
            height = maxHeight;
            width = Math.round(height * aspect);
        }
        // Only landscape or square sources are widened: 100x50 with minimum width 150 becomes
        // 150x75, then is capped again by maximum height.
        if (sourceWidth >= sourceHeight && width < minimumWidth) {
            width = minimumWidth;
            height = Math.round(width / aspect);
            if (height > maxHeight) {
                height = maxHeight;
                width = Math.round(height * aspect);
            }
        }
        return new int[]{Math.max(1, width), Math.max(1, height)};
    }

    public static int[] quote(int[] size) {
        // Each side is scaled to 40% but kept at least 1: 300x150 becomes 120x60.
        return new int[]{
                Math.max(1, Math.round(size[0] * 0.4f)),
                Math.max(1, Math.round(size[1] * 0.4f))
        };
    }
}
