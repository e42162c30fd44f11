/*
 * Lays out activity bars, such as ongoing-call capsules and live-location bars, either stacked one
 * per row or as two side by side. onMeasure picks the mode from the visible children, the width
 * and the font scale, stores it in split, and sizes each visible child exactly. onLayout then
 * reads split to place children left to right or top to bottom. GONE children are skipped in both
 * passes and take no space.
 */
package io.openim.android.ouiconversation.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import io.openim.android.ouicore.R;
import io.openim.android.ouicore.widget.OngoingCallCapsuleView;

public final class ChatActivityRow extends ViewGroup {

    /**
     * Written in onMeasure and read in onLayout, so placement follows the most recent measure
     * pass.
     */
    private boolean split;

    public ChatActivityRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipChildren(false);
        setClipToPadding(false);
    }

    /**
     * Converts dp to pixels with rounding; 8 dp at density 2.75 gives 22 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int visibleCount = 0;
        boolean incoming = false;
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            if (child.getVisibility() == GONE) {
                continue;
            }
            visibleCount++;
            if (child instanceof OngoingCallCapsuleView) {
                incoming |= ((OngoingCallCapsuleView) child).isIncomingMode();
            }
        }
        // Side by side needs all of: exactly two visible children, at least 360 dp of width, a
        // font scale no larger than 1.15, and no capsule in incoming mode. Any other case stacks.
        split = visibleCount == 2 && width >= dp(360)
                && getResources().getConfiguration().fontScale <= 1.15f && !incoming;
        int horizontalGap = dp(8);
        // Reserves 16 dp on each side. In split mode the rest is halved after removing the 8 dp
        // gap. A 1080 px width at density 3 gives 984 px available and (984 - 24) / 2 = 480 px per
        // child.
        int availableWidth = Math.max(0, width - dp(32));
        int childWidth = split ? Math.max(0, (availableWidth - horizontalGap) / 2) : availableWidth;
        int aggregateHeight = 0;

        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            if (child.getVisibility() == GONE) {
                continue;
            }
            if (child instanceof OngoingCallCapsuleView) {
                ((OngoingCallCapsuleView) child).setCompactPresentation(split);
            }
            boolean location = child instanceof LiveLocationBarView;
            if (location) {
                ((LiveLocationBarView) child).setCompactPresentation(split);
            }
            // Location bars grow with font scale but never go below 56 dp. At scale 1.0 the
            // formula gives 40 + 12 = 52, so 56 is used; at 1.5 it gives 60 + 12 = 72 dp. Other
            // children use the shared capsule height dimension.
            int height = location
                    ? dp(Math.max(56,
                            Math.round(40f * getResources().getConfiguration().fontScale) + 12))
                    : getResources().getDimensionPixelSize(R.dimen.ongoing_call_capsule_height);
            child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            // A split row takes the tallest child's height. A stacked row adds the child heights,
            // and an 8 dp gap per pair is added below.
            aggregateHeight = split
                    ? Math.max(aggregateHeight, child.getMeasuredHeight())
                    : aggregateHeight + child.getMeasuredHeight();
        }
        if (!split && visibleCount > 1) {
            aggregateHeight += dp(8) * (visibleCount - 1);
        }
        // An empty row collapses to zero height. Otherwise 18 dp of vertical space is added, 10 dp
        // of which onLayout uses above the first child.
        setMeasuredDimension(width,
                visibleCount == 0 ? 0 : aggregateHeight + dp(18));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Children start 16 dp from the left and 10 dp from the top. The 8 dp gap advances x in
        // split mode and y when stacked, matching the gap counted in onMeasure.
        int contentLeft = dp(16);
        int y = dp(10);
        int gap = dp(8);
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            if (child.getVisibility() == GONE) {
                continue;
            }
            child.layout(contentLeft, y, contentLeft + child.getMeasuredWidth(),
                    y + child.getMeasuredHeight());
            if (split) {
                contentLeft += child.getMeasuredWidth() + gap;
            } else {
                y += child.getMeasuredHeight() + gap;
            }
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Children added without params fill the width and wrap their height, but onMeasure
        // replaces both with exact specs.
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }
}
