/*
 * Draws a chat bubble as one filled path with an optional tail at the bottom corner; only bubbles
 * for other people's messages get an outline. draw rebuilds the path from the current bounds on
 * every call. buildIncomingPath places the tail on the left, and own messages are mirrored so it
 * lands on the right. Grouping flags shrink the corner that meets a neighbouring bubble to the
 * small connected radius.
 */
package io.openim.android.ouiconversation.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public final class MessageBubbleDrawable extends Drawable {
  private static final float CONNECTED_RADIUS_DP = 4f;
  private static final float TAIL_EXTENSION_DP = 6f;
  private static final float TAIL_HEIGHT_DP = 10f;
  private static final float OUTER_RADIUS_DP = 18f;
  private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Path path = new Path();
  private final Path tailPath = new Path();
  private final Matrix mirrorMatrix = new Matrix();
  private final float density;
  private final boolean ownMessage;
  private final boolean showTail;
  private final boolean groupedWithPrevious;
  private final boolean groupedWithNext;
  private final boolean showOutline;

  public MessageBubbleDrawable(Context context, int fillColor, int strokeColor,
      boolean ownMessage, boolean showTail, boolean groupedWithPrevious,
      boolean groupedWithNext) {
    density = context.getResources().getDisplayMetrics().density;
    this.ownMessage = ownMessage;
    this.showTail = showTail;
    this.groupedWithPrevious = groupedWithPrevious;
    this.groupedWithNext = groupedWithNext;
    showOutline = !ownMessage;
    fillPaint.setStyle(Paint.Style.FILL);
    fillPaint.setColor(fillColor);
    strokePaint.setStyle(Paint.Style.STROKE);
    strokePaint.setStrokeWidth(dp(1));
    strokePaint.setStrokeJoin(Paint.Join.ROUND);
    strokePaint.setStrokeCap(Paint.Cap.ROUND);
    strokePaint.setColor(strokeColor);
  }

  @Override
  public void draw(Canvas canvas) {
    Rect rect = getBounds();
    if (rect.isEmpty()) return;
    // Insetting by half the stroke width keeps the outline inside the bounds instead of
    // half-clipped at the edge.
    float inset = showOutline ? strokePaint.getStrokeWidth() / 2f : 0f;
    RectF rounded = new RectF(rect.left + inset, rect.top + inset,
        rect.right - inset, rect.bottom - inset);
    buildIncomingPath(rounded);
    if (ownMessage) {
      mirrorMatrix.reset();
      // Scaling x by -1 about the centre of the inset rect flips the shape in place, so it stays
      // within the same bounds.
      mirrorMatrix.setScale(-1f, 1f, rounded.centerX(), rounded.centerY());
      path.transform(mirrorMatrix);
    }
    canvas.drawPath(path, fillPaint);
    if (showOutline) canvas.drawPath(path, strokePaint);
  }

  private void buildIncomingPath(RectF bounds) {
    path.reset();
    // Radii are clamped to half the smaller side so opposite corners cannot overlap. At density 2
    // in a 200x60 rect, outer is min(36, 30) = 30 and connected is min(8, 30) = 8.
    float maxVerticalRadius = Math.min(bounds.width(), bounds.height()) / 2f;
    float outer = Math.min(dp(OUTER_RADIUS_DP), maxVerticalRadius);
    float connected = Math.min(dp(CONNECTED_RADIUS_DP), maxVerticalRadius);
    // Only the top-start corner and, when there is no tail, the bottom-start corner react to
    // grouping; the far-side corners always use the outer radius.
    float topStart = groupedWithPrevious ? connected : outer;
    if (!showTail) {
      float bottomStart = groupedWithNext ? connected : outer;
      // topLeft, topRight, bottomRight, bottomLeft, each as X/Y radius.
      path.addRoundRect(bounds, new float[] {
        topStart, topStart,
        outer, outer,
        outer, outer,
        bottomStart, bottomStart
      }, Path.Direction.CW);
      return;
    }

    // The tail takes at most 10% of the width and 36% of the height. In the same 200x60 example it
    // extends 12px and rises 20px, and the body starts 12px in.
    float tailExtension = Math.min(dp(TAIL_EXTENSION_DP), bounds.width() * 0.10f);
    float tailHeight = Math.min(dp(TAIL_HEIGHT_DP), bounds.height() * 0.36f);
    float bodyLeft = bounds.left + tailExtension;
    float bodyRight = bounds.right;
    float bodyTop = bounds.top;
    float bodyBottom = bounds.bottom;
    RectF body = new RectF(bodyLeft, bodyTop, bodyRight, bodyBottom);
    // With a tail, the bottom-start corner keeps the outer radius and groupedWithNext is not
    // consulted; the tail shape covers that corner instead.
    path.addRoundRect(body, new float[] {
      topStart, topStart,
      outer, outer,
      outer, outer,
      outer, outer
    }, Path.Direction.CW);

    tailPath.reset();
    // The tail begins and ends inside the body, tailHeight above its bottom, and curves out to 2dp
    // from the left edge of the bounds, so it overlaps the body for the union.
    tailPath.moveTo(bodyLeft + dp(8), bodyBottom - tailHeight);
    tailPath.cubicTo(bodyLeft + dp(5), bodyBottom - dp(8.5f),
        bodyLeft + dp(2), bodyBottom - dp(6.8f),
        bounds.left + dp(2), bodyBottom - dp(5.7f));
    tailPath.quadTo(bounds.left + dp(0.2f), bodyBottom - dp(4.3f),
        bounds.left + dp(2), bodyBottom - dp(2.8f));
    tailPath.cubicTo(bodyLeft + dp(3.5f), bodyBottom - dp(1.0f),
        bodyLeft + dp(7), bodyBottom - dp(0.8f),
        bodyLeft + dp(10), bodyBottom - dp(3.2f));
    tailPath.cubicTo(bodyLeft + dp(8.5f), bodyBottom - dp(5.2f),
        bodyLeft + dp(8), bodyBottom - dp(8),
        bodyLeft + dp(8), bodyBottom - tailHeight);
    tailPath.close();
    // If Path.op cannot compute the union, the tail is appended as a separate contour so it still
    // gets filled.
    if (!path.op(tailPath, Path.Op.UNION)) path.addPath(tailPath);
  }

  @Override
  public void setAlpha(int alpha) {
    fillPaint.setAlpha(alpha);
    strokePaint.setAlpha(alpha);
    invalidateSelf();
  }

  @Override
  public void setColorFilter(ColorFilter colorFilter) {
    fillPaint.setColorFilter(colorFilter);
    strokePaint.setColorFilter(colorFilter);
    invalidateSelf();
  }

  @Override
  public int getOpacity() {
    // The rounded corners leave transparent pixels, so the drawable never reports itself opaque.
    return PixelFormat.TRANSLUCENT;
  }

  private float dp(float value) {
    return value * density;
  }
}
