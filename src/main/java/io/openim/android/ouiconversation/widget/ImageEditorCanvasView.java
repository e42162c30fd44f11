/*
 * Shows one bitmap fitted and centred in the view, and records marker and mosaic strokes as paths
 * in source-bitmap pixel coordinates. Each frame redraws those paths by mapping image space onto
 * the fitted rectangle. Touches are converted from view to image coordinates, then either extend
 * an in-progress path or drag a crop rectangle that is also kept in image pixels. Undo and redo
 * move strokes between two lists and report to a listener whether each is available.
 * setImageBitmap must run before anything is drawn or edited; it and release recycle the bitmaps
 * the view holds.
 */
package io.openim.android.ouiconversation.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 聊天图片编辑画布：画笔与马赛克以路径记录并在原图坐标系中重绘，支持裁剪选区。
 */
public final class ImageEditorCanvasView extends View {

    /**
     * Selects how onTouchEvent routes a gesture; with NONE the view still consumes touches but
     * edits nothing.
     */
    public enum Tool {
        /**
         * 预览模式：不处理编辑手势。
         */
        NONE,
        /**
         * 画笔工具。
         */
        MARK,
        /**
         * 局部马赛克工具。
         */
        MOSAIC,
        /**
         * 裁剪选区工具。
         */
        CROP
    }

    /**
     * Called after every change to the stroke or redo lists, and once straight away when a
     * listener is registered.
     */
    public interface HistoryListener {
        /**
         * 通知撤销和重做按钮是否应该可用。
         */
        void onHistoryChanged(boolean canUndo, boolean canRedo);
    }

    /**
     * 一次画笔或马赛克笔画的快照（原图坐标）。
     */
    public static final class StrokeSnapshot {
        /**
         * Only MARK or MOSAIC in practice, because strokes are created only after NONE and CROP
         * gestures have been routed elsewhere.
         */
        public final Tool tool;
        public final Path path;
        /**
         * Ignored when drawing mosaic strokes, which take their pixels from the shader instead.
         */
        public final int color;
        /**
         * Stroke width in source-image pixels, not dp or screen pixels.
         */
        public final float width;

        private StrokeSnapshot(Tool tool, Path path, int color, float width) {
            this.tool = tool;
            // Copies the path, so the snapshot does not change if the caller later edits the Path
            // it passed in.
            this.path = new Path(path);
            this.color = color;
            this.width = width;
        }
    }

    /**
     * The source is shrunk by this factor, so each mosaic cell covers about 18×18 source pixels;
     * for example, a 1080×720 image gives a 60×40 mosaic.
     */
    private static final int MOSAIC_BLOCK_PX = 18;

    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cropShadePaint = new Paint();
    private final Paint cropLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Where the bitmap is drawn, in view coordinates; it stays empty until there is both a bitmap
     * and a laid-out size.
     */
    private final RectF imageRect = new RectF();
    /**
     * Selection in source pixels; empty means there is no selection.
     */
    private final RectF cropRect = new RectF();
    /**
     * Committed strokes, drawn in list order, so later strokes paint over earlier ones;
     * redoStrokes works as a stack of undone strokes.
     */
    private final List<StrokeSnapshot> strokes = new ArrayList<>();
    private final List<StrokeSnapshot> redoStrokes = new ArrayList<>();

    private Bitmap sourceBitmap;
    private Bitmap mosaicBitmap;
    private BitmapShader mosaicShader;
    private HistoryListener historyListener;
    private Tool tool = Tool.NONE;
    /**
     * Kept within 2 to 32 by the setter, and turned into image pixels only when a stroke is drawn
     * or committed.
     */
    private float brushWidthDp = 5f;
    private int markColor = Color.RED;

    /**
     * Non-null only between ACTION_DOWN and ACTION_UP or CANCEL of a marker or mosaic gesture.
     */
    private Path activePath;
    /**
     * Last touch point in image coordinates; it serves as the control point for the next quadratic
     * segment.
     */
    private float activeX;
    private float activeY;
    private CropDrag cropDrag = CropDrag.NONE;
    /**
     * The selection as it was when the finger went down; every move recomputes cropRect from this
     * plus the total delta, so small steps do not add up drift.
     */
    private final RectF cropDownRect = new RectF();
    private float cropDownImageX;
    private float cropDownImageY;

