/*
 * Draws a default chat wallpaper, a soft four-color gradient with an SVG pattern blended over it,
 * rendered into a bitmap off the main thread. Size changes and attachment start a render on one
 * shared background thread. The result is posted back and kept only if the generation counter,
 * attachment and size still match the request. Detaching bumps the generation and recycles the
 * bitmap, so late results are dropped and recycled. The gradient generator caches swirled
 * per-pixel coordinates in static fields, reused while the size stays the same.
 */
package io.openim.android.ouiconversation.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BlendMode;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import io.openim.android.ouiconversation.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class TelegramDefaultWallpaperView extends View {

  /**
   * Pattern opacity in percent; (34 * 255) / 100 gives alpha 86 in integer math.
   */
  private static final int PATTERN_INTENSITY = 34;

  /**
   * Four colors are required; the generator returns null for fewer.
   */
  private static final int[] DEFAULT_WALLPAPER_COLORS = new int[] {
      0xFFDBDDBB,
      0xFF6BA587,
      0xFFD5D88D,
      0xFF88B884
  };
  /**
   * Eight anchors in normalized coordinates; the generator takes every other one, so the four
   * colors sit on four of them.
   */
  private static final float[][] POSITIONS = new float[][] {
      new float[] { 0.80f, 0.10f },
      new float[] { 0.60f, 0.20f },
      new float[] { 0.35f, 0.25f },
      new float[] { 0.25f, 0.60f },
      new float[] { 0.20f, 0.90f },
      new float[] { 0.40f, 0.80f },
      new float[] { 0.65f, 0.75f },
      new float[] { 0.75f, 0.40f }
  };

  /**
   * One thread serves all instances, so renders run one after another and the static pixel cache
   * is never used concurrently.
   */
  private static final ExecutorService WALLPAPER_EXECUTOR =
      Executors.newSingleThreadExecutor();

  private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  /**
   * Each render request or detach bumps this counter, and a finished render is kept only if its generation
   * is still the latest.
   */
  private final AtomicInteger renderGeneration = new AtomicInteger();
  private Bitmap wallpaperBitmap;

  public TelegramDefaultWallpaperView(Context context) {
    super(context);
  }

  public TelegramDefaultWallpaperView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public TelegramDefaultWallpaperView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    rebuildWallpaperAsync(w, h);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (wallpaperBitmap != null && !wallpaperBitmap.isRecycled()) {
      canvas.drawBitmap(wallpaperBitmap, 0, 0, bitmapPaint);
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Detach recycles the bitmap, so a reattached view of known size renders again.
    if (wallpaperBitmap == null && getWidth() > 0 && getHeight() > 0) {
      rebuildWallpaperAsync(getWidth(), getHeight());
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    renderGeneration.incrementAndGet();
    recycleWallpaper();
  }

  private void rebuildWallpaperAsync(int width, int height) {
    // Bumping before capturing the generation makes any render still in flight for an older size
    // stale.
    renderGeneration.incrementAndGet();
    recycleWallpaper();
    if (width <= 0 || height <= 0) {
      // An empty size only clears the old picture and renders nothing.
      invalidate();
      return;
    }

    final int generation = renderGeneration.get();
    // Resources are read on the main thread and handed to the worker.
    final Resources resources = getResources();
    WALLPAPER_EXECUTOR.execute(() -> {
      final Bitmap bitmap = buildWallpaper(resources, width, height);
      post(() -> {
        // A failed render still redraws, now empty because the old bitmap was recycled, but only
        // if no newer request exists.
        if (bitmap == null) {
          if (generation == renderGeneration.get()) {
            invalidate();
          }
          return;
        }

        // A stale generation, detachment or a size changed since the request means the bitmap is
        // not used and must be recycled here.
        final boolean matchesCurrentGeneration =
            generation == renderGeneration.get()
                && isAttachedToWindow()
                && getWidth() == width
                && getHeight() == height;
        if (!matchesCurrentGeneration) {
          recycleBitmap(bitmap);
          return;
        }

        recycleWallpaper();
        wallpaperBitmap = bitmap;
        invalidate();
      });
    });
  }

  private Bitmap buildWallpaper(Resources resources, int width, int height) {
    // Position 0 with intensity 1 places the colors exactly on anchors 0, 2, 4 and 6.
    Bitmap gradientBitmap = TelegramGradientGenerator.generate(width, height, 0, 1.0f, DEFAULT_WALLPAPER_COLORS);
    if (gradientBitmap == null) {
      return null;
    }

    Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(output);
    canvas.drawBitmap(gradientBitmap, 0, 0, bitmapPaint);

    // A pattern that fails to parse is skipped and the plain gradient is returned.
    Bitmap pattern = renderOfficialPattern(resources, width, height);
    if (pattern != null) {
      Paint patternPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
      patternPaint.setAlpha((PATTERN_INTENSITY * 255) / 100);
      // BlendMode needs API 29; older devices draw the pattern with plain alpha only.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        patternPaint.setBlendMode(BlendMode.SOFT_LIGHT);
      }
      canvas.drawBitmap(pattern, 0, 0, patternPaint);
      // Intermediate bitmaps are recycled once copied into output, which is the only bitmap
      // returned to the caller.
      recycleBitmap(pattern);
    }
    recycleBitmap(gradientBitmap);
    return output;
  }

  private Bitmap renderOfficialPattern(Resources resources, int width, int height) {
    try {
      SVG svg = SVG.getFromResource(resources, R.raw.default_pattern);
      Bitmap patternBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      Canvas patternCanvas = new Canvas(patternBitmap);
      RectF viewBox = svg.getDocumentViewBox();
      // Without a viewBox the SVG document is sized to the view directly.
      if (viewBox == null) {
        svg.setDocumentWidth(width);
        svg.setDocumentHeight(height);
        svg.renderToCanvas(patternCanvas);
        return patternBitmap;
      }
      // Scale to cover the whole view and center the pattern.
      float scale = Math.max(width / viewBox.width(), height / viewBox.height());
      // Example: a 1080x1920 view and a 500x500 viewBox give scale max(2.16, 3.84) = 3.84, so the
      // pattern is 1920 wide and xOffset = (1080 - 1920) / 2 = -420, cropping both sides evenly.
      float xOffset = (width - (viewBox.width() * scale)) / 2f;
      float yOffset = (height - (viewBox.height() * scale)) / 2f;
      patternCanvas.save();
      patternCanvas.translate(xOffset, yOffset);
      patternCanvas.scale(scale, scale);
      svg.renderToCanvas(patternCanvas);
      patternCanvas.restore();
      return patternBitmap;
    } catch (SVGParseException ignored) {
      return null;
    }
  }

  private void recycleWallpaper() {
    recycleBitmap(wallpaperBitmap);
    wallpaperBitmap = null;
  }

  private static void recycleBitmap(Bitmap bitmap) {
    if (bitmap != null && !bitmap.isRecycled()) {
      bitmap.recycle();
    }
  }

  private static final class TelegramGradientGenerator {
    /**
     * Two floats per pixel, rebuilt only when the requested width or height differs from the
     * cached size.
     */
    private static float[] pixelCache;
    private static int cachedWidth;
    private static int cachedHeight;

    private static Bitmap generate(
        int width,
        int height,
        int position,
        float intensity,
        int[] colors) {
      if (width <= 0 || height <= 0 || colors == null || colors.length < 4) {
        return null;
      }

      final Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      final int[] pixels = new int[width * height];

      if (pixelCache == null || cachedWidth != width || cachedHeight != height) {
        pixelCache = buildPixelCache(width, height);
        cachedWidth = width;
        cachedHeight = height;
      }

      // points1 holds the anchors shifted by one and points2 the current ones; intensity blends
      // from points1 toward points2, so intensity 1 uses points2 alone.
      float[][] points1 = gatherPositions((position + 1) % 8);
      float[][] points2 = gatherPositions(position % 8);

      final float[] r = new float[4];
      final float[] g = new float[4];
      final float[] b = new float[4];
      for (int i = 0; i < 4; i++) {
        r[i] = Color.red(colors[i]) / 255.0f;
        g[i] = Color.green(colors[i]) / 255.0f;
        b[i] = Color.blue(colors[i]) / 255.0f;
      }

      for (int y = 0; y < height; y++) {
        final int row = y * width;
        for (int x = 0; x < width; x++) {
          final int index = row + x;
          final int cacheIndex = index * 2;
          final float u = pixelCache[cacheIndex];
          final float v = pixelCache[cacheIndex + 1];

          float red = 0;
          float green = 0;
          float blue = 0;
          float sum = 0;
          for (int i = 0; i < 4; i++) {
            float px = points1[i][0] + (points2[i][0] - points1[i][0]) * intensity;
            float py = points1[i][1] + (points2[i][1] - points1[i][1]) * intensity;

            float dx = u - px;
            float dy = v - py;
            float d = (float) Math.sqrt(dx * dx + dy * dy);
            // Weight falls off as (0.9 - d)^4 and is zero beyond 0.9; d = 0.5 gives 0.4^4 = 0.0256
            // while d = 0.1 gives about 0.41, so the nearest color dominates.
            float influence = Math.max(0, 0.9f - d);
            influence = influence * influence * influence * influence;
            sum += influence;

            red += r[i] * influence;
            green += g[i] * influence;
            blue += b[i] * influence;
          }

          // If every anchor is at least 0.9 away all weights are zero, and the first color is used
          // instead of dividing by zero.
          if (sum <= 0) {
            pixels[index] = colors[0];
            continue;
          }
          // Dividing by the summed weights turns each channel into a weighted average of the four
          // colors.
          red /= sum;
          green /= sum;
          blue /= sum;
          pixels[index] = Color.argb(0xff, clamp255((int) (red * 255)),
              clamp255((int) (green * 255)),
              clamp255((int) (blue * 255)));
        }
      }
      output.setPixels(pixels, 0, width, 0, 0, width, height);
      return output;
    }

    // Precomputes swirled normalized coordinates for every pixel.
    private static float[] buildPixelCache(int width, int height) {
      final float[] cache = new float[width * height * 2];
      for (int y = 0; y < height; y++) {
        // Centered coordinates, so u and v lie in [-0.5, 0.5).
        final float v = (float) y / height - 0.5f;
        final float v2 = v * v;
        for (int x = 0; x < width; x++) {
          final float u = (float) x / width - 0.5f;
          final float len = (float) Math.sqrt(u * u + v2) * 0.35f;
          // The angle grows with the squared distance from the center: the center pixel stays put,
          // while a corner at distance about 0.707 gives len about 0.247 and angle about 0.39
          // radians.
          final float angle = len * len * 0.8f * 8f;
          final float tcos = (float) Math.cos(angle);
          final float tsin = (float) Math.sin(angle);
          final int index = (y * width + x) * 2;
          // Rotates (u, v) by angle around the center, shifts back into 0..1 and clamps.
          cache[index] = clamp01(u * tcos + 0.5f - v * tsin);
          cache[index + 1] = clamp01(u * tsin + 0.5f + v * tcos);
        }
      }
      return cache;
    }

    private static float[][] gatherPositions(int position) {
      float[][] points = new float[4][2];
      for (int i = 0; i < 4; i++) {
        // Takes anchors position, +2, +4 and +6 wrapped modulo 8; position 1 yields 1, 3, 5 and 7.
        int index = i * 2 + position;
        while (index >= 8) {
          index -= 8;
        }
        points[i][0] = POSITIONS[index][0];
        // The y coordinate is flipped as 1 - y before being compared with the pixel coordinates.
        points[i][1] = 1.0f - POSITIONS[index][1];
      }
      return points;
    }

    private static float clamp01(float value) {
      return Math.max(0f, Math.min(1f, value));
    }

    private static int clamp255(int value) {
      return Math.max(0, Math.min(255, value));
    }
  }
}
