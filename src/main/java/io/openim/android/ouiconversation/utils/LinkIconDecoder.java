/*
 * Turns downloaded icon bytes into a bitmap no larger than 96 pixels per side, or null when
 * nothing usable can be decoded. Input starting with the ICO signature goes through ico, which
 * takes each directory entry as a raster image or, failing that, as an uncompressed DIB; other
 * input goes straight to platform raster decoding. If neither yields a bitmap, the bytes are read
 * as text and rendered as a restricted SVG. Any oversized result is scaled down with its aspect
 * ratio kept, and any exception along the way becomes null.
 */
package io.openim.android.ouiconversation.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import com.caverock.androidsvg.SVG;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

final class LinkIconDecoder {
    /**
     * Upper bound in pixels for each side of the result, and the fixed width and height used to
     * render SVG documents.
     */
    private static final int SIZE = 96;
    private LinkIconDecoder() {
    }

    static Bitmap decode(byte[] input) {
        try {
            // Inputs over 256 KiB are rejected, the same limit the loader enforces while
            // downloading.
            if (input == null || input.length == 0 || input.length > 262_144)
                return null;
            // 00 00 01 00 is the ICO header signature
            Bitmap bitmap = input.length >= 6 && input[0] == 0 && input[1] == 0 && input[2] == 1 && input[3] == 0 ? ico(input) : raster(input, 0, input.length);
            if (bitmap == null) {
                // A lower-cased copy with Locale.ROOT makes the markup checks below
                // case-insensitive without locale-specific case rules.
                String svg = new String(input, StandardCharsets.UTF_8), lower = svg.toLowerCase(Locale.ROOT);
                // Only render self-contained SVGs without entities or external references
                if (lower.contains("<svg") && !lower.contains("<!doctype") && !lower.contains("<!entity") && !lower.contains("<image") && !lower.contains("<use") && !lower.contains("@import") && !lower.contains("url(")) {
                    SVG document = SVG.getFromString(svg);
                    // Forcing the document size makes renderToCanvas fill the 96x96 bitmap
                    // whatever size the SVG declares.
                    document.setDocumentWidth(SIZE);
                    document.setDocumentHeight(SIZE);
                    bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
                    document.renderToCanvas(new Canvas(bitmap));
                }
            }
            // Bitmaps already within bounds, including every rendered SVG, are returned unchanged.
            if (bitmap == null || bitmap.getWidth() <= SIZE && bitmap.getHeight() <= SIZE)
                return bitmap;
            // The smaller ratio fits both sides: 192x96 gives ratio 0.5 and 96x48, while 1000x10
            // gives 0.096 and 96x1 because Math.max keeps each side at least one pixel.
            float ratio = Math.min((float) SIZE / bitmap.getWidth(), (float) SIZE / bitmap.getHeight());
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * ratio)), Math.max(1, Math.round(bitmap.getHeight() * ratio)), true);
            // createScaledBitmap may return the same instance, so the source is recycled only when
            // a new bitmap was made.
            if (scaled != bitmap) bitmap.recycle();
            return scaled;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Decodes in two passes: a bounds-only pass rejects unrecognised data and images over 4096 on
     * a side, then the sample size doubles until the longer side divided by it is at most 192; a
     * 1000-pixel side gives 1, 2, 4, 8 and decodes at roughly 125.
     */
    private static Bitmap raster(byte[] input, int offset, int length) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(input, offset, length, options);
        if (options.outWidth <= 0 || options.outHeight <= 0 || options.outWidth > 4096 || options.outHeight > 4096)
            return null;
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        int max = Math.max(options.outWidth, options.outHeight);
        while (max / options.inSampleSize > 192)
            options.inSampleSize *= 2;
        return BitmapFactory.decodeByteArray(input, offset, length, options);
    }

    /**
     * Reads the image count at byte 4 and 16-byte directory entries from byte 6, each holding its
     * data size at entry byte 8 and its data offset at entry byte 12; 22 bytes is the header plus
     * one entry.
     */
    private static Bitmap ico(byte[] input) {
        if (input.length < 22) return null;
        ByteBuffer data = ByteBuffer.wrap(input).order(ByteOrder.LITTLE_ENDIAN);
        int count = data.getShort(4) & 0xFFFF;
        if (count < 1 || count > 64 || 6 + count * 16 > input.length)
            return null;
        Bitmap best = null;
        // Keep the widest decodable entry of the icon directory
        for (int i = 0; i < count; i++) {
            int size = data.getInt(14 + i * 16), offset = data.getInt(18 + i * 16);
            // Entry data must begin after the directory, hold at least 8 bytes and end inside the
            // input; the long sum stops a large offset plus size from overflowing into a passing
            // value.
            if (offset < 6 + count * 16 || size < 8 || (long) offset + size > input.length)
                continue;
            Bitmap bitmap = raster(input, offset, size);
            if (bitmap == null) bitmap = dib(input, offset, size);
            if (bitmap == null) continue;
            // Ties keep the earlier entry, and every losing bitmap is recycled so only one stays
            // alive.
            if (best == null || bitmap.getWidth() > best.getWidth()) {
                if (best != null) best.recycle();
                best = bitmap;
            } else bitmap.recycle();
        }
        return best;
    }

    private static Bitmap dib(byte[] input, int offset, int length) {
        if (length < 40) return null;
        // Slicing makes every index below relative to the start of the entry.
        ByteBuffer data = ByteBuffer.wrap(input, offset, length).slice().order(ByteOrder.LITTLE_ENDIAN);
        int header = data.getInt(0), width = data.getInt(4), height = data.getInt(8), bits = data.getShort(14) & 0xFFFF;
        if (header < 40 || header > length || width < 1 || width > 256 || height == 0 || Math.abs((long) height) > 512 || (height & 1) != 0 || bits != 24 && bits != 32)
            return null;
        // ICO DIB height covers both the color rows and the AND mask
        int rows = Math.abs(height) / 2;
        // Only the uncompressed value 0 in the compression field is accepted, since the pixels are
        // read directly.
        if (data.getInt(16) != 0) return null;
        // Rows are padded to 4-byte multiples: a 10-pixel 24-bit row is 32 bytes and its 1-bit
        // mask row is 4.
        int rowBytes = ((width * bits + 31) / 32) * 4;
        int maskRowBytes = ((width + 31) / 32) * 4;
        int maskOffset = header + rowBytes * rows;
        if (rows == 0 || maskOffset > length) return null;
        boolean alpha = false;
        // A 32-bit image counts as having alpha only if some alpha byte is nonzero; when all are
        // zero, the AND mask decides transparency instead.
        if (bits == 32) {
            for (int y = 0; y < rows && !alpha; y++) {
                for (int x = 0; x < width; x++)
                    if (data.get(header + y * rowBytes + x * 4 + 3) != 0) {
                        alpha = true;
                        break;
                    }
            }
        }
        int[] pixels = new int[width * rows];
        for (int y = 0; y < rows; y++) {
            // Positive height means rows are stored bottom-up, so output row y reads stored row
            // rows-y-1.
            int source = height > 0 ? rows - y - 1 : y;
            for (int x = 0; x < width; x++) {
                int pixel = header + source * rowBytes + x * (bits / 8),
                        value = alpha ? data.get(pixel + 3) & 0xFF : 255;
                // The mask is applied only without alpha and only when all of it lies inside the
                // entry; a set bit, most significant first, makes the pixel transparent.
                if (!alpha && maskOffset + maskRowBytes * rows <= length && (((data.get(maskOffset + source * maskRowBytes + x / 8) & 0xFF) & (128 >> x % 8)) != 0))
                    value = 0;
                // Stored bytes are blue, green, red, so they are reordered into an ARGB int.
                pixels[y * width + x] = (value << 24) | ((data.get(pixel + 2) & 0xFF) << 16) | ((data.get(pixel + 1) & 0xFF) << 8) | (data.get(pixel) & 0xFF);
            }
        }
        return Bitmap.createBitmap(pixels, width, rows, Bitmap.Config.ARGB_8888);
    }
}
