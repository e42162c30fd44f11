// Stand-in for me.aurelion.x.ui.view.watermark.WaterMarkView (not served by the registry here):
// draws its text repeated in slanted, faint rows over the whole view; touches pass through.
package me.aurelion.x.ui.view.watermark;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

public class WaterMarkView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text;

    public WaterMarkView(Context context) {
        this(context, null);
    }

    public WaterMarkView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaterMarkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setColor(Color.argb(28, 0, 0, 0));
        paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
        setClickable(false);
        setFocusable(false);
    }

    /** The text repeated over the view; null or empty draws nothing. */
    public void setText(String text) {
        if (TextUtils.equals(this.text, text)) {
            return;
        }
        this.text = text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        float textWidth = paint.measureText(text);
        float gapX = textWidth + 48 * getResources().getDisplayMetrics().density;
        float gapY = 96 * getResources().getDisplayMetrics().density;
        int diagonal = (int) Math.hypot(getWidth(), getHeight());
        canvas.save();
        canvas.rotate(-25f, getWidth() / 2f, getHeight() / 2f);
        int row = 0;
        for (float y = -diagonal / 2f; y < getHeight() + diagonal / 2f; y += gapY, row++) {
            // Alternate rows start half a gap later, so the marks form a staggered grid.
            float offset = (row % 2) * gapX / 2f;
            for (float x = -diagonal / 2f + offset; x < getWidth() + diagonal / 2f; x += gapX) {
                canvas.drawText(text, x, y, paint);
            }
        }
        canvas.restore();
    }
}
