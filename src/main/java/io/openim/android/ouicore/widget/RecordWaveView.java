package io.openim.android.ouicore.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * Live waveform of a voice recording. While shown it reads the current loudness from its
 * AmpListener about fourteen times a second and draws the recent readings as a row of rounded
 * bars that scroll from right (newest) to left. With the idle animation on, silence shows a gentle
 * travelling wave instead of flat bars.
 */
public class RecordWaveView extends View {
    /**
     * Gives the current loudness of the recording, 0 (silence) to 100.
     */
    public interface AmpListener {
        int getAmp();
    }

    private static final long SAMPLE_INTERVAL_MS = 70L;
    private static final float BAR_WIDTH_DP = 3f;
    private static final float BAR_SPACING_DP = 2.5f;
    private static final float MIN_FRACTION = 0.08f;
    private static final int MAX_BARS = 256;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    /**
     * Ring buffer of readings, 0..1; head is the index of the newest one.
     */
    private final float[] samples = new float[MAX_BARS];
    private int head;
    private int count;
    private long lastSampleTime;
    private final long startTime = SystemClock.uptimeMillis();

    private AmpListener ampListener;
    private boolean idleAnimationEnabled = true;
    private boolean running;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            long now = SystemClock.uptimeMillis();
            if (now - lastSampleTime >= SAMPLE_INTERVAL_MS) {
                lastSampleTime = now;
                push(readAmp());
            }
            invalidate();
            postOnAnimation(this);
        }
    };

    public RecordWaveView(Context context) {
        this(context, null);
    }

    public RecordWaveView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecordWaveView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = getResources().getDisplayMetrics().density;
        barPaint.setColor(0xFF1E88E5);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    public void setAmpListener(@Nullable AmpListener ampListener) {
        this.ampListener = ampListener;
    }

    /**
     * Whether silence is drawn as a moving wave (true) or as flat bars (false).
     */
    public void setIdleAnimationEnabled(boolean enabled) {
        if (idleAnimationEnabled == enabled) return;
        idleAnimationEnabled = enabled;
        invalidate();
    }

    public void setWaveColor(int color) {
        if (barPaint.getColor() == color) return;
        barPaint.setColor(color);
        invalidate();
    }

    private float readAmp() {
        int amp = ampListener == null ? 0 : ampListener.getAmp();
        return Math.max(0, Math.min(amp, 100)) / 100f;
    }

    private void push(float value) {
        head = (head + 1) % MAX_BARS;
        samples[head] = value;
        if (count < MAX_BARS) count++;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateRunning();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        running = false;
        removeCallbacks(frame);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateRunning();
    }

    private void updateRunning() {
        boolean shouldRun = isAttachedToWindow() && isShown();
        if (shouldRun == running) return;
        running = shouldRun;
        removeCallbacks(frame);
        if (running) {
            // Each showing starts from silence, so an old recording does not scroll by.
            count = 0;
            lastSampleTime = 0L;
            postOnAnimation(frame);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredHeight = Math.round(32f * density) + getPaddingTop() + getPaddingBottom();
        int desiredWidth = getSuggestedMinimumWidth() + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(desiredWidth, widthMeasureSpec),
            resolveSize(desiredHeight, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (right <= left || height <= 0) return;
        float barWidth = BAR_WIDTH_DP * density;
        float pitch = barWidth + BAR_SPACING_DP * density;
        int bars = Math.min(MAX_BARS, (int) ((right - left + BAR_SPACING_DP * density) / pitch));
        if (bars <= 0) return;
        float centerY = getPaddingTop() + height / 2f;
        float radius = barWidth / 2f;
        float seconds = (SystemClock.uptimeMillis() - startTime) / 1000f;

        for (int i = 0; i < bars; i++) {
            // i = 0 is the rightmost (newest) bar.
            float value = i < count ? samples[Math.floorMod(head - i, MAX_BARS)] : 0f;
            if (idleAnimationEnabled && value < 0.05f) {
                value = Math.max(value,
                    0.08f + 0.1f * (0.5f + 0.5f * (float) Math.sin(seconds * 4.0 + i * 0.45)));
            }
            float fraction = MIN_FRACTION + (1f - MIN_FRACTION) * value;
            float barHeight = Math.max(barWidth, height * fraction);
            float x = right - barWidth - i * pitch;
            canvas.drawRoundRect(x, centerY - barHeight / 2f, x + barWidth,
                centerY + barHeight / 2f, radius, radius, barPaint);
        }
    }
}
