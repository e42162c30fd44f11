package io.openim.android.demo.ui.login;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Background of the login screens: a soft top-to-bottom gradient with a few large translucent
 * bubbles. The light and dark variants follow the night mode of the given context.
 */
public final class LoginBubbleDrawable extends Drawable {
    private final boolean dark;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bubble = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int alpha = 255;

    private LoginBubbleDrawable(boolean dark) {
        this.dark = dark;
    }

    public static Drawable create(Context context) {
        int night = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return new LoginBubbleDrawable(night == Configuration.UI_MODE_NIGHT_YES);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        int top = dark ? 0xFF14213D : 0xFFE8F1FF;
        int bottom = dark ? 0xFF0B1220 : 0xFFFFFFFF;
        fill.setShader(new LinearGradient(0, bounds.top, 0, bounds.bottom, top, bottom, Shader.TileMode.CLAMP));
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.isEmpty()) return;
        fill.setAlpha(alpha);
        canvas.drawRect(bounds, fill);
        float width = bounds.width();
        float height = bounds.height();
        // Centre x, centre y (fractions of the bounds), radius (fraction of the width), colour.
        drawBubble(canvas, bounds, 0.92f, 0.06f, 0.42f, dark ? 0x331677FF : 0x401677FF, width, height);
        drawBubble(canvas, bounds, 0.08f, 0.22f, 0.26f, dark ? 0x2236CFC9 : 0x3036CFC9, width, height);
        drawBubble(canvas, bounds, 0.78f, 0.92f, 0.34f, dark ? 0x1A7C5CFF : 0x227C5CFF, width, height);
    }

    private void drawBubble(Canvas canvas, Rect bounds, float cx, float cy, float radius, int color,
                            float width, float height) {
        bubble.setColor(color);
        bubble.setAlpha(Math.round((color >>> 24) * (alpha / 255f)));
        canvas.drawCircle(bounds.left + cx * width, bounds.top + cy * height, radius * width, bubble);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        fill.setColorFilter(colorFilter);
        bubble.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return alpha == 255 ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT;
    }
}
