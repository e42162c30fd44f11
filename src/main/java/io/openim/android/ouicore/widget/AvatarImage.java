package io.openim.android.ouicore.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.Locale;

import io.openim.android.ouicore.utils.Constants;

/**
 * Avatar of a user or group. The picture is loaded with Glide; until it arrives, and when there is
 * none or it fails, the view shows a coloured disc with the first letter of the name (or a person /
 * group figure when there is no name). The colour follows the name, so one person keeps one
 * colour everywhere. The avatar is a rounded square unless setCircle(true) is called.
 */
public class AvatarImage extends AppCompatImageView {
    /**
     * Background colours of the letter placeholder; all keep white text readable.
     */
    private static final int[] PALETTE = new int[]{
        0xFF1E88E5, 0xFF43A047, 0xFFF4511E, 0xFF8E24AA,
        0xFF00897B, 0xFF3949AB, 0xFFD81B60, 0xFF6D4C41
    };
    private static final int GROUP_COLOR = 0xFF5C8DF6;
    private static final int EMPTY_COLOR = 0xFFB0B7C3;

    private boolean circle;
    private float cornerRadius;
    private boolean loaded;
    private String lastUrl;
    private boolean lastGroup;
    private String lastName;

    public AvatarImage(Context context) {
        super(context);
        init();
    }

    public AvatarImage(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AvatarImage(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        cornerRadius = 6f * getResources().getDisplayMetrics().density;
        setScaleType(ScaleType.CENTER_CROP);
        if (getDrawable() == null) {
            setImageDrawable(new InitialDrawable(null, false, circle, cornerRadius));
        }
    }

    /**
     * Round (true) or rounded-square (false) avatar. Changing the shape redraws the current
     * avatar.
     */
    public void setCircle(boolean circle) {
        if (this.circle == circle) return;
        this.circle = circle;
        if (loaded) {
            load(lastUrl, lastGroup, lastName);
        } else {
            setImageDrawable(new InitialDrawable(null, false, circle, cornerRadius));
        }
    }

    public boolean isCircle() {
        return circle;
    }

    public void load(@Nullable String url) {
        load(url, false, null);
    }

    public void load(@Nullable String url, @Nullable String name) {
        load(url, false, name);
    }

    public void load(@Nullable String url, boolean isGroup) {
        load(url, isGroup, null);
    }

    /**
     * Loads url (an http(s) address, a local file path or a content URI). isGroup only changes
     * the figure of the placeholder when name is empty.
     */
    public void load(@Nullable String url, boolean isGroup, @Nullable String name) {
        loaded = true;
        lastUrl = url;
        lastGroup = isGroup;
        lastName = name;
        Drawable placeholder = new InitialDrawable(name, isGroup, circle, cornerRadius);
        Object source = resolveSource(url);
        if (source == null || isInEditMode() || !canLoad()) {
            if (!isInEditMode() && canLoad()) {
                Glide.with(this).clear(this);
            }
            setImageDrawable(placeholder);
            return;
        }
        RequestOptions options = circle
            ? new RequestOptions().transform(new CircleCrop())
            : new RequestOptions().transform(new CenterCrop(),
                new RoundedCorners(Math.max(1, Math.round(cornerRadius))));
        Glide.with(this)
            .load(source)
            .apply(options)
            .placeholder(placeholder)
            .error(placeholder)
            .fallback(placeholder)
            .into(this);
    }

    /**
     * The address of the image last loaded, in the form a full-size preview can open (a server
     * address resolved, a local path or URI as given), or null when only the placeholder shows.
     */
    @Nullable
    public String getPreviewSource() {
        Object source = resolveSource(lastUrl);
        return source == null ? null : source.toString();
    }

    @Nullable
    private static Object resolveSource(@Nullable String url) {
        if (url == null) return null;
        String value = url.trim();
        if (value.isEmpty()) return null;
        String lower = value.toLowerCase(Locale.ROOT);
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            return Constants.resolveAssetUrl(value);
        }
        if (lower.startsWith("content://") || lower.startsWith("file://")
            || lower.startsWith("android.resource://")) {
            return Uri.parse(value);
        }
        if (value.startsWith("/")) {
            return new File(value);
        }
        // Anything else (a bare host path, a relative asset name) goes through the same
        // resolution as a server address.
        return Constants.resolveAssetUrl(value);
    }

