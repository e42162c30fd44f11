package io.openim.android.ouicore.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.text.TextUtils;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

/**
 * File types by name, media metadata, and the images the app makes before sending: compressed
 * copies, video thumbnails and saved bitmaps (all in Constants.PICTURE_DIR).
 */
public class MediaFileUtil {

    /** What a file name's extension says about the file. */
    public static class MediaFileType {
        public final String extension;
        public final String mimeType;

        MediaFileType(String extension, String mimeType) {
            this.extension = extension;
            this.mimeType = mimeType;
        }
    }

    private static final String[][] IMAGE_TYPES = {
            {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"png", "image/png"},
            {"gif", "image/gif"}, {"webp", "image/webp"}, {"bmp", "image/bmp"},
            {"heic", "image/heic"}, {"heif", "image/heif"}};
    private static final String[][] VIDEO_TYPES = {
            {"mp4", "video/mp4"}, {"m4v", "video/mp4"}, {"3gp", "video/3gpp"},
            {"3gpp", "video/3gpp"}, {"mov", "video/quicktime"}, {"mkv", "video/x-matroska"},
            {"webm", "video/webm"}, {"avi", "video/x-msvideo"}, {"ts", "video/mp2t"}};
    private static final String[][] AUDIO_TYPES = {
            {"m4a", "audio/mp4"}, {"aac", "audio/aac"}, {"mp3", "audio/mpeg"},
            {"amr", "audio/amr"}, {"wav", "audio/wav"}, {"ogg", "audio/ogg"}};

    /** The type of the path's extension, or null for an unknown or missing one. */
    public static MediaFileType getFileType(String path) {
        String extension = extension(path);
        if (extension.isEmpty()) return null;
        for (String[][] table : new String[][][]{IMAGE_TYPES, VIDEO_TYPES, AUDIO_TYPES}) {
            for (String[] entry : table) {
                if (entry[0].equals(extension)) return new MediaFileType(entry[0], entry[1]);
            }
        }
        return null;
    }

    public static boolean isImageType(String path) {
        MediaFileType type = getFileType(path);
        return type != null && type.mimeType.startsWith("image/");
    }

    public static boolean isVideoType(String path) {
        MediaFileType type = getFileType(path);
        return type != null && type.mimeType.startsWith("video/");
    }

    public static boolean isPDF(String name) {
        return hasExtension(name, "pdf");
    }

    public static boolean isPPT(String name) {
        return hasExtension(name, "ppt", "pptx");
    }

    public static boolean isWord(String name) {
        return hasExtension(name, "doc", "docx");
    }

    public static boolean isZIP(String name) {
        return hasExtension(name, "zip", "rar", "7z", "tar", "gz");
    }

    /**
     * A plain file path for a candidate: "file://" URIs become their path; content URIs, remote
     * URLs and empty input give "".
     */
    public static String normalizeCandidatePath(String path) {
        if (TextUtils.isEmpty(path)) return "";
        String value = path.trim();
        if (value.startsWith("file://")) {
            String decoded = Uri.parse(value).getPath();
            return decoded == null ? "" : decoded;
        }
        if (value.contains("://")) return "";
        return value;
    }

