package io.openim.android.ouiconversation.widget;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

/**
 * Lays out a text message's text and its meta (time and receipt, usually a MessageMetaView):
 * the meta sits at the end of the last text line when it fits there, and on a line of its own
 * below the text otherwise. The first TextView child is the text, the last other visible child
 * the meta; any other children are stacked above the text. Padding is honoured.
 */
public class MessageTextBubbleLayout extends ViewGroup {
    private boolean metaInline;

    public MessageTextBubbleLayout(Context context) {
        super(context);
    }

    public MessageTextBubbleLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MessageTextBubbleLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Nullable
    private TextView textChild() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof TextView && child.getVisibility() != GONE) {
                return (TextView) child;
            }
        }
        return null;
    }

    @Nullable
    private View metaChild(@Nullable View text) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child != text && child.getVisibility() != GONE) {
                return child;
            }
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE / 2 : MeasureSpec.getSize(widthMeasureSpec);
        int innerMax = Math.max(0, maxWidth - getPaddingLeft() - getPaddingRight());
        int childWidthSpec = MeasureSpec.makeMeasureSpec(innerMax, MeasureSpec.AT_MOST);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        TextView text = textChild();
        View meta = metaChild(text);
        int contentWidth = 0;
        int contentHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == text || child == meta || child.getVisibility() == GONE) {
                continue;
            }
            child.measure(childWidthSpec, childHeightSpec);
            contentWidth = Math.max(contentWidth, child.getMeasuredWidth());
            contentHeight += child.getMeasuredHeight();
        }
        int metaWidth = 0;
        int metaHeight = 0;
        if (meta != null) {
            meta.measure(childWidthSpec, childHeightSpec);
            metaWidth = meta.getMeasuredWidth();
            metaHeight = meta.getMeasuredHeight();
        }
        metaInline = false;
        if (text != null) {
            text.measure(childWidthSpec, childHeightSpec);
            int textWidth = text.getMeasuredWidth();
            int textHeight = text.getMeasuredHeight();
            Layout layout = text.getLayout();
            if (meta != null && layout != null && layout.getLineCount() > 0) {
                int lastLine = layout.getLineCount() - 1;
                boolean rtlLine = layout.getParagraphDirection(lastLine) == Layout.DIR_RIGHT_TO_LEFT;
                int lastLineWidth = (int) Math.ceil(layout.getLineWidth(lastLine))
                        + text.getCompoundPaddingLeft() + text.getCompoundPaddingRight();
                // Right-to-left last lines end at the left edge, where the meta would overlap.
                if (!rtlLine && lastLineWidth + metaWidth <= innerMax) {
                    metaInline = true;
                    textWidth = Math.max(textWidth, lastLineWidth + metaWidth);
                    int lastLineBottom = layout.getLineBottom(lastLine) + text.getCompoundPaddingTop();
                    // A meta taller than the room below the last line's top grows the bubble.
                    int lastLineTop = layout.getLineTop(lastLine) + text.getCompoundPaddingTop();
                    textHeight = Math.max(textHeight, lastLineTop + metaHeight);
                    textHeight = Math.max(textHeight, lastLineBottom);
                }
            }
            contentWidth = Math.max(contentWidth, metaInline ? textWidth : Math.max(textWidth, metaWidth));
            contentHeight += metaInline ? textHeight : textHeight + metaHeight;
        } else if (meta != null) {
            contentWidth = Math.max(contentWidth, metaWidth);
            contentHeight += metaHeight;
        }
        int width = contentWidth + getPaddingLeft() + getPaddingRight();
        int height = contentHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        TextView text = textChild();
        View meta = metaChild(text);
        int left = getPaddingLeft();
        int right = r - l - getPaddingRight();
        int y = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == text || child == meta || child.getVisibility() == GONE) {
                continue;
            }
            child.layout(left, y, left + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            y += child.getMeasuredHeight();
        }
        if (text != null) {
            text.layout(left, y, left + text.getMeasuredWidth(), y + text.getMeasuredHeight());
            if (meta != null) {
                int metaTop;
                if (metaInline) {
                    // Bottom-aligned with the last text line.
                    Layout layout = text.getLayout();
                    int lastLineBottom = layout == null ? text.getMeasuredHeight()
                            : layout.getLineBottom(layout.getLineCount() - 1) + text.getCompoundPaddingTop();
                    metaTop = y + Math.max(0, lastLineBottom - meta.getMeasuredHeight());
                } else {
                    metaTop = y + text.getMeasuredHeight();
                }
                meta.layout(right - meta.getMeasuredWidth(), metaTop, right, metaTop + meta.getMeasuredHeight());
            }
        } else if (meta != null) {
            meta.layout(right - meta.getMeasuredWidth(), y, right, y + meta.getMeasuredHeight());
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new LayoutParams(p);
    }
}
