package io.openim.android.ouicore.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.openim.android.ouicore.R;

/**
 * Placeholder for a picture that is still loading: the page background colour with a small
 * picture sign (a frame with a hill and a sun) in the middle. It has no size of its own and fills
 * whatever bounds the image view gives it.
 */
public class PlaceHolderDrawable extends Drawable {
    private final Paint background = new Paint();
    private final Paint glyph = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint frame = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final float density;

    public PlaceHolderDrawable(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        background.setColor(context.getColor(R.color.page_bg));
        glyph.setColor(0xFFC9CDD4);
        frame.setColor(0xFFC9CDD4);
        frame.setStyle(Paint.Style.STROKE);
        frame.setStrokeWidth(1.5f * density);
        frame.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.isEmpty()) return;
        canvas.drawRect(bounds, background);
        // The sign is a third of the shorter side, at most 40dp.
        float size = Math.min(Math.min(bounds.width(), bounds.height()) / 3f, 40f * density);
        if (size < 8f * density) return;
        float left = bounds.exactCenterX() - size / 2f;
        float top = bounds.exactCenterY() - size * 0.4f;
        float right = left + size;
        float bottom = top + size * 0.8f;
        float corner = size * 0.1f;
        canvas.drawRoundRect(left, top, right, bottom, corner, corner, frame);
        canvas.drawCircle(left + size * 0.7f, top + size * 0.25f, size * 0.09f, glyph);
        path.reset();
        path.moveTo(left + size * 0.12f, bottom - size * 0.1f);
        path.lineTo(left + size * 0.4f, top + size * 0.38f);
        path.lineTo(left + size * 0.6f, top + size * 0.58f);
        path.lineTo(left + size * 0.72f, top + size * 0.46f);
        path.lineTo(right - size * 0.12f, bottom - size * 0.1f);
        path.close();
        canvas.drawPath(path, glyph);
    }

    @Override
    public void setAlpha(int alpha) {
        background.setAlpha(alpha);
        glyph.setAlpha(alpha);
        frame.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        glyph.setColorFilter(colorFilter);
        frame.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return background.getAlpha() == 255 ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
    }
}
