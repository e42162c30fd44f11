/*
 * Lets the user draw marks and mosaic strokes on a still image, crop it, and hand the edited file
 * back to the caller. Work flows from a source string through materializeSource, which copies the
 * image into a private cache folder, then decodeOrientedBitmap for an EXIF-corrected preview. On
 * Done, renderOutput replays the captured strokes onto a larger decode and writes a new cache
 * file, and returnResult reports it. All file and bitmap work runs on one background thread, with
 * results posted back to the UI thread. The busy flag blocks new actions while a task is running.
 */
package io.openim.android.ouiconversation.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import io.openim.android.ouiconversation.R;
import io.openim.android.ouiconversation.databinding.ActivityImageEditorBinding;
import io.openim.android.ouiconversation.widget.ImageActionDialog;
import io.openim.android.ouiconversation.widget.ImageEditorCanvasView;
import io.openim.android.ouicore.widget.AppNotice;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Callers start it with one of the two intent factories and read EXTRA_OUTPUT_PATH and
 * EXTRA_RESULT_ACTION from the RESULT_OK intent.
 */
public final class ImageEditorActivity extends AppCompatActivity {
    public static final String EXTRA_SOURCE = "image_editor_source";
    public static final String EXTRA_MODE = "image_editor_mode";
    public static final String EXTRA_ALLOW_SEND = "image_editor_allow_send";
    public static final String EXTRA_OUTPUT_PATH = "image_editor_output_path";
    public static final String EXTRA_RESULT_ACTION = "image_editor_result_action";
    public static final int MODE_PICKER = 1;
    public static final int MODE_PREVIEW = 2;
    public static final int ACTION_RETURN = 1;
    public static final int ACTION_SEND = 2;
    public static final int ACTION_SAVE = 3;
    /**
     * Target long edge for the on-screen decode. The sampling loop in decodeOrientedBitmap keeps a
     * large image's long edge between this value and twice it.
     */
    private static final int DISPLAY_LONG_EDGE = 2048;
    /**
     * Target long edge for the decode that strokes are rendered onto and crops are cut from. It is
     * larger than the display size, so exports keep more detail than the preview.
     */
    private static final int EXPORT_LONG_EDGE = 3072;
    /**
     * Cache files older than 72 hours are deleted by pruneOldCache each time a source is prepared.
     */
    private static final long CACHE_MAX_AGE_MS = 72L * 60L * 60L * 1000L;
    /**
     * Side in export pixels of one mosaic block. It is used both to shrink the mosaic bitmap and
     * to scale the shader back up.
     */
    private static final int MOSAIC_BLOCK_PX = 20;

    /**
     * A single thread runs prepare, export and crop tasks one after another, so they never overlap
     * each other.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private ActivityImageEditorBinding binding;
    /**
     * True only when EXTRA_MODE equals MODE_PICKER. A missing mode counts as preview.
     */
    private boolean pickerMode;
    private boolean allowSend;
    /**
     * Set by showBusy and cleared by hideBusy on the UI thread. startCrop, completeEditing and
     * exportImage all return early while it is set.
     */
    private boolean busy;
    /**
     * While true, the mark button acts as cancel, the crop button acts as apply, and the mosaic
     * button is hidden.
     */
    private boolean cropMode;
    /**
     * The cached file the current image is read from. It is null until prepareSource succeeds, and
     * after each crop it is replaced by the cropped file.
     */
    private File workingSource;

    /**
     * Picker mode has no send or save choice: Done exports at once and returns ACTION_RETURN.
     */
    public static Intent createPickerIntent(Context context, String sourcePath) {
        return new Intent(context, ImageEditorActivity.class)
            .putExtra(EXTRA_SOURCE, sourcePath)
            .putExtra(EXTRA_MODE, MODE_PICKER);
    }

