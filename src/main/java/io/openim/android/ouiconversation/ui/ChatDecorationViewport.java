/*
 * Records where a stable-id anchor item sits in window coordinates, then on the next pre-draw pass
 * scrolls the list by any shift so the item lands back where it was. preserve captures the anchor
 * and installs a one-shot OnPreDrawListener in pending. cancel removes that listener, and the
 * scroll listener added in the constructor calls cancel whenever scrolling leaves idle. The
 * mayRestore and navigationVersion suppliers let the owner veto a restore, or invalidate it by
 * changing the version between capture and draw. close cancels and detaches the scroll listener.
 */
package io.openim.android.ouiconversation.ui;

import android.view.View;
import android.view.ViewTreeObserver;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

/** Keeps the anchored message in place across the next layout pass. */
final class ChatDecorationViewport {

    private final RecyclerView list;
    private final BooleanSupplier mayRestore;
    /**
     * Read at capture and again at restore; any change between the two skips the restore.
     */
    private final LongSupplier navigationVersion;
    /**
     * A drag or fling drops the pending restore, so a later scrollBy cannot undo the user's own
     * scroll.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                cancel();
            }
        }
    };
    /**
     * Non-null while a restore is waiting; preserve does nothing until it fires or is cancelled,
     * so at most one is ever pending.
     */
    private ViewTreeObserver.OnPreDrawListener pending;

    ChatDecorationViewport(
            RecyclerView list,
            BooleanSupplier mayRestore,
            LongSupplier navigationVersion
    ) {
        this.list = list;
        this.mayRestore = mayRestore;
        this.navigationVersion = navigationVersion;
        list.addOnScrollListener(scrollListener);
    }

    void preserve() {
        // Captures only when the list is attached, laid out, visible, settled and idle, and only
        // for a LinearLayoutManager, which provides the position queries below.
        if (
                pending != null
                        || !mayRestore.getAsBoolean()
                        || !list.isLaidOut()
                        || !list.isAttachedToWindow()
                        || list.getAlpha() == 0f
                        || list.hasPendingAdapterUpdates()
                        || list.isComputingLayout()
                        || list.getScrollState() != RecyclerView.SCROLL_STATE_IDLE
                        || !(list.getLayoutManager() instanceof LinearLayoutManager)
        ) {
            return;
        }
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        // Prefers a fully visible item and falls back to a partly visible one, for example when
        // the first item is taller than the viewport.
        int position = layout.findFirstCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION) {
            position = layout.findFirstVisibleItemPosition();
        }
        View itemView = layout.findViewByPosition(position);
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        // Stable ids are required because the restore finds the item again by id after adapter
        // positions may have shifted.
        if (itemView == null || adapter == null || position < 0 || !adapter.hasStableIds()) {
            return;
        }
        long itemId = adapter.getItemId(position);
        long version = navigationVersion.getAsLong();
        // A tolerance of 24dp in pixels; at density 2.75 this is round(66.0) = 66 px.
        int latestDistance = Math.round(
                24f * list.getResources().getDisplayMetrics().density
        );
        // In a reverse layout, position 0 sits at the bottom. When its bottom is within the
        // tolerance of the content end, the bottom edge is tracked instead of the top, keeping
        // that item pinned to the end.
        boolean toLatest = position == 0
                && layout.getReverseLayout()
                && ChatImeViewportAnchor.isLatestItemAlignedToEnd(
                layout.getDecoratedBottom(itemView),
                list.getHeight(),
                list.getPaddingBottom(),
                latestDistance
        );
        int[] windowLocation = new int[2];
        list.getLocationInWindow(windowLocation);
        // Adding the list's own window y makes the measurement hold even when the list itself
        // moves, such as when its container resizes.
        int before = windowLocation[1]
                + (toLatest ? layout.getDecoratedBottom(itemView) : layout.getDecoratedTop(itemView));
        pending = () -> {
            // Removes itself first so it runs only once, and every path returns true so the frame
            // is never held back.
            cancel();
            // Gives up if the owner refuses, the adapter, layout manager or navigation version
            // changed, an update is still pending, or a scroll is running.
            if (!mayRestore.getAsBoolean()
                    || list.getAdapter() != adapter
                    || version != navigationVersion.getAsLong()
                    || list.getLayoutManager() != layout
                    || list.hasPendingAdapterUpdates()
                    || list.getScrollState() != RecyclerView.SCROLL_STATE_IDLE
            ) {
                return true;
            }
            // Null when the anchored item is no longer bound, such as after it was removed, so
            // nothing is restored.
            RecyclerView.ViewHolder current = list.findViewHolderForItemId(itemId);
            if (current == null) {
                return true;
            }
            list.getLocationInWindow(windowLocation);
            int after = windowLocation[1]
                    + (
                            toLatest
                                    ? layout.getDecoratedBottom(current.itemView)
                                    : layout.getDecoratedTop(current.itemView)
                    );
            // For example, before 400 and after 460 means the item drew 60 px lower, so
            // scrollBy(0, 60) moves it back up by 60.
            int delta = after - before;
            if (delta != 0) list.scrollBy(0, delta);
            return true;
        };
        list.getViewTreeObserver().addOnPreDrawListener(pending);
    }

    void cancel() {
        if (pending != null) {
            // ViewTreeObserver throws IllegalStateException on a dead observer, so removal is
            // attempted only while it is alive; pending is cleared either way.
            if (list.getViewTreeObserver().isAlive()) {
                list.getViewTreeObserver().removeOnPreDrawListener(pending);
            }
            pending = null;
        }
    }

    /**
     * Undoes the constructor's listener registration; this instance will not react to scrolling
     * afterwards.
     */
    void close() {
        cancel();
        list.removeOnScrollListener(scrollListener);
    }
}