    /** Length of an audio or video file in milliseconds, 0 when it cannot be read. */
    public static long getDuration(String path) {
        if (TextUtils.isEmpty(path)) return 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(normalizeCandidatePath(path));
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return TextUtils.isEmpty(duration) ? 0 : Long.parseLong(duration.trim());
        } catch (RuntimeException e) {
            return 0;
        } finally {
            release(retriever);
        }
    }

    /**
     * A JPEG of the video's first frame with its long edge at most maxSize pixels; the path, or ""
     * when no frame could be read.
     */
    public static String createVideoThumbnail(String path, int maxSize) {
        if (TextUtils.isEmpty(path)) return "";
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(normalizeCandidatePath(path));
            Bitmap frame = retriever.getFrameAtTime();
            if (frame == null) return "";
            int[] size = ImageCompressionPolicy.fitWithin(frame.getWidth(), frame.getHeight(), maxSize);
            Bitmap scaled = size[0] == frame.getWidth() && size[1] == frame.getHeight()
                    ? frame : Bitmap.createScaledBitmap(frame, size[0], size[1], true);
            if (scaled != frame) frame.recycle();
            String saved = saveBitmap(scaled, Constants.PICTURE_DIR, true);
            return saved == null ? "" : saved;
        } catch (RuntimeException e) {
            return "";
        } finally {
            release(retriever);
        }
    }

    /**
     * Writes the bitmap as a JPEG (a PNG when it has transparency) into the directory; returns the
     * file's path, or null on failure. With recycle, the bitmap is recycled afterwards.
     */
    public static String saveBitmap(Bitmap bitmap, String directory, boolean recycle) {
        if (bitmap == null || TextUtils.isEmpty(directory)) return null;
        try {
            boolean png = bitmap.hasAlpha();
            File file = newFile(directory, png ? "png" : "jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                if (!bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG,
                        ImageCompressionPolicy.INITIAL_QUALITY, out)) {
                    return null;
                }
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            return null;
        } finally {
            if (recycle && !bitmap.isRecycled()) bitmap.recycle();
        }
    }

    /** prepareImageForSend without the original flag: the image is compressed when needed. */
    public static String prepareImageForSend(String path) {
        return prepareImageForSend(path, false);
    }

    /**
     * The path to send for an image. Originals, GIFs and images already within the size and byte
     * limits of ImageCompressionPolicy are sent as they are. Other images are scaled to fit
     * MAX_LONG_EDGE, turned upright and written as JPEG, stepping the quality down (82, 75, 68)
     * and then to REDUCED_LONG_EDGE until the file is under TARGET_BYTES. "" when the image cannot
     * be decoded or written.
     */
    public static String prepareImageForSend(String path, boolean original) {
        String source = normalizeCandidatePath(path);
        if (TextUtils.isEmpty(source)) return "";
        File file = new File(source);
        if (!file.isFile()) return "";
        if (original || "gif".equals(extension(source))) return source;

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return "";
        boolean fits = Math.max(bounds.outWidth, bounds.outHeight) <= ImageCompressionPolicy.MAX_LONG_EDGE
                && file.length() <= ImageCompressionPolicy.TARGET_BYTES;
        if (fits) return source;
        // A re-encoded JPEG loses the EXIF orientation, so the pixels are turned upright instead.
        int rotation = rotationOf(source);

        int[] longEdges = {ImageCompressionPolicy.MAX_LONG_EDGE, ImageCompressionPolicy.REDUCED_LONG_EDGE};
        int[] qualities = {ImageCompressionPolicy.INITIAL_QUALITY,
                ImageCompressionPolicy.REDUCED_QUALITY, ImageCompressionPolicy.MINIMUM_QUALITY};
        File output = null;
        for (int longEdge : longEdges) {
            Bitmap bitmap = decodeScaled(source, bounds.outWidth, bounds.outHeight, longEdge, rotation);
            if (bitmap == null) return "";
            try {
                for (int quality : qualities) {
                    if (output == null) {
                        output = newFile(Constants.PICTURE_DIR, "jpg");
                    }
                    try (FileOutputStream out = new FileOutputStream(output)) {
                        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) return "";
                    }
                    if (output.length() <= ImageCompressionPolicy.TARGET_BYTES) {
                        return output.getAbsolutePath();
                    }
                }
            } catch (IOException e) {
                return "";
            } finally {
                bitmap.recycle();
            }
        }
        // Still over the byte target at the smallest size and quality: sent as it is now.
        return output == null ? "" : output.getAbsolutePath();
    }

    private static Bitmap decodeScaled(String path, int width, int height, int longEdge, int rotation) {
        int[] target = ImageCompressionPolicy.fitWithin(width, height, longEdge);
        BitmapFactory.Options options = new BitmapFactory.Options();
        int sample = 1;
        while (width / (sample * 2) >= target[0] && height / (sample * 2) >= target[1]) sample *= 2;
        options.inSampleSize = sample;
        Bitmap decoded = BitmapFactory.decodeFile(path, options);
        if (decoded == null) return null;
        Matrix matrix = new Matrix();
        float scale = Math.min(1f, target[0] / (float) decoded.getWidth());
        if (scale < 1f) matrix.postScale(scale, scale);
        if (rotation != 0) matrix.postRotate(rotation);
        if (matrix.isIdentity()) return decoded;
        Bitmap result = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(),
                matrix, true);
        if (result != decoded) decoded.recycle();
        return result;
    }

    private static int rotationOf(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    private static File newFile(String directory, String extension) throws IOException {
        File dir = new File(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        return new File(dir, UUID.randomUUID().toString().replace("-", "") + "." + extension);
    }

    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception ignored) {
        }
    }

    private static boolean hasExtension(String name, String... extensions) {
        String extension = extension(name);
        for (String candidate : extensions) {
            if (candidate.equals(extension)) return true;
        }
        return false;
    }

    /** Lower-case extension without the dot, ignoring any query or fragment; "" when none. */
    private static String extension(String path) {
        if (TextUtils.isEmpty(path)) return "";
        String value = path;
        int cut = value.indexOf('?');
        if (cut >= 0) value = value.substring(0, cut);
        cut = value.indexOf('#');
        if (cut >= 0) value = value.substring(0, cut);
        int slash = value.lastIndexOf('/');
        int dot = value.lastIndexOf('.');
        if (dot < 0 || dot < slash || dot == value.length() - 1) return "";
        return value.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
}