    /**
     * In preview mode Done shows a choice dialog. allowSend decides whether a send option appears
     * next to save.
     */
    public static Intent createPreviewIntent(Context context, String sourcePath, boolean allowSend) {
        return new Intent(context, ImageEditorActivity.class)
            .putExtra(EXTRA_SOURCE, sourcePath)
            .putExtra(EXTRA_MODE, MODE_PREVIEW)
            .putExtra(EXTRA_ALLOW_SEND, allowSend);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityImageEditorBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // Any mode value other than MODE_PICKER, including an absent one, is treated as preview.
        pickerMode = getIntent().getIntExtra(EXTRA_MODE, MODE_PREVIEW) == MODE_PICKER;
        allowSend = getIntent().getBooleanExtra(EXTRA_ALLOW_SEND, false);
        bindActions();

        String source = getIntent().getStringExtra(EXTRA_SOURCE);
        // An empty source and an animated one both close the screen with the same notice. The
        // check runs after bindActions, so listeners exist even on this early exit.
        if (TextUtils.isEmpty(source) || isAnimatedSource(source)) {
            AppNotice.makeText(this, R.string.image_editor_unsupported_animated, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        prepareSource(source);
    }

    /**
     * Wires every control to the canvas and this activity's mode flags. It ends by selecting the
     * mark tool in red, so the canvas and palette start in a known state.
     */
    private void bindActions() {
        binding.editorBack.setOnClickListener(view -> finish());
        binding.editorUndo.setOnClickListener(view -> binding.editorCanvas.undo());
        binding.editorRedo.setOnClickListener(view -> binding.editorCanvas.redo());
        binding.editorDone.setOnClickListener(view -> completeEditing());
        binding.editorCanvas.setHistoryListener((canUndo, canRedo) -> {
            updateHistoryAction(binding.editorUndo, canUndo);
            updateHistoryAction(binding.editorRedo, canRedo);
        });
        // The mark button has two jobs: it selects the mark tool normally, and it cancels while
        // cropping.
        binding.editorMark.setOnClickListener(view -> {
            if (cropMode) {
                cancelCrop();
            } else {
                selectTool(ImageEditorCanvasView.Tool.MARK);
            }
        });
        binding.editorMosaic.setOnClickListener(view -> {
            if (!cropMode) {
                selectTool(ImageEditorCanvasView.Tool.MOSAIC);
            }
        });
        // The crop button toggles between entering crop mode and applying the crop.
        binding.editorCrop.setOnClickListener(view -> {
            if (cropMode) {
                applyCrop();
            } else {
                startCrop();
            }
        });
        binding.editorColorRed.setOnClickListener(view -> selectColor(Color.rgb(255, 69, 58), view));
        binding.editorColorYellow.setOnClickListener(view -> selectColor(Color.rgb(255, 204, 0), view));
        binding.editorColorBlue.setOnClickListener(view -> selectColor(Color.rgb(22, 119, 255), view));
        binding.editorColorWhite.setOnClickListener(view -> selectColor(Color.WHITE, view));
        binding.editorBrushSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The seek bar's progress maps to a brush width with a 3dp floor. For example,
                // progress 0 gives 3dp and progress 12 gives 15dp.
                binding.editorCanvas.setBrushWidthDp(progress + 3f);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        selectTool(ImageEditorCanvasView.Tool.MARK);
        selectColor(Color.rgb(255, 69, 58), binding.editorColorRed);
    }

    /**
     * Undo and redo buttons are disabled and faded to 34% opacity whenever the canvas reports
     * nothing to undo or redo.
     */
    private void updateHistoryAction(View view, boolean enabled) {
        view.setEnabled(enabled);
        view.setAlpha(enabled ? 1f : 0.34f);
    }

    /**
     * The palette is dimmed to 28% opacity for any tool other than MARK, since colors only affect
     * mark strokes.
     */
    private void selectTool(ImageEditorCanvasView.Tool tool) {
        binding.editorCanvas.setTool(tool);
        binding.editorMark.setSelected(tool == ImageEditorCanvasView.Tool.MARK);
        binding.editorMosaic.setSelected(tool == ImageEditorCanvasView.Tool.MOSAIC);
        binding.editorCrop.setSelected(false);
        float colorAlpha = tool == ImageEditorCanvasView.Tool.MARK ? 1f : 0.28f;
        binding.editorColorRed.setAlpha(colorAlpha);
        binding.editorColorYellow.setAlpha(colorAlpha);
        binding.editorColorBlue.setAlpha(colorAlpha);
        binding.editorColorWhite.setAlpha(colorAlpha);
    }

    /**
     * Choosing a color also switches back to the mark tool, so a tap on a swatch while mosaic is
     * active returns to drawing.
     */
    private void selectColor(int color, View selectedView) {
        binding.editorCanvas.setMarkColor(color);
        binding.editorColorRed.setSelected(selectedView == binding.editorColorRed);
        binding.editorColorYellow.setSelected(selectedView == binding.editorColorYellow);
        binding.editorColorBlue.setSelected(selectedView == binding.editorColorBlue);
        binding.editorColorWhite.setSelected(selectedView == binding.editorColorWhite);
        if (binding.editorCanvas.getTool() != ImageEditorCanvasView.Tool.MARK) {
            selectTool(ImageEditorCanvasView.Tool.MARK);
        }
    }

    /**
     * Shows the preparing overlay, then prunes the cache, copies the source, and decodes it off
     * the UI thread. Any exception or OutOfMemoryError closes the screen with a loading-failed
     * notice.
     */
    private void prepareSource(String rawSource) {
        showBusy(R.string.image_editor_preparing);
        executor.execute(() -> {
            try {
                File cacheDirectory = getEditorCacheDirectory();
                pruneOldCache(cacheDirectory);
                // workingSource is assigned here on the executor thread. It is read later by
                // UI-thread actions, which are blocked by busy until hideBusy runs.
                workingSource = materializeSource(rawSource, cacheDirectory);
                Bitmap bitmap = decodeOrientedBitmap(workingSource, DISPLAY_LONG_EDGE);
                if (bitmap == null) {
                    throw new IllegalStateException("Unable to decode image");
                }
                // If the activity is already closing, the decoded bitmap is recycled instead of
                // being shown. This keeps it from being held by a dead view.
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) {
                        bitmap.recycle();
                    } else {
                        hideBusy();
                        binding.editorCanvas.setImageBitmap(bitmap);
                    }
                });
            } catch (Exception | OutOfMemoryError ignored) {
                runOnUiThread(() -> failAndFinish(R.string.image_editor_loading_failed));
            }
        });
    }

    /**
     * Ignored until a source is loaded and no task is running. It hides the mosaic button and
     * brush options so only cancel and apply remain.
     */
    private void startCrop() {
        if (busy || workingSource == null) {
            return;
        }
        cropMode = true;
        binding.editorCanvas.beginCrop();
        binding.editorMark.setText(R.string.image_editor_crop_cancel);
        binding.editorMosaic.setVisibility(View.GONE);
        binding.editorCrop.setText(R.string.image_editor_crop_apply);
        binding.editorCrop.setSelected(true);
        binding.editorBrushOptions.setVisibility(View.GONE);
    }

    /**
     * Has no effect outside crop mode. It discards the canvas crop frame and restores the normal
     * buttons with the mark tool selected.
     */
    private void cancelCrop() {
        if (!cropMode) {
            return;
        }
        binding.editorCanvas.cancelCrop();
        leaveCropMode();
        selectTool(ImageEditorCanvasView.Tool.MARK);
    }

    /**
     * Only restores button labels and visibility. Callers choose the tool afterward.
     */
    private void leaveCropMode() {
        cropMode = false;
        binding.editorMark.setText(R.string.image_editor_mark);
        binding.editorMosaic.setVisibility(View.VISIBLE);
        binding.editorCrop.setText(R.string.image_editor_crop);
        binding.editorCrop.setSelected(false);
        binding.editorBrushOptions.setVisibility(View.VISIBLE);
    }

    /**
     * With no crop frame or a zero-size source, the crop is cancelled. Otherwise strokes are first
     * baked in by exportImage, and the crop is then cut from that exported file.
     */
    private void applyCrop() {
        RectF cropRect = binding.editorCanvas.getCropRectSnapshot();
        int sourceWidth = binding.editorCanvas.getSourceWidth();
        int sourceHeight = binding.editorCanvas.getSourceHeight();
        if (cropRect == null || sourceWidth <= 0 || sourceHeight <= 0) {
            cancelCrop();
            return;
        }
        // The crop rectangle and source size are captured now, on the UI thread, and then passed
        // to the background crop.
        exportImage(result -> cropExportedImage(result, cropRect, sourceWidth, sourceHeight));
    }

    /**
     * Maps the crop rectangle from the canvas source coordinates onto a fresh decode of the
     * exported file, cuts it out, and writes it as the new working file. The canvas then shows a
     * display-sized decode of that file.
     */
    private void cropExportedImage(ExportResult result, RectF displayCropRect,
                                   int sourceWidth, int sourceHeight) {
        showBusy(R.string.image_editor_cropping);
        executor.execute(() -> {
            try {
                Bitmap source = decodeOrientedBitmap(result.file, EXPORT_LONG_EDGE);
                if (source == null) {
                    throw new IllegalStateException("Unable to decode crop source");
                }
                // Each edge is scaled by the ratio of decoded size to source size. For example,
                // left 500 with source width 2048 on a 3072-wide decode gives 750. left and top
                // are limited to the last pixel.
                int left = clamp(Math.round(displayCropRect.left * source.getWidth() / sourceWidth),
                    0, Math.max(0, source.getWidth() - 1));
                int top = clamp(Math.round(displayCropRect.top * source.getHeight() / sourceHeight),
                    0, Math.max(0, source.getHeight() - 1));
                // right and bottom are clamped to at least one past left and top, so the crop is
                // never empty even for a zero-width rectangle.
                int right = clamp(Math.round(displayCropRect.right * source.getWidth() / sourceWidth),
                    left + 1, source.getWidth());
                int bottom = clamp(Math.round(displayCropRect.bottom * source.getHeight() / sourceHeight),
                    top + 1, source.getHeight());
                // createBitmap may hand back the source itself when the region covers all of it.
                // That is why the cropped bitmap is recycled only when it differs from source.
                Bitmap cropped = Bitmap.createBitmap(source, left, top, right - left, bottom - top);
                boolean png = result.file.getName().toLowerCase(Locale.ROOT).endsWith(".png");
                File outputFile = new File(getEditorCacheDirectory(),
                    UUID.randomUUID() + (png ? ".png" : ".jpg"));
                try (FileOutputStream outputStream = new FileOutputStream(outputFile)) {
                    boolean encoded = cropped.compress(
                        png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG,
                        png ? 100 : 94, outputStream);
                    if (!encoded) {
                        throw new IllegalStateException("Unable to encode cropped image");
                    }
                    outputStream.flush();
                }
                if (cropped != source) {
                    cropped.recycle();
                }
                source.recycle();
                // The cropped file is decoded again at display size instead of reusing the crop,
                // so the preview matches what later exports will read.
                Bitmap preview = decodeOrientedBitmap(outputFile, DISPLAY_LONG_EDGE);
                if (preview == null) {
                    throw new IllegalStateException("Unable to display crop result");
                }
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) {
                        preview.recycle();
                        return;
                    }
                    hideBusy();
                    // From now on, exports and further crops start from the cropped file, not the
                    // original copy.
                    workingSource = outputFile;
                    leaveCropMode();
                    binding.editorCanvas.setImageBitmap(preview);
                    selectTool(ImageEditorCanvasView.Tool.MARK);
                });
            } catch (Exception | OutOfMemoryError ignored) {
                runOnUiThread(() -> {
                    hideBusy();
                    AppNotice.makeText(this, R.string.image_editor_crop_failed, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * Returns min when value is below it and max when above it. If min exceeds max, min wins.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }

    /**
     * While cropping, Done applies the crop instead of finishing. Otherwise the branch depends on
     * the mode: the picker returns at once, and preview asks whether to send or save.
     */
    private void completeEditing() {
        if (busy || workingSource == null) {
            return;
        }
        if (cropMode) {
            applyCrop();
        } else if (pickerMode) {
            exportImage(result -> returnResult(result, ACTION_RETURN));
        } else if (allowSend) {
            // With sending allowed, the dialog offers send and save, and each exports before
            // returning its own action code.
            ImageActionDialog.show(this, R.string.image_editor_choose_action,
                R.string.image_editor_choose_action_hint,
                R.string.image_editor_send, () -> exportImage(result -> returnResult(result, ACTION_SEND)),
                R.string.image_editor_save, () -> exportImage(result -> returnResult(result, ACTION_SAVE)));
        } else {
            ImageActionDialog.show(this, R.string.image_editor_choose_action,
                R.string.image_editor_choose_action_hint,
                R.string.image_editor_save, () -> exportImage(result -> returnResult(result, ACTION_SAVE)),
                null, null);
        }
    }

    /**
     * Captures strokes and canvas source size on the UI thread, renders on the executor, and calls
     * the callback on the UI thread only if the activity is still alive. Failures show a notice
     * and leave the editor open.
     */
    private void exportImage(ExportCallback callback) {
        if (busy || workingSource == null) {
            return;
        }
        List<ImageEditorCanvasView.StrokeSnapshot> strokes =
            binding.editorCanvas.snapshotStrokes();
        int displayWidth = binding.editorCanvas.getSourceWidth();
        int displayHeight = binding.editorCanvas.getSourceHeight();
        showBusy(R.string.image_editor_exporting);
        executor.execute(() -> {
            try {
                // renderOutput reads workingSource when the task runs. The busy guard keeps a crop
                // from replacing it in between.
                ExportResult result = renderOutput(workingSource, strokes, displayWidth, displayHeight);
                runOnUiThread(() -> {
                    hideBusy();
                    if (!isFinishing() && !isDestroyed()) {
                        callback.onExported(result);
                    }
                });
            } catch (Exception | OutOfMemoryError ignored) {
                runOnUiThread(() -> {
                    hideBusy();
                    AppNotice.makeText(this, R.string.image_editor_export_failed,
                        Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    /**
     * Decodes the source at export size, draws every stroke scaled from canvas source coordinates,
     * and encodes to a new cache file in the source's format. The working bitmap is recycled in
     * finally whether encoding succeeds or throws.
     */
    private ExportResult renderOutput(File source,
                                      List<ImageEditorCanvasView.StrokeSnapshot> strokes,
                                      int displayWidth, int displayHeight) throws Exception {
        Bitmap decoded = decodeOrientedBitmap(source, EXPORT_LONG_EDGE);
        if (decoded == null) {
            throw new IllegalStateException("Unable to render image");
        }
        // Drawing needs a mutable bitmap. An immutable decode is copied to ARGB_8888 and the
        // original is freed.
        Bitmap bitmap = decoded.isMutable() ? decoded :
            decoded.copy(Bitmap.Config.ARGB_8888, true);
        if (bitmap != decoded) {
            decoded.recycle();
        }
        try {
            Canvas canvas = new Canvas(bitmap);
            // Stroke coordinates are scaled from the size the canvas reported to the export
            // bitmap. For example, 2048 to 3072 gives 1.5. A non-positive size falls back to 1.
            float scaleX = displayWidth <= 0 ? 1f : bitmap.getWidth() / (float) displayWidth;
            float scaleY = displayHeight <= 0 ? 1f : bitmap.getHeight() / (float) displayHeight;
            Matrix scaleMatrix = new Matrix();
            scaleMatrix.setScale(scaleX, scaleY);

            // The mosaic is a downscaled copy of the whole image stretched back up by the shader.
            // Mosaic strokes therefore paint solid color blocks taken from the image under them.
            Bitmap mosaicSource = createMosaicBitmap(bitmap);
            BitmapShader mosaicShader = new BitmapShader(
                mosaicSource, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Matrix shaderMatrix = new Matrix();
            // Scaling the shader by the block size makes each pixel of the small mosaic bitmap
            // cover a 20×20 block. Any remainder at the right or bottom edge repeats the edge
            // pixels through CLAMP.
            shaderMatrix.setScale(MOSAIC_BLOCK_PX, MOSAIC_BLOCK_PX);
            mosaicShader.setLocalMatrix(shaderMatrix);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            for (ImageEditorCanvasView.StrokeSnapshot stroke : strokes) {
                Path scaledPath = new Path(stroke.path);
                scaledPath.transform(scaleMatrix);
                // Width is scaled by the mean of both axis scales. For example, width 10 at scales
                // 1.5 and 1.5 becomes 15.
                paint.setStrokeWidth(stroke.width * (scaleX + scaleY) * 0.5f);
                if (stroke.tool == ImageEditorCanvasView.Tool.MOSAIC) {
                    paint.setShader(mosaicShader);
                    // Antialiasing is off for mosaic so block edges stay hard. Opaque white keeps
                    // the shader colors at full alpha, because the paint's alpha still applies to
                    // shader output.
                    paint.setAntiAlias(false);
                    paint.setColor(Color.WHITE);
                } else {
                    paint.setShader(null);
                    paint.setAntiAlias(true);
                    paint.setColor(stroke.color);
                }
                canvas.drawPath(scaledPath, paint);
            }
            paint.setShader(null);
            mosaicSource.recycle();

            // The output format follows the source file's extension. PNG stays lossless, where the
            // quality value has no effect, and anything else becomes JPEG at quality 94.
            boolean png = source.getName().toLowerCase(Locale.ROOT).endsWith(".png");
            File outputFile = new File(getEditorCacheDirectory(),
                UUID.randomUUID() + (png ? ".png" : ".jpg"));
            try (FileOutputStream outputStream = new FileOutputStream(outputFile)) {
                boolean encoded = bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG,
                    png ? 100 : 94, outputStream);
                if (!encoded) {
                    throw new IllegalStateException("Unable to encode image");
                }
                outputStream.flush();
            }
            return new ExportResult(outputFile, bitmap.getWidth(), bitmap.getHeight());
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * Shrinks the image by the block size on each side, with at least one pixel per side. For
     * example, 3000×2000 becomes 150×100. Filtering is off, so each small pixel is a sampled
     * pixel, not an average.
     */
    private Bitmap createMosaicBitmap(Bitmap source) {
        int width = Math.max(1, source.getWidth() / MOSAIC_BLOCK_PX);
        int height = Math.max(1, source.getHeight() / MOSAIC_BLOCK_PX);
        return Bitmap.createScaledBitmap(source, width, height, false);
    }

    /**
     * Returns the exported file's path and the chosen action code. The same file's URI and pixel
     * size also go in under the extra string keys, for callers that read those keys.
     */
    private void returnResult(ExportResult result, int action) {
        Intent intent = new Intent();
        Uri fileUri = Uri.fromFile(result.file);
        intent.putExtra(EXTRA_OUTPUT_PATH, result.file.getAbsolutePath());
        intent.putExtra(EXTRA_RESULT_ACTION, action);
        intent.putExtra("com.yalantis.ucrop.OutputUri", fileUri);
        intent.putExtra("com.yalantis.ucrop.ImageWidth", result.width);
        intent.putExtra("com.yalantis.ucrop.ImageHeight", result.height);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Copies any supported source into a fresh cache file, so later steps read only a local file
     * that this activity owns. Supported sources are an http or https URL, a content URI, a file
     * URI, or a plain path.
     */
    private File materializeSource(String rawSource, File cacheDirectory) throws Exception {
        String lower = rawSource.toLowerCase(Locale.ROOT);
        // The target extension is .png if ".png" appears anywhere in the source string, including
        // query text. Otherwise it is .jpg.
        boolean png = lower.contains(".png");
        File targetFile = new File(cacheDirectory, UUID.randomUUID() + "-source" + (png ? ".png" : ".jpg"));
        // Remote images are downloaded with a 15 s connect timeout and a 30 s read timeout,
        // following redirects. The connection is closed even if copying fails.
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            HttpURLConnection connection = (HttpURLConnection) new URL(rawSource).openConnection();
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(30_000);
            connection.setInstanceFollowRedirects(true);
            try (InputStream inputStream = new BufferedInputStream(connection.getInputStream())) {
                copyToFile(inputStream, targetFile);
            } finally {
                connection.disconnect();
            }
            return targetFile;
        }

        String pathCandidate = rawSource;
        Uri sourceUri = Uri.parse(rawSource);
        // A content URI is read through the content resolver. A null stream counts as a read
        // failure.
        if ("content".equalsIgnoreCase(sourceUri.getScheme())) {
            try (InputStream inputStream = getContentResolver().openInputStream(sourceUri)) {
                if (inputStream == null) {
                    throw new IllegalStateException("Unable to read image");
                }
                copyToFile(inputStream, targetFile);
            }
            return targetFile;
        }
        // For a file URI only its path part is used. Any other string is treated as a path as it
        // stands, and a missing file or a non-file path throws.
        if ("file".equalsIgnoreCase(sourceUri.getScheme())) {
            pathCandidate = sourceUri.getPath();
        }
        if (TextUtils.isEmpty(pathCandidate)) {
            throw new IllegalArgumentException("Invalid image path");
        }
        File sourceFile = new File(pathCandidate);
        if (!sourceFile.isFile()) {
            throw new IllegalArgumentException("Image does not exist");
        }
        try (InputStream inputStream = new BufferedInputStream(new FileInputStream(sourceFile))) {
            copyToFile(inputStream, targetFile);
        }
        return targetFile;
    }

    /**
     * Streams the input to the target in 32 KB chunks until the end of the stream. The caller
     * closes the input.
     */
    private void copyToFile(InputStream inputStream, File targetFile) throws Exception {
        try (FileOutputStream outputStream = new FileOutputStream(targetFile)) {
            byte[] buffer = new byte[32 * 1024];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            outputStream.flush();
        }
    }

    /**
     * Returns null when the file's bounds or pixels cannot be decoded, and callers turn that null
     * into an error. Otherwise the bitmap is mutable, ARGB_8888, and already rotated or flipped as
     * EXIF says.
     */
    private Bitmap decodeOrientedBitmap(File file, int maxLongEdge) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        int sampleSize = 1;
        // Doubles the sample size while half the current long edge still reaches the limit. For
        // example, 8000 px with limit 2048 stops at size 2, giving about 4000 px, and 4096 px also
        // stops at 2, giving 2048.
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= maxLongEdge) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inMutable = true;
        Bitmap sampled = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (sampled == null) {
            return null;
        }
        // Orientation is applied after sampling, so rotation works on the smaller bitmap.
        Matrix matrix = resolveExifMatrix(file);
        if (matrix.isIdentity()) {
            return sampled;
        }
        // When given a matrix, createBitmap moves the rotated or mirrored result back into
        // positive coordinates. Filtering is on for smooth rotation.
        Bitmap oriented = Bitmap.createBitmap(sampled, 0, 0,
            sampled.getWidth(), sampled.getHeight(), matrix, true);
        if (oriented != sampled) {
            sampled.recycle();
        }
        return oriented;
    }

    /**
     * Turns the EXIF orientation tag into a matrix. An unreadable file or an unknown tag leaves
     * the identity matrix, so the image is used as decoded.
     */
    private Matrix resolveExifMatrix(File file) {
        Matrix matrix = new Matrix();
        try {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.setRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.setRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.setRotate(-90);
                    break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    matrix.setScale(-1f, 1f);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    matrix.setScale(1f, -1f);
                    break;
                // Transpose and transverse combine a quarter turn with a horizontal mirror applied
                // after the rotation.
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    matrix.setRotate(90);
                    matrix.postScale(-1f, 1f);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.setRotate(-90);
                    matrix.postScale(-1f, 1f);
                    break;
                default:
                    break;
            }
        } catch (Exception ignored) {

        }
        return matrix;
    }

    /**
     * Every cached source, export and crop goes into one subfolder of the app cache. It throws if
     * the folder cannot be created, which fails the calling task.
     */
    private File getEditorCacheDirectory() {
        File directory = new File(getCacheDir(), "image-editor");
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IllegalStateException("Unable to create image cache");
        }
        return directory;
    }

    /**
     * Deletes only plain files older than the cutoff and ignores failed deletions. Files from the
     * current session are newer, so they stay.
     */
    private void pruneOldCache(File directory) {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        long cutoff = System.currentTimeMillis() - CACHE_MAX_AGE_MS;
        for (File file : files) {
            if (file.isFile() && file.lastModified() < cutoff) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        }
    }

    /**
     * Matches by extension only, ignoring case and any query string. For example, "a.GIF?x=1"
     * becomes "a.gif" and counts as animated. Every .webp is treated as animated without checking
     * its content.
     */
    public static boolean isAnimatedSource(String source) {
        if (TextUtils.isEmpty(source)) {
            return false;
        }
        String normalized = source.toLowerCase(Locale.ROOT);
        int queryIndex = normalized.indexOf('?');
        if (queryIndex >= 0) {
            normalized = normalized.substring(0, queryIndex);
        }
        return normalized.endsWith(".gif") || normalized.endsWith(".webp");
    }

    /**
     * Marks the screen busy and shows the overlay with the given message. It must be called on the
     * UI thread, as all callers do before handing work to the executor.
     */
    private void showBusy(int messageRes) {
        busy = true;
        binding.editorLoadingText.setText(messageRes);
        binding.editorLoading.setVisibility(View.VISIBLE);
    }

    private void hideBusy() {
        busy = false;
        binding.editorLoading.setVisibility(View.GONE);
    }

    /**
     * Used when the image cannot be loaded at all. It clears the overlay, shows the message, and
     * closes the screen with no result set.
     */
    private void failAndFinish(int messageRes) {
        hideBusy();
        AppNotice.makeText(this, messageRes, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts any running task and drops queued ones. Tasks that finish later
        // still post to the UI thread, where the isFinishing and isDestroyed checks guard them.
        executor.shutdownNow();
        if (binding != null) {
            binding.editorCanvas.release();
        }
        super.onDestroy();
    }

    /**
     * Called on the UI thread with a finished export, and only if the activity has not been
     * finished or destroyed.
     */
    private interface ExportCallback {
        void onExported(ExportResult result);
    }

    /**
     * An exported file with its pixel size after EXIF correction and strokes are applied. The size
     * is returned to the caller as-is.
     */
    private static final class ExportResult {
        final File file;
        final int width;
        final int height;

        ExportResult(File file, int width, int height) {
            this.file = file;
            this.width = width;
            this.height = height;
        }
    }
}
