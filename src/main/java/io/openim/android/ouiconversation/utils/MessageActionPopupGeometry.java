/*
 * Computes where a message action popup goes relative to its anchor inside a container, with both
 * rectangles given as pixel Bounds in the same coordinate space. place fits the popup size to the
 * container, centers it horizontally on the anchor, and chooses the side above or below. If the
 * chosen side is too short, it either shrinks the popup down to a minimum height or centers it
 * over the anchor. Every step is a pure calculation, and clamp keeps each value within range.
 */
package io.openim.android.ouiconversation.utils;

public final class MessageActionPopupGeometry {
    public static final class Bounds {
        public final int left;
        public final int top;
        public final int right;
        public final int bottom;

        public Bounds(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }
    }

    public static final class Placement {
        public final int left;
        public final int top;
        public final int width;
        public final int height;
        public final boolean above;

        private Placement(int left, int top, int width, int height, boolean above) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
            this.above = above;
        }
    }

    public static Placement place(Bounds anchor, Bounds container, int preferredWidth,
                                  int preferredHeight, int margin, int minimumHeight) {
        // Both sizes are at least 1 and no larger than the container.
        int width = Math.min(Math.max(1, preferredWidth), Math.max(1, container.right - container.left));
        int height = Math.min(Math.max(1, preferredHeight), Math.max(1, container.bottom - container.top));
        // Example: an anchor from 100 to 300 with width 120 gives round((400 - 120) / 2) = 140.
        // The clamp then keeps the popup inside the container's horizontal edges.
        int centerX = Math.round((anchor.left + anchor.right - width) / 2f);
        int left = clamp(centerX, container.left, container.right - width);
        // An anchor partly scrolled out of the container is measured from its visible edge.
        int anchorTop = clamp(anchor.top, container.top, container.bottom);
        int anchorBottom = clamp(anchor.bottom, container.top, container.bottom);
        int aboveBottom = anchorTop - margin;
        int aboveSpace = Math.max(0, aboveBottom - container.top);
        int belowTop = anchorBottom + margin;
        int belowSpace = Math.max(0, container.bottom - belowTop);
        boolean preferAbove = aboveSpace >= height;
        boolean preferBelow = belowSpace >= height;
        // When both sides fit, the popup goes above if the anchor's center lies in the lower half
        // of the container, comparing sums to avoid division. When only one side fits, that side
        // is used. When neither fits, the side with more room wins, and a tie goes below.
        boolean above = preferAbove && preferBelow
            ? (anchorTop + anchorBottom) > (container.top + container.bottom)
            : (preferAbove || !preferBelow) && (preferAbove || aboveSpace > belowSpace);
        int availableHeight = above ? aboveSpace : belowSpace;
        int top;
        // If the popup fits, it touches the margin line. If only minimumHeight fits, it shrinks to
        // fill that space, and when above it is pinned to the container top so its bottom lands on
        // the margin line. Otherwise it keeps its height and is centered over the anchor,
        // overlapping it.
        if (availableHeight >= height) {
            top = above ? aboveBottom - height : belowTop;
        } else if (availableHeight >= minimumHeight) {
            height = availableHeight;
            top = above ? container.top : belowTop;
        } else {
            top = clamp((anchorTop + anchorBottom - height) / 2, container.top, container.bottom - height);
        }
        return new Placement(left, top, width, height, above);
    }

    /**
     * When maximum is below minimum, minimum is returned, so a range that is too small pins the
     * value to its lower edge.
     */
    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(value, Math.max(minimum, maximum)));
    }

    private MessageActionPopupGeometry() {
    }
}
