package io.openim.android.ouicore.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * Audio pulse of a call: two mirrored rows of rounded bars that grow from the centre outwards,
 * leaving a gap in the middle (on the call screen the avatar sits in that gap; the call capsule
 * uses no gap). The bars follow the audio level while the call is connected, breathe softly while
 * it is calling, and turn amber and slow while the connection is poor. Animation runs only while
 * the view is shown and its host is not paused.
 */
public class CallAudioPulseView extends View {
    private static final float DEFAULT_CENTER_GAP_DP = 96f;
    private static final float BAR_WIDTH_DP = 3f;
    private static final float BAR_SPACING_DP = 3f;
    private static final float DEFAULT_HEIGHT_DP = 40f;
    /**
     * Lowest bar height as a fraction of the view height, so silent bars stay visible as dots.
     */
    private static final float MIN_FRACTION = 0.12f;
    private static final int COLOR_NORMAL = 0xFFFFFFFF;
    private static final int COLOR_WARNING = 0xFFFFC36B;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    private float centerGapPx;
    private OngoingCallCapsuleView.VisualState visualState =
        OngoingCallCapsuleView.VisualState.CALLING;
    /**
     * Level asked for by the caller (0..1) and the smoothed level that is drawn.
     */
    private float targetLevel;
    private float shownLevel;
    private boolean hostPaused;
    private boolean running;
    private long startTime = SystemClock.uptimeMillis();
    private long lastFrameTime;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            step();
            invalidate();
            postOnAnimation(this);
        }
    };

    public CallAudioPulseView(Context context) {
        this(context, null);
    }

    public CallAudioPulseView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CallAudioPulseView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = getResources().getDisplayMetrics().density;
        centerGapPx = DEFAULT_CENTER_GAP_DP * density;
        barPaint.setStyle(Paint.Style.FILL);
        barPaint.setColor(COLOR_NORMAL);
        // Decoration only; the call state is spoken by the texts around it.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Width of the empty middle, in dp. 0 joins the two halves.
     */
    public void setCenterGapDp(float gapDp) {
        float px = Math.max(0f, gapDp) * density;
        if (px == centerGapPx) return;
        centerGapPx = px;
        invalidate();
    }

    public void setVisualState(@Nullable OngoingCallCapsuleView.VisualState state) {
        OngoingCallCapsuleView.VisualState resolved =
            state == null ? OngoingCallCapsuleView.VisualState.CALLING : state;
        if (visualState == resolved) return;
        visualState = resolved;
        barPaint.setColor(resolved == OngoingCallCapsuleView.VisualState.WARNING
            ? COLOR_WARNING : COLOR_NORMAL);
        invalidate();
    }

    /**
     * Current audio level, 0 (silence) to 1; values outside are clamped.
     */
    public void setAudioLevel(float level) {
        targetLevel = Float.isNaN(level) ? 0f : Math.max(0f, Math.min(level, 1f));
        if (!running) {
            // Nothing animates while stopped, so the drawn level jumps to the new value.
            shownLevel = targetLevel;
            invalidate();
        }
    }

    /**
     * Paused by the host (for example while its activity is stopped): the animation stops and
     * resumes when the host resumes.
     */
    public void setHostPaused(boolean paused) {
        if (hostPaused == paused) return;
        hostPaused = paused;
        updateRunning();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateRunning();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        updateRunning();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateRunning();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredHeight = Math.round(DEFAULT_HEIGHT_DP * density)
            + getPaddingTop() + getPaddingBottom();
        int desiredWidth = getSuggestedMinimumWidth() + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec),
            resolveSize(desiredHeight, heightMeasureSpec));
    }

    private void updateRunning() {
        boolean shouldRun = isAttachedToWindow() && !hostPaused && isShown();
        if (shouldRun == running) return;
        running = shouldRun;
        removeCallbacks(frame);
        if (running) {
            lastFrameTime = SystemClock.uptimeMillis();
            postOnAnimation(frame);
        }
    }

    /**
     * Eases the drawn level toward the target: quick to rise, slower to fall, so speech reads as
     * pulses rather than flicker.
     */
    private void step() {
        long now = SystemClock.uptimeMillis();
        float dt = Math.min(0.1f, Math.max(0f, (now - lastFrameTime) / 1000f));
        lastFrameTime = now;
        float rate = targetLevel > shownLevel ? 18f : 5f;
        shownLevel += (targetLevel - shownLevel) * Math.min(1f, dt * rate);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        int top = getPaddingTop();
        int bottom = getHeight() - getPaddingBottom();
        float width = right - left;
        float height = bottom - top;
        if (width <= 0 || height <= 0) return;

        float barWidth = BAR_WIDTH_DP * density;
        float pitch = barWidth + BAR_SPACING_DP * density;
        float gap = Math.min(centerGapPx, width);
        float halfSpan = (width - gap) / 2f;
        int barsPerSide = (int) (halfSpan / pitch);
        if (barsPerSide <= 0) return;

        float centerX = left + width / 2f;
        float centerY = top + height / 2f;
        float seconds = (SystemClock.uptimeMillis() - startTime) / 1000f;
        float energy = energy(seconds);
        float radius = barWidth / 2f;
        int baseAlpha = Color.alpha(barPaint.getColor());

        for (int i = 0; i < barsPerSide; i++) {
            // 0 at the bar next to the centre, 1 at the outermost bar.
            float position = barsPerSide == 1 ? 0f : i / (float) (barsPerSide - 1);
            // Bars near the centre swing most; a wave travels outwards along the row.
            float envelope = 1f - 0.7f * position;
            float wave = 0.5f + 0.5f * (float) Math.sin(seconds * 7.0 - i * 0.55);
            float fraction = MIN_FRACTION + (1f - MIN_FRACTION) * energy * envelope
                * (0.35f + 0.65f * wave);
            fraction = Math.max(MIN_FRACTION, Math.min(1f, fraction));
            float barHeight = Math.max(barWidth, height * fraction);
            // Outer bars fade a little so the row tails off.
            barPaint.setAlpha(Math.round(baseAlpha * (1f - 0.55f * position)));
            float offset = gap / 2f + i * pitch + barWidth / 2f;
            drawBar(canvas, centerX + offset, centerY, barWidth, barHeight, radius);
            drawBar(canvas, centerX - offset, centerY, barWidth, barHeight, radius);
        }
        barPaint.setAlpha(baseAlpha);
    }

    /**
     * How much the bars move: the audio level while connected, a slow breath while calling, a
     * weaker and slower breath in the warning state.
     */
    private float energy(float seconds) {
        switch (visualState) {
            case CONNECTED:
                return Math.max(0.04f, shownLevel);
            case WARNING:
                return 0.12f + 0.1f * (0.5f + 0.5f * (float) Math.sin(seconds * 2.2));
            case CALLING:
            default:
                return 0.18f + 0.22f * (0.5f + 0.5f * (float) Math.sin(seconds * 3.4));
        }
    }

    private void drawBar(Canvas canvas, float cx, float cy, float barWidth, float barHeight,
                         float radius) {
        canvas.drawRoundRect(cx - barWidth / 2f, cy - barHeight / 2f,
            cx + barWidth / 2f, cy + barHeight / 2f, radius, radius, barPaint);
    }
}
