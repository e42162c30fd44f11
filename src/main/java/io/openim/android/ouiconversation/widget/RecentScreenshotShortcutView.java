package io.openim.android.ouiconversation.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import io.openim.android.ouiconversation.R;

/**
 * The card above the input bar that offers the latest screenshot. BottomInputCote sizes it to the
 * screenshot's aspect ratio and loads the preview; this view rounds its corners, clips the preview
 * to them, draws a thin border on top and lifts the card with a shadow.
 */
public class RecentScreenshotShortcutView extends FrameLayout {
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF borderRect = new RectF();
    private float cornerRadius;

    public RecentScreenshotShortcutView(Context context) {
        this(context, null);
    }

    public RecentScreenshotShortcutView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecentScreenshotShortcutView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        cornerRadius = getResources().getDimension(R.dimen.conv_recent_screenshot_corner);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(getResources().getDimension(R.dimen.conv_recent_screenshot_border));
        borderPaint.setColor(ContextCompat.getColor(context, R.color.conv_recent_screenshot_border));
        setWillNotDraw(false);
        setClickable(true);
        setElevation(getResources().getDimension(R.dimen.conv_recent_screenshot_elevation));
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), cornerRadius);
            }
        });
        setClipToOutline(true);
        setContentDescription(context.getString(R.string.conv_recent_screenshot_shortcut));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        invalidateOutline();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The border is drawn over the preview, half a stroke inside the edge so it is not clipped.
        float inset = borderPaint.getStrokeWidth() / 2f;
        borderRect.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawRoundRect(borderRect, cornerRadius, cornerRadius, borderPaint);
    }
}
