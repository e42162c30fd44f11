/*
 * Draws a bar waveform whose heights come from a random sequence seeded with the clip's duration,
 * so clips of the same length show the same shape. Bars left of the progress point use the active
 * color. When a seek listener is set, touches map the finger's x position to a 0..1 progress,
 * update the drawing and report the value. A press held past the long-press timeout without
 * leaving the touch slop fires a long click instead and stops further seeking for that gesture.
 * Without a listener, touches get the default View handling.
 */
package io.openim.android.ouiconversation.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.Random;

public class VoiceWaveformSeekView extends View {
    /**
     * Number of stored sample heights; onDraw draws at most this many bars, and fewer when the
     * view is too narrow.
     */
    private static final int SAMPLE_COUNT = 48;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] samples = new float[SAMPLE_COUNT];
    private final int touchSlop;

    private float progress = 0f;
    private int activeColor = 0xFFFFFFFF;
    private int inactiveColor = 0x80FFFFFF;
    private long durationSeconds = 1L;

    private OnSeekListener onSeekListener;

    /**
     * Set from performLongClick's result and cleared on the next down, up or cancel; while true,
     * moves and the final up do not seek.
     */
    private boolean longPressTriggered = false;

    private float downX = 0f;
    private float downY = 0f;

    private final Runnable longPressRunnable = () -> {
        longPressTriggered = performLongClick();
    };

    public interface OnSeekListener {
        void onSeek(float progress);
    }

    public VoiceWaveformSeekView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        init();
    }

    public VoiceWaveformSeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        init();
    }

    public VoiceWaveformSeekView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        init();
    }

    private void init() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        regenerateSamples();
    }

    public void setDurationSeconds(long durationSeconds) {
        // Same 1-second floor as the bubble; an unchanged value keeps the current samples and
        // skips the redraw.
        long normalized = Math.max(durationSeconds, 1L);
        if (this.durationSeconds == normalized) {
            return;
        }
        this.durationSeconds = normalized;
        regenerateSamples();
        invalidate();
    }

    public void setProgress(float progress) {
        float normalized = Math.max(0f, Math.min(progress, 1f));
        // Changes below 0.001 are ignored, so repeated updates with the same value do not redraw.
        if (Math.abs(this.progress - normalized) < 0.001f) {
            return;
        }
        this.progress = normalized;
        invalidate();
    }

    public void setColors(int activeColor, int inactiveColor) {
        this.activeColor = activeColor;
        this.inactiveColor = inactiveColor;
        invalidate();
    }

    public void setOnSeekListener(OnSeekListener onSeekListener) {
        this.onSeekListener = onSeekListener;
    }

    private void regenerateSamples() {
        // Each sample is between 0.35 and 1.0 of the drawable height, so even the shortest bar
        // stays visible.
        Random random = new Random(Math.max(durationSeconds, 1L));
        for (int i = 0; i < samples.length; i++) {
            samples[i] = 0.35f + random.nextFloat() * 0.65f;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredHeight = dp(24);
        // Width comes from the parent's spec; height asks for 24dp but yields to an exact spec,
        // such as the 26dp the bubble gives it.
        int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = resolveSize(desiredHeight, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0) {
            return;
        }

        float barWidth = dp(2);
        float gap = dp(2);
        float itemWidth = barWidth + gap;
        // Example at density 2 with 200px content width: bars and gaps are 4px each, and count =
        // min(48, 204 / 8) = 25. Content width is 25×4 + 24×4 = 196px, so drawing starts 2px in
        // from the left padding.
        int count = Math.max(1, Math.min(SAMPLE_COUNT, (int) ((width + gap) / itemWidth)));
        float contentWidth = count * barWidth + Math.max(count - 1, 0) * gap;
        float startX = getPaddingLeft() + Math.max(0f, (width - contentWidth) * 0.5f);
        paint.setStrokeWidth(barWidth);

        // Rounding up means any progress above 0 lights at least one bar; 25 bars at 0.5 gives
        // ceil(12.5) = 13 active bars.
        int activeBars = (int) Math.ceil(count * progress);
        for (int i = 0; i < count; i++) {
            // Spreads the drawn bars over all 48 samples: with 25 bars, bar i uses sample round(i
            // × 47 / 24), so the first and last bars use samples 0 and 47.
            int sampleIndex = Math.min(SAMPLE_COUNT - 1, Math.round(i * (SAMPLE_COUNT - 1) / (float) Math.max(count - 1, 1)));
            float x = startX + i * itemWidth + barWidth / 2f;
            float barHeight = samples[sampleIndex] * height;
            float top = getPaddingTop() + (height - barHeight) / 2f;
            float bottom = top + barHeight;
            paint.setColor(i < activeBars ? activeColor : inactiveColor);
            canvas.drawLine(x, top, x, bottom, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (onSeekListener == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    // Stops a scrolling parent from taking over the gesture while the finger drags
                    // along the waveform; this is released again on up and cancel.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                setPressed(true);
                downX = event.getX();
                downY = event.getY();
                longPressTriggered = false;

                removeCallbacks(longPressRunnable);
                postDelayed(longPressRunnable, ViewConfiguration.getLongPressTimeout());

                // A tap seeks at once on touch-down, before any move.
                dispatchSeek(event.getX());
                return true;

            case MotionEvent.ACTION_MOVE:
                // Leaving the touch slop cancels the pending long press, but seeking goes on.
                if (Math.abs(event.getX() - downX) > touchSlop ||
                        Math.abs(event.getY() - downY) > touchSlop) {
                    removeCallbacks(longPressRunnable);
                }

                if (longPressTriggered) {
                    return true;
                }

                dispatchSeek(event.getX());
                return true;

            case MotionEvent.ACTION_UP:
                removeCallbacks(longPressRunnable);
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                setPressed(false);

                // A gesture that became a long press ends without a final seek or click.
                if (longPressTriggered) {
                    longPressTriggered = false;
                    return true;
                }

                dispatchSeek(event.getX());
                performClick();
                return true;

            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longPressRunnable);
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                setPressed(false);
                // Cancel only resets state and does not seek.
                longPressTriggered = false;
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void dispatchSeek(float x) {
        if (onSeekListener == null) {
            return;
        }
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (width <= 0) {
            return;
        }
        // Example: with 10px left padding and 200px content width, x = 110 gives 0.5, and touches
        // beyond the edges clamp to 0 or 1. The view sets its own progress before the listener is
        // told.
        float next = (x - getPaddingLeft()) / width;
        next = Math.max(0f, Math.min(next, 1f));
        setProgress(next);
        onSeekListener.onSeek(next);
    }

    private int dp(float value) {
        return Math.round(getResources().getDisplayMetrics().density * value);
    }
}