    public ImageEditorCanvasView(Context context) {
        super(context);
        init();
    }

    public ImageEditorCanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        cropShadePaint.setColor(0xA6000000);
        cropLinePaint.setColor(Color.WHITE);
        cropLinePaint.setStrokeWidth(dp(1.5f));
        cropLinePaint.setStyle(Paint.Style.STROKE);
        setLayerType(LAYER_TYPE_HARDWARE, null);
    }

    /**
     * Expects a non-null bitmap, since its size is read at once. Clears all history and any crop,
     * because old paths and selections belong to the previous image's coordinates. The scaled copy
     * is made with filtering, and Math.max(1, …) keeps an image narrower than 18 px at a 1-px
     * mosaic.
     */
    public void setImageBitmap(Bitmap bitmap) {
        releaseBitmaps();
        sourceBitmap = bitmap;
        mosaicBitmap = Bitmap.createScaledBitmap(bitmap,
                Math.max(1, bitmap.getWidth() / MOSAIC_BLOCK_PX),
                Math.max(1, bitmap.getHeight() / MOSAIC_BLOCK_PX),
                true);
        mosaicShader = new BitmapShader(mosaicBitmap,
                Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        // Worked example: a 1000×700 source gives a 55×38 mosaic after integer division, so the
        // scale becomes about 18.18 by 18.42 rather than exactly 18.
        Matrix matrix = new Matrix();
        // This scales the shader back up by the actual source-to-mosaic ratio, so the shader lines
        // up with the source in image coordinates, the space strokes are stored in.
        matrix.setScale((float) bitmap.getWidth() / mosaicBitmap.getWidth(),
                (float) bitmap.getHeight() / mosaicBitmap.getHeight());
        mosaicShader.setLocalMatrix(matrix);
        strokes.clear();
        redoStrokes.clear();
        cropRect.setEmpty();
        // Before layout this leaves imageRect empty; onSizeChanged recomputes it once the view has
        // a size.
        updateImageRect();
        notifyHistoryChanged();
        invalidate();
    }

    /**
     * Drops an unfinished stroke without committing it and ends any crop drag. cropRect is left as
     * it is, so switching back to CROP shows the old selection again.
     */
    public void setTool(Tool tool) {
        this.tool = tool;
        activePath = null;
        cropDrag = CropDrag.NONE;
        invalidate();
    }

    public Tool getTool() {
        return tool;
    }

    /**
     * Resets the selection to the whole image every time it is called; does nothing if no image is
     * set.
     */
    public void beginCrop() {
        if (sourceBitmap == null) {
            return;
        }
        tool = Tool.CROP;
        activePath = null;
        cropRect.set(0f, 0f, sourceBitmap.getWidth(), sourceBitmap.getHeight());
        invalidate();
    }

    /**
     * Leaves the tool unchanged unless it is CROP.
     */
    public void cancelCrop() {
        if (tool == Tool.CROP) {
            tool = Tool.NONE;
        }
        cropRect.setEmpty();
        cropDrag = CropDrag.NONE;
        invalidate();
    }

    /**
     * Returns a copy in source-pixel coordinates, or null when not in crop mode or when nothing is
     * selected.
     */
    public RectF getCropRectSnapshot() {
        if (tool != Tool.CROP || cropRect.isEmpty()) {
            return null;
        }
        return new RectF(cropRect);
    }

    /**
     * Example: 40 becomes 32 and 1 becomes 2. Because the width is resolved at draw and commit
     * time, a change also affects the stroke being drawn.
     */
    public void setBrushWidthDp(float widthDp) {
        brushWidthDp = Math.max(2f, Math.min(widthDp, 32f));
    }

    /**
     * Reports the current state at once, so the undo and redo controls match the view even before
     * any edit.
     */
    public void setHistoryListener(HistoryListener listener) {
        historyListener = listener;
        notifyHistoryChanged();
    }

    /**
     * Moves the most recent stroke onto the redo stack; returns false when there is nothing to
     * undo.
     */
    public boolean undo() {
        if (strokes.isEmpty()) {
            return false;
        }
        redoStrokes.add(strokes.remove(strokes.size() - 1));
        notifyHistoryChanged();
        invalidate();
        return true;
    }

    /**
     * A new committed stroke empties the redo stack, so redo only replays strokes undone since the
     * last drawing.
     */
    public boolean redo() {
        if (redoStrokes.isEmpty()) {
            return false;
        }
        strokes.add(redoStrokes.remove(redoStrokes.size() - 1));
        notifyHistoryChanged();
        invalidate();
        return true;
    }

    /**
     * Counts committed strokes only; a crop selection does not count as an edit.
     */
    public boolean hasEdits() {
        return !strokes.isEmpty();
    }

    /**
     * Paths are copied, so the caller cannot change what this view draws. Coordinates and widths
     * are in source pixels, so the strokes can be drawn directly onto a canvas the size of the
     * source bitmap.
     */
    public List<StrokeSnapshot> snapshotStrokes() {
        if (strokes.isEmpty()) {
            return Collections.emptyList();
        }
        List<StrokeSnapshot> snapshots = new ArrayList<>(strokes.size());
        for (StrokeSnapshot stroke : strokes) {
            snapshots.add(new StrokeSnapshot(stroke.tool, stroke.path,
                    stroke.color, stroke.width));
        }
        return snapshots;
    }

    public int getSourceWidth() {
        return sourceBitmap == null ? 0 : sourceBitmap.getWidth();
    }

    public int getSourceHeight() {
        return sourceBitmap == null ? 0 : sourceBitmap.getHeight();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateImageRect();
    }

    /**
     * Fit-centre scaling. Example: a 1080×1920 view and a 2000×1000 bitmap give scale min(0.54,
     * 1.92) = 0.54, a 1080×540 rectangle, left 0 and top (1920−540)/2 = 690.
     */
    private void updateImageRect() {
        if (sourceBitmap == null || getWidth() <= 0 || getHeight() <= 0) {
            imageRect.setEmpty();
            return;
        }
        float scale = Math.min(
                (float) getWidth() / sourceBitmap.getWidth(),
                (float) getHeight() / sourceBitmap.getHeight());
        float width = sourceBitmap.getWidth() * scale;
        float height = sourceBitmap.getHeight() * scale;
        float left = (getWidth() - width) * 0.5f;
        float top = (getHeight() - height) * 0.5f;
        imageRect.set(left, top, left + width, top + height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (sourceBitmap == null || imageRect.isEmpty()) {
            return;
        }

        // A null source rectangle scales the whole bitmap into imageRect.
        canvas.drawBitmap(sourceBitmap, null, imageRect, bitmapPaint);
        float scaleX = imageRect.width() / sourceBitmap.getWidth();
        float scaleY = imageRect.height() / sourceBitmap.getHeight();
        // After the translate and scale, paths stored in source pixels land on the displayed
        // image; the clip stops wide strokes near an edge from spilling into the margins.
        int save = canvas.save();
        canvas.clipRect(imageRect);
        canvas.translate(imageRect.left, imageRect.top);
        canvas.scale(scaleX, scaleY);
        for (StrokeSnapshot stroke : strokes) {
            drawStroke(canvas, stroke);
        }
        // The in-progress stroke is shown with the current tool, colour and width, but it is not
        // in the history yet.
        if (activePath != null) {
            drawStroke(canvas, new StrokeSnapshot(tool, activePath,
                    markColor, resolveBrushWidthInImage()));
        }
        canvas.restoreToCount(save);

        // Drawn after the restore, so the overlay uses plain view coordinates.
        if (tool == Tool.CROP && !cropRect.isEmpty()) {
            drawCropOverlay(canvas);
        }
    }

    /**
     * The top and bottom shade bands span the full image width and the side bands fill only the
     * height between them, so no area is shaded twice. The paint's alpha and width are changed
     * step by step, so each group sets its own values before drawing.
     */
    private void drawCropOverlay(Canvas canvas) {
        RectF selected = cropToViewRect();
        canvas.drawRect(imageRect.left, imageRect.top, imageRect.right,
                selected.top, cropShadePaint);
        canvas.drawRect(imageRect.left, selected.bottom,
                imageRect.right, imageRect.bottom, cropShadePaint);
        canvas.drawRect(imageRect.left, selected.top,
                selected.left, selected.bottom, cropShadePaint);
        canvas.drawRect(selected.right, selected.top,
                imageRect.right, selected.bottom, cropShadePaint);

        cropLinePaint.setAlpha(255);
        cropLinePaint.setStrokeWidth(dp(1.5f));
        canvas.drawRect(selected, cropLinePaint);
        cropLinePaint.setAlpha(150);
        cropLinePaint.setStrokeWidth(dp(1f));
        float thirdWidth = selected.width() / 3f;
        float thirdHeight = selected.height() / 3f;
        canvas.drawLine(selected.left + thirdWidth, selected.top,
                selected.left + thirdWidth, selected.bottom, cropLinePaint);
        canvas.drawLine(selected.left + thirdWidth * 2f, selected.top,
                selected.left + thirdWidth * 2f, selected.bottom, cropLinePaint);
        canvas.drawLine(selected.left, selected.top + thirdHeight,
                selected.right, selected.top + thirdHeight, cropLinePaint);
        canvas.drawLine(selected.left, selected.top + thirdHeight * 2f,
                selected.right, selected.top + thirdHeight * 2f, cropLinePaint);

        cropLinePaint.setAlpha(255);
        cropLinePaint.setStrokeWidth(dp(3f));
        float length = dp(18f);
        drawCorner(canvas, selected.left, selected.top, length, 1, 1);
        drawCorner(canvas, selected.right, selected.top, length, -1, 1);
        drawCorner(canvas, selected.left, selected.bottom, length, 1, -1);
        drawCorner(canvas, selected.right, selected.bottom, length, -1, -1);
    }

    /**
     * The direction arguments are ±1 and point both arms of the bracket into the selection.
     */
    private void drawCorner(Canvas canvas, float x, float y, float length,
                            float horizontalDirection, float verticalDirection) {
        canvas.drawLine(x, y, x + horizontalDirection * length, y, cropLinePaint);
        canvas.drawLine(x, y, x, y + length * verticalDirection, cropLinePaint);
    }

    /**
     * Maps the crop rectangle from image pixels into view coordinates; unlike toImageX and
     * toImageY, it applies no clamp.
     */
    private RectF cropToViewRect() {
        float scaleX = imageRect.width() / sourceBitmap.getWidth();
        float scaleY = imageRect.height() / sourceBitmap.getHeight();
        return new RectF(
                imageRect.left + cropRect.left * scaleX,
                imageRect.top + cropRect.top * scaleY,
                imageRect.left + cropRect.right * scaleX,
                imageRect.top + cropRect.bottom * scaleY);
    }

    /**
     * Mosaic strokes paint the path with the shader, which samples the shrunken bitmap; opaque
     * white lets the shader show at full strength.
     */
    private void drawStroke(Canvas canvas, StrokeSnapshot stroke) {
        strokePaint.setStrokeWidth(stroke.width);
        if (stroke.tool == Tool.MOSAIC && mosaicShader != null) {
            strokePaint.setShader(mosaicShader);
            strokePaint.setColor(Color.WHITE);
            strokePaint.setAntiAlias(false);
        } else {
            strokePaint.setShader(null);
            strokePaint.setColor(stroke.color);
            strokePaint.setAntiAlias(true);
        }
        canvas.drawPath(stroke.path, strokePaint);
        strokePaint.setShader(null);
    }

    /**
     * Returns true even when nothing can be edited, so the view keeps consuming the gesture. Both
     * coordinates are clamped to the image bounds.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (sourceBitmap == null || tool == Tool.NONE || imageRect.isEmpty()) {
            return true;
        }
        float x = toImageX(event.getX());
        float y = toImageY(event.getY());

        if (tool == Tool.CROP) {
            return handleCropTouch(event, x, y);
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false for a down outside the image stops later events of that gesture
                // from reaching this view.
                if (!imageRect.contains(event.getX(), event.getY())) {
                    return false;
                }
                // Stops a parent container from taking the move events partway through a stroke.
                getParent().requestDisallowInterceptTouchEvent(true);
                activePath = new Path();
                activePath.moveTo(x, y);
                activeX = x;
                activeY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (activePath == null) {
                    return false;
                }
                // Smooths the line: the previous point is the control point and the midpoint is
                // the end. Example: previous (10,10) and new (20,30) draw a curve to (15,20).
                activePath.quadTo(activeX, activeY,
                        (activeX + x) * 0.5f, (activeY + y) * 0.5f);
                activeX = x;
                activeY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (activePath == null) {
                    return false;
                }
                // Fills the gap between the last midpoint and the finger's final position.
                activePath.lineTo(x, y);
                // A cancelled gesture throws the stroke away.
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    strokes.add(new StrokeSnapshot(tool, activePath,
                            markColor, resolveBrushWidthInImage()));
                    redoStrokes.clear();
                    notifyHistoryChanged();
                }
                activePath = null;
                getParent().requestDisallowInterceptTouchEvent(false);
                invalidate();
                return true;
            default:
                return true;
        }
    }

    /**
     * Deltas are measured in image coordinates from the down point; because of clamping, dragging
     * past the image edge stops the delta from growing.
     */
    private boolean handleCropTouch(MotionEvent event, float x, float y) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!imageRect.contains(event.getX(), event.getY())) {
                    return false;
                }
                cropDrag = resolveCropDrag(event.getX(), event.getY());
                if (cropDrag == CropDrag.NONE) {
                    return false;
                }
                cropDownImageX = x;
                cropDownImageY = y;
                cropDownRect.set(cropRect);
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (cropDrag == CropDrag.NONE) {
                    return false;
                }
                updateCropRect(x - cropDownImageX, y - cropDownImageY);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                cropDrag = CropDrag.NONE;
                getParent().requestDisallowInterceptTouchEvent(false);
                invalidate();
                return true;
            default:
                return true;
        }
    }

    /**
     * Hit-tests in view coordinates with a 28 dp margin. Corners are checked before edges, so they
     * win. An edge also needs the touch to fall within its span widened by the margin. A touch
     * inside the selection means MOVE, and anything else returns NONE, which rejects the gesture.
     */
    private CropDrag resolveCropDrag(float touchX, float touchY) {
        RectF selected = cropToViewRect();
        float handleTouch = dp(28f);
        boolean nearLeft = Math.abs(touchX - selected.left) <= handleTouch;
        boolean nearRight = Math.abs(touchX - selected.right) <= handleTouch;
        boolean nearTop = Math.abs(touchY - selected.top) <= handleTouch;
        boolean nearBottom = Math.abs(touchY - selected.bottom) <= handleTouch;
        if (nearLeft && nearTop) {
            return CropDrag.TOP_LEFT;
        }
        if (nearRight && nearTop) {
            return CropDrag.TOP_RIGHT;
        }
        if (nearLeft && nearBottom) {
            return CropDrag.BOTTOM_LEFT;
        }
        if (nearRight && nearBottom) {
            return CropDrag.BOTTOM_RIGHT;
        }
        if (nearLeft && touchY >= selected.top - handleTouch
                && touchY <= selected.bottom + handleTouch) {
            return CropDrag.LEFT;
        }
        if (nearRight && touchY >= selected.top - handleTouch
                && touchY <= selected.bottom + handleTouch) {
            return CropDrag.RIGHT;
        }
        if (nearTop && touchX >= selected.left - handleTouch
                && touchX <= selected.right + handleTouch) {
            return CropDrag.TOP;
        }
        if (nearBottom && touchX >= selected.left - handleTouch
                && touchX <= selected.right + handleTouch) {
            return CropDrag.BOTTOM;
        }
        if (selected.contains(touchX, touchY)) {
            return CropDrag.MOVE;
        }
        return CropDrag.NONE;
    }

    /**
     * The minimum size is 72 dp on screen, converted to image pixels and capped at the image size.
     * Example: a 2000-px-wide image shown at 1000 px on a density-3 screen gives 216 view px,
     * which is 432 image px. Each dragged edge is clamped between the image border and the
     * opposite edge minus that minimum.
     */
    private void updateCropRect(float dx, float dy) {
        float minWidth = Math.min(sourceBitmap.getWidth(),
                viewDistanceToImage(dp(72f), true));
        float minHeight = Math.min(sourceBitmap.getHeight(),
                viewDistanceToImage(dp(72f), false));
        cropRect.set(cropDownRect);
        if (cropDrag == CropDrag.MOVE) {
            // MOVE limits the offset so the rectangle stays inside the image without changing its
            // size.
            float moveX = clamp(dx, -cropDownRect.left,
                    sourceBitmap.getWidth() - cropDownRect.right);
            float moveY = clamp(dy, -cropDownRect.top,
                    sourceBitmap.getHeight() - cropDownRect.bottom);
            cropRect.offset(moveX, moveY);
            return;
        }
        if (cropDrag == CropDrag.LEFT || cropDrag == CropDrag.TOP_LEFT
                || cropDrag == CropDrag.BOTTOM_LEFT) {
            cropRect.left = clamp(cropDownRect.left + dx,
                    0f, cropDownRect.right - minWidth);
        }
        if (cropDrag == CropDrag.RIGHT || cropDrag == CropDrag.TOP_RIGHT
                || cropDrag == CropDrag.BOTTOM_RIGHT) {
            cropRect.right = clamp(cropDownRect.right + dx,
                    cropDownRect.left + minWidth, sourceBitmap.getWidth());
        }
        if (cropDrag == CropDrag.TOP || cropDrag == CropDrag.TOP_LEFT
                || cropDrag == CropDrag.TOP_RIGHT) {
            cropRect.top = clamp(cropDownRect.top + dy,
                    0f, cropDownRect.bottom - minHeight);
        }
        if (cropDrag == CropDrag.BOTTOM || cropDrag == CropDrag.BOTTOM_LEFT
                || cropDrag == CropDrag.BOTTOM_RIGHT) {
            cropRect.bottom = clamp(cropDownRect.bottom + dy,
                    cropDownRect.top + minHeight, sourceBitmap.getHeight());
        }
    }

    /**
     * Scales a view-pixel distance by the ratio of source size to displayed size along one axis.
     */
    private float viewDistanceToImage(float viewDistance, boolean horizontal) {
        return horizontal
                ? viewDistance * sourceBitmap.getWidth() / imageRect.width()
                : viewDistance * sourceBitmap.getHeight() / imageRect.height();
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(value, max));
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /**
     * Clamps to [0, width], so touches in the letterbox margin map to the nearest image edge.
     */
    private float toImageX(float viewX) {
        return Math.max(0f, Math.min(sourceBitmap.getWidth(),
                (viewX - imageRect.left) * sourceBitmap.getWidth() / imageRect.width()));
    }

    private float toImageY(float viewY) {
        return Math.max(0f, Math.min(sourceBitmap.getHeight(),
                (viewY - imageRect.top) * sourceBitmap.getHeight() / imageRect.height()));
    }

    /**
     * Converts dp to screen pixels and then to image pixels, so the stroke looks brushWidthDp wide
     * at the current fit. Example: 5 dp at density 3 is 15 px, which becomes 30 px on a 2000-px
     * image shown 1000 px wide. The result is never less than 1.
     */
    private float resolveBrushWidthInImage() {
        return Math.max(1f, brushWidthDp * getResources().getDisplayMetrics().density
                * sourceBitmap.getWidth() / imageRect.width());
    }

    private void notifyHistoryChanged() {
        if (historyListener != null) {
            historyListener.onHistoryChanged(!strokes.isEmpty(), !redoStrokes.isEmpty());
        }
    }

    /**
     * Recycles the caller's source bitmap as well as the mosaic copy. The shader is cleared too,
     * since it refers to the mosaic bitmap.
     */
    private void releaseBitmaps() {
        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
            sourceBitmap.recycle();
        }
        if (mosaicBitmap != null && !mosaicBitmap.isRecycled()) {
            mosaicBitmap.recycle();
        }
        sourceBitmap = null;
        mosaicBitmap = null;
        mosaicShader = null;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Only the unfinished stroke is discarded; bitmaps and history remain until release or
        // setImageBitmap.
        activePath = null;
        super.onDetachedFromWindow();
    }

    /**
     * Sends no history notification and requests no redraw; onDraw skips drawing afterwards
     * because sourceBitmap is null.
     */
    public void release() {
        releaseBitmaps();
        strokes.clear();
        redoStrokes.clear();
    }

    /**
     * Corner values move two edges at once, edge values move one, and MOVE shifts the whole
     * rectangle.
     */
    private enum CropDrag {
        NONE,
        MOVE,
        LEFT,
        TOP,
        RIGHT,
        BOTTOM,
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT
    }

    /**
     * Affects the active stroke and later marker strokes; committed strokes keep the colour they
     * were created with.
     */
    public void setMarkColor(int markColor) {
        this.markColor = markColor;
    }
}
