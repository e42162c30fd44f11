package io.openim.android.ouicontact.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * Vertical index bar beside the contact list: draws its letters top to bottom and reports the
 * letter under the finger while it is pressed or dragged.
 */
public class SortView extends View {
    public interface OnLetterChangedListener {
        void onLetterChanged(String letter, int index);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String letters = "";
    private final float rowHeight;
    private int touchedIndex = -1;
    private OnLetterChangedListener onLetterChangedListener;

    public SortView(Context context) {
        this(context, null);
    }

    public SortView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11,
            getResources().getDisplayMetrics()));
        rowHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18,
            getResources().getDisplayMetrics());
    }

    /** Each character of letters is one entry, for example "ABZ#". */
    public void setLetters(String letters) {
        this.letters = letters == null ? "" : letters;
        touchedIndex = -1;
        requestLayout();
        invalidate();
    }

    public void setOnLetterChangedListener(OnLetterChangedListener listener) {
        onLetterChangedListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = letters.length();
        if (count == 0) {
            return;
        }
        float cell = cellHeight();
        float x = getWidth() / 2f;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == touchedIndex ? Color.parseColor("#1B72EC") : Color.parseColor("#8E9AB0"));
            float baseline = getPaddingTop() + cell * i + cell / 2f - (paint.descent() + paint.ascent()) / 2f;
            canvas.drawText(String.valueOf(letters.charAt(i)), x, baseline, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int count = letters.length();
        if (count == 0) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                int index = (int) ((event.getY() - getPaddingTop()) / cellHeight());
                index = Math.max(0, Math.min(count - 1, index));
                if (index != touchedIndex) {
                    touchedIndex = index;
                    invalidate();
                    if (onLetterChangedListener != null) {
                        onLetterChangedListener.onLetterChanged(String.valueOf(letters.charAt(index)), index);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                performClick();
                // fall through
            case MotionEvent.ACTION_CANCEL:
                touchedIndex = -1;
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /** Wrap-content height gives every letter one fixed row; a set height is shared out evenly. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wanted = getPaddingTop() + getPaddingBottom() + Math.round(rowHeight * letters.length());
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
            resolveSize(wanted, heightMeasureSpec));
    }

    private float cellHeight() {
        int usable = getHeight() - getPaddingTop() - getPaddingBottom();
        return Math.max(1f, usable / (float) Math.max(1, letters.length()));
    }
}
