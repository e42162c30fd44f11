/*
 * Produces bitmaps for notifications. The app logo is decoded lazily at reduced size and kept in a
 * static field for reuse. A 96-pixel round avatar is drawn from a source bitmap, or, when there is
 * none, as a grey disc showing the first character of a name.
 */
package io.openim.android.ouicore.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import io.openim.android.ouicore.R;

public final class NotificationBrand {

    public static final int AVATAR_SIZE = 96;
    /**
     * Decoded once and shared by every caller; access goes through the synchronized logo method,
     * which holds the class lock.
     */
    private static Bitmap logo;

    private NotificationBrand() {
    }

    public static synchronized Bitmap logo(Context context) {
        if (logo == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decode at 1/16 of the source size rather than keeping the
            // full-size image in memory for the process lifetime.
            options.inSampleSize = 16;
            // Turns off density scaling, so the result size is set by the sample size alone.
            options.inScaled = false;
            // If decoding returns null, the field stays null and the next call tries again.
            logo = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.ic_notification_app_logo, options);
        }
        return logo;
    }

    public static Bitmap roundAvatar(Bitmap source, String fallbackName) {
        Bitmap bitmap = Bitmap.createBitmap(AVATAR_SIZE, AVATAR_SIZE,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // A null or recycled bitmap can't be drawn, so both fall through to the lettered
        // placeholder.
        if (source != null && !source.isRecycled()) {
            BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP,
                    Shader.TileMode.CLAMP);
            Matrix matrix = new Matrix();
            // Scales by the shorter side so the image covers the whole square, as a centre crop.
            // Example: a 200x100 source gets scale 0.96 and becomes 192x96, then is shifted left
            // by 48 so its middle shows.
            float scale = AVATAR_SIZE / (float) Math.min(
                    source.getWidth(), source.getHeight());
            matrix.setScale(scale, scale);
            matrix.postTranslate(
                    (AVATAR_SIZE - source.getWidth() * scale) / 2f,
                    (AVATAR_SIZE - source.getHeight() * scale) / 2f);
            shader.setLocalMatrix(matrix);
            paint.setShader(shader);
            canvas.drawCircle(AVATAR_SIZE / 2f, AVATAR_SIZE / 2f,
                    AVATAR_SIZE / 2f, paint);
        } else {
            paint.setColor(Color.rgb(234, 234, 234));
            canvas.drawCircle(AVATAR_SIZE / 2f, AVATAR_SIZE / 2f,
                    AVATAR_SIZE / 2f, paint);
            paint.setColor(Color.rgb(82, 82, 82));
            paint.setTextSize(38);
            paint.setTextAlign(Paint.Align.CENTER);
            // offsetByCodePoints keeps a surrogate pair whole, so a first character outside the
            // Basic Multilingual Plane is not cut in half.
            String label = fallbackName == null || fallbackName.isEmpty()
                    ? "·"
                    : fallbackName.substring(
                            0, fallbackName.offsetByCodePoints(0, 1));
            canvas.drawText(label, AVATAR_SIZE / 2f,
                    AVATAR_SIZE / 2f - (paint.ascent() + paint.descent()) / 2f,
                    paint);
        }
        return bitmap;
    }
}