    /**
     * Glide refuses loads for a destroyed activity, which happens when a late callback binds a
     * row of a closed screen.
     */
    private boolean canLoad() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                return !activity.isDestroyed();
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return true;
    }

    /**
     * The first letter (first code point, upper-cased) of a trimmed name, or null.
     */
    @Nullable
    static String initialOf(@Nullable String name) {
        if (name == null) return null;
        String trimmed = name.trim();
        if (trimmed.isEmpty()) return null;
        int end = trimmed.offsetByCodePoints(0, 1);
        return trimmed.substring(0, end).toUpperCase(Locale.getDefault());
    }

    /**
     * Placeholder: a filled disc or rounded square, with the initial or a person / group figure in
     * white.
     */
    private static final class InitialDrawable extends Drawable {
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint figure = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final Path path = new Path();
        private final String initial;
        private final boolean group;
        private final boolean circle;
        private final float cornerRadius;
        private int drawAlpha = 0xFF;

        InitialDrawable(@Nullable String name, boolean group, boolean circle, float cornerRadius) {
            this.initial = initialOf(name);
            this.group = group;
            this.circle = circle;
            this.cornerRadius = cornerRadius;
            int color;
            if (initial != null) {
                color = PALETTE[Math.floorMod(name.trim().hashCode(), PALETTE.length)];
            } else {
                color = group ? GROUP_COLOR : EMPTY_COLOR;
            }
            fill.setColor(color);
            text.setColor(0xFFFFFFFF);
            text.setTextAlign(Paint.Align.CENTER);
            text.setFakeBoldText(true);
            figure.setColor(0xFFFFFFFF);
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            Rect bounds = getBounds();
            if (bounds.isEmpty()) return;
            rect.set(bounds);
            float size = Math.min(rect.width(), rect.height());
            if (circle) {
                canvas.drawCircle(rect.centerX(), rect.centerY(), size / 2f, fill);
            } else {
                canvas.drawRoundRect(rect, cornerRadius, cornerRadius, fill);
            }
            float cx = rect.centerX();
            float cy = rect.centerY();
            if (initial != null) {
                text.setTextSize(size * 0.42f);
                Paint.FontMetrics metrics = text.getFontMetrics();
                float baseline = cy - (metrics.ascent + metrics.descent) / 2f;
                canvas.drawText(initial, cx, baseline, text);
                return;
            }
            if (group) {
                // Two figures side by side, the back one smaller.
                drawFigure(canvas, cx + size * 0.12f, cy, size * 0.8f, 0xB3);
                drawFigure(canvas, cx - size * 0.1f, cy, size, 0xFF);
            } else {
                drawFigure(canvas, cx, cy, size, 0xFF);
            }
        }

        private void drawFigure(Canvas canvas, float cx, float cy, float size, int alpha) {
            figure.setAlpha(alpha * drawAlpha / 255);
            float head = size * 0.14f;
            canvas.drawCircle(cx, cy - size * 0.1f, head, figure);
            float shoulders = size * 0.26f;
            float top = cy + size * 0.08f;
            path.reset();
            path.moveTo(cx - shoulders, cy + size * 0.3f);
            path.quadTo(cx - shoulders, top, cx, top);
            path.quadTo(cx + shoulders, top, cx + shoulders, cy + size * 0.3f);
            path.close();
            canvas.drawPath(path, figure);
        }

        @Override
        public void setAlpha(int alpha) {
            drawAlpha = alpha;
            fill.setAlpha(alpha);
            text.setAlpha(alpha);
            invalidateSelf();
        }

        @Override
        public void setColorFilter(@Nullable ColorFilter colorFilter) {
            fill.setColorFilter(colorFilter);
            text.setColorFilter(colorFilter);
            figure.setColorFilter(colorFilter);
            invalidateSelf();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
