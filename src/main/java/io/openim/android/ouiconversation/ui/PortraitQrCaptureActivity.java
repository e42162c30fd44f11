/*
 * Adds image-file decoding to a camera barcode scanner screen; live scanning comes from the
 * journeyapps CaptureActivity base. An image picked in the document picker comes back through
 * onActivityResult and goes to one background thread. There it is downsampled, its pixels are read
 * and a QR-only ZXing decode runs, and the result is posted back to the UI thread. Found text is
 * returned to the caller as SCAN_RESULT and SCAN_RESULT_FORMAT extras; otherwise a notice is shown
 * and the scanner stays open. The volatile destroyed flag stops a late decode result from touching
 * the screen after onDestroy.
 */
package io.openim.android.ouiconversation.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import io.openim.android.ouiconversation.R;
import io.openim.android.ouicore.widget.AppNotice;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** ZXing CaptureActivity with a custom layout that can also decode a QR code from a picked image. */
public final class PortraitQrCaptureActivity extends CaptureActivity {
    private static final int REQUEST_PICK_QR_IMAGE = 64021;
    /**
     * Upper bound on the longer image edge after power-of-two downsampling; the loop in
     * decodeSampledBitmap applies it.
     */
    private static final int MAX_DECODE_EDGE_PX = 1600;

    /**
     * A single worker thread, so decodes never overlap; onDestroy shuts it down.
     */
    private final ExecutorService decodeExecutor =
        Executors.newSingleThreadExecutor();
    private DecoratedBarcodeView barcodeView;
    private ProgressBar progressView;
    private View albumAction;
    private volatile boolean destroyed;

    /**
     * Inflates the custom layout and gives the base capture screen the scanner view it drives.
     */
    @Override protected DecoratedBarcodeView initializeContent() {
        setContentView(R.layout.activity_portrait_qr_capture);
        return findViewById(R.id.zxing_barcode_scanner);
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout was already set by initializeContent during super.onCreate, so these lookups
        // must come after that call.
        barcodeView = findViewById(R.id.zxing_barcode_scanner);
        progressView = findViewById(R.id.qr_album_progress);
        albumAction = findViewById(R.id.qr_album_action);
        barcodeView.setStatusText("");
        findViewById(R.id.qr_scan_back).setOnClickListener(v -> finish());
        albumAction.setOnClickListener(v -> openGallery());
    }

    private void openGallery() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("image/*");
        // A RuntimeException such as ActivityNotFoundException (no app handles the intent) shows a
        // notice instead of crashing the scanner.
        try { startActivityForResult(intent, REQUEST_PICK_QR_IMAGE); }
        catch (RuntimeException exception) {
            AppNotice.makeText(this, R.string.qr_gallery_unavailable,
                Toast.LENGTH_SHORT).show();
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode,
                                              Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // super runs first so the base class sees every result; this code only handles a
        // successful pick from its own request that carries a URI.
        if (requestCode != REQUEST_PICK_QR_IMAGE || resultCode != RESULT_OK
            || data == null || data.getData() == null) return;
        decodeGalleryImage(data.getData());
    }

    private void decodeGalleryImage(Uri uri) {
        // The album button is disabled before work starts, so a second pick cannot start while
        // this one is running.
        setDecoding(true);
        decodeExecutor.execute(() -> {
            com.google.zxing.Result decoded = null;
            try {
                Bitmap bitmap = decodeSampledBitmap(uri);
                if (bitmap != null) {
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    int[] pixels = new int[width * height];
                    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                    // The bitmap is freed as soon as its pixels are copied, because the decoder
                    // only reads the int array.
                    bitmap.recycle();
                    Map<DecodeHintType, Object> hints =
                        new EnumMap<>(DecodeHintType.class);
                    hints.put(DecodeHintType.POSSIBLE_FORMATS,
                        Collections.singletonList(BarcodeFormat.QR_CODE));
                    // Trying harder costs time, which is acceptable on the background thread.
                    hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
                    decoded = new MultiFormatReader().decode(
                        new BinaryBitmap(new HybridBinarizer(
                            new RGBLuminanceSource(width, height, pixels))),
                        hints);
                }
            } catch (Exception ignored) { decoded = null; }
            // decoded is reassigned, so it is copied to a final local that the UI lambda can
            // capture.
            com.google.zxing.Result result = decoded;
            runOnUiThread(() -> finishGalleryDecode(result));
        });
    }

    /**
     * Reads the image twice: once for its bounds only, then a full decode on a fresh stream, since
     * the first stream was consumed. For example, a 4000x3000 image gives 4000/1 and 4000/2=2000,
     * both above 1600, then 4000/4=1000, so sample=4 and the result is about 1000x750. Returns
     * null if a stream cannot be opened or the size cannot be read.
     */
    private Bitmap decodeSampledBitmap(Uri uri) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            if (input == null) return null;
            BitmapFactory.decodeStream(input, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
        int sample = 1;
        int longEdge = Math.max(bounds.outWidth, bounds.outHeight);
        while (longEdge / sample > MAX_DECODE_EDGE_PX) sample *= 2;
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = sample;
        // 16-bit RGB_565 halves memory against ARGB_8888; only luminance matters for decoding.
        decode.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap output = null;
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            if (input != null) output = BitmapFactory.decodeStream(input, null, decode);
        }
        return output;
    }

    private void finishGalleryDecode(com.google.zxing.Result result) {
        // Skips the views and finish() once onDestroy has run.
        if (destroyed) return;
        setDecoding(false);
        // Null, missing or blank text all count as no code found.
        if (result == null || result.getText() == null
            || result.getText().trim().isEmpty()) {
            AppNotice.makeText(this, R.string.qr_not_found_in_image,
                Toast.LENGTH_SHORT).show();
            return;
        }
        Intent resultIntent = new Intent();
        resultIntent.putExtra("SCAN_RESULT", result.getText());
        resultIntent.putExtra("SCAN_RESULT_FORMAT",
            result.getBarcodeFormat().toString());
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    private void setDecoding(boolean decoding) {
        progressView.setVisibility(decoding ? View.VISIBLE : View.GONE);
        albumAction.setEnabled(!decoding);
        albumAction.setAlpha(decoding ? 0.55f : 1f);
    }

    @Override protected void onDestroy() {
        // The flag is set before the shutdown so that a finishGalleryDecode already queued by
        // runOnUiThread sees it and returns early.
        destroyed = true;
        decodeExecutor.shutdownNow();
        super.onDestroy();
    }
}
