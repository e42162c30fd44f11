package io.openim.android.ouiconversation.ui;

/** Pure viewport arithmetic for chat list anchoring. */
final class ChatImeViewportAnchor {

    private ChatImeViewportAnchor() {
    }

    /**
     * Example: height 1000 and padding 40 give target 960, so bottom 980 with tolerance 24 is
     * aligned. A negative tolerance counts as 0.
     */
    static boolean isLatestItemAlignedToEnd(
            int decoratedBottom,
            int viewportHeight,
            int paddingBottom,
            int toleranceFromEndPx
    ) {
        int targetBottom = viewportHeight - paddingBottom;
        return Math.abs(decoratedBottom - targetBottom) <= Math.max(0, toleranceFromEndPx);
    }

    /** True when the visible range spans from the first item to the last one. */
    static boolean areAllItemsVisible(int firstVisibleIndex, int lastVisibleIndex, int itemCount) {
        // An empty list is never "all visible".
        return itemCount > 0
                && firstVisibleIndex == 0
                && lastVisibleIndex >= itemCount - 1;
    }

    /** Distance from the viewport start edge to an item's layout start edge. */
    static int captureLayoutStartOffset(
            boolean reverseLayout,
            int viewportContentEnd,
            int viewportContentStart,
            int decoratedSize,
            int currentDecoratedStart,
            int topMargin
    ) {
        // In reverse layout the item is treated as ending at the content end, and
        // currentDecoratedStart is ignored.
        if (reverseLayout) {
            int decoratedStart = viewportContentEnd - decoratedSize;
            return decoratedStart - topMargin;
        }
        return currentDecoratedStart - viewportContentStart;
    }

    static boolean isLatestScrollRequest(int requestedVersion, int currentVersion) {
        // True only when the requested version equals the current version.
        return requestedVersion == currentVersion;
    }

    /** scrollBy offset for the top item in a reverse list. */
    static int reverseLayoutScrollOffset(
            int viewportHeight,
            int paddingBottom,
            int decoratedHeight,
            int topMargin,
            int bottomMargin
    ) {
        // Example: 1000 − 200 − (40 + 8 + 8) = 744.
        return viewportHeight - decoratedHeight - (paddingBottom + topMargin + bottomMargin);
    }

    /** Signed difference of currentOffset minus targetOffset. */
    static int scrollDelta(int currentOffset, int targetOffset) {
        return currentOffset - targetOffset;
    }

    static boolean shouldFollowLatest(
            boolean forceLatest,
            boolean targetPositionVisible,
            boolean wasBottomAnchored,
            boolean itemsAppended
    ) {
        // Forced or appended updates always follow. Otherwise the list follows only when the
        // target is visible and the list was anchored to the bottom.
        return forceLatest
                || itemsAppended
                || (targetPositionVisible && wasBottomAnchored);
    }
}
