/*
 * Decides on a single background thread whether a picked video should be re-encoded before
 * sending, and if so runs a Media3 Transformer export on the main looper while polling its
 * progress every 500 ms. prepare returns a Request handle at once; the inspector thread checks the
 * file and reads metadata, then hands off to the main thread for compression. Every listener
 * callback is posted to the main thread, and onReady or onFailure comes through postResult, whose
 * completed flag lets it fire at most once and never after cancel. Any export failure or too-small
 * saving falls back to sending the original file if it is still readable.
 */
package io.openim.android.ouiconversation.utils;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.effect.Presentation;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.DefaultEncoderFactory;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.ProgressHolder;
import androidx.media3.transformer.Transformer;
import androidx.media3.transformer.VideoEncoderSettings;

import io.openim.android.ouicore.utils.GetFilePathFromUri;

import java.io.File;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class VideoSendPreprocessor {
    /**
     * Callbacks run on the main thread; progress stays within 0 to 99 while polling, and 100 is
     * sent only from the export's completion.
     */
    public interface Listener {
        void onReady(String path, boolean compressed);

        void onFailure();

        default void onCompressionStarted() {
        }

        default void onCompressionProgress(int percent) {
        }
    }

    /**
     * Handle shared by the inspector thread, the main thread and the caller; cancelled is volatile
     * because the caller may set it from any thread while both worker threads read it.
     */
    public static final class Request {
        private final AtomicBoolean completed = new AtomicBoolean();
        private Transformer transformer;
        private File input;
        private File output;
        private volatile boolean cancelled;

        /**
         * The flag is set at once so any result already posted is dropped, while the Transformer
         * cancel and the partial-output delete are posted to the main thread, where the
         * Transformer is used.
         */
        public void cancel() {
            cancelled = true;
            MAIN.post(() -> {
                if (transformer != null) {
                    try {
                        transformer.cancel();
                    } catch (RuntimeException ignored) {
                    }
                    transformer = null;
                }
                deleteQuietly(output);
            });
        }
    }

    /**
     * 24 << 20 is 25,165,824 bytes; smaller files are always sent unchanged.
     */
    private static final long MIN_COMPRESS_BYTES = 24L << 20;
    private static final int MIN_SOURCE_BITRATE = 3_300_000;
    private static final int TARGET_VIDEO_BITRATE = 2_800_000;
    private static final int LANDSCAPE_TARGET_HEIGHT = 720;
    /**
     * Also serves in shouldCompress as the largest side allowed before resizing is forced.
     */
    private static final int PORTRAIT_TARGET_HEIGHT = 1280;
    /**
     * Three days in milliseconds (259,200,000).
     */
    private static final long MAX_CACHE_AGE_MS = 3L * 24 * 60 * 60 * 1000;
    /**
     * Single thread, so inspections and fallback file checks run one at a time, off the main
     * thread.
     */
    private static final ExecutorService INSPECTOR =
        Executors.newSingleThreadExecutor();
    private static final Handler MAIN =
        new Handler(Looper.getMainLooper());

    private VideoSendPreprocessor() {
    }

    public static Request prepare(Context context, String srcPath, Listener listener) {
        Request request = new Request();
        Context appContext = context.getApplicationContext();
        // The catch turns an unexpected error during inspection into onFailure, so the listener is
        // not left waiting.
        INSPECTOR.execute(() -> {
            try {
                inspectAndPrepare(appContext, srcPath, listener, request);
            } catch (RuntimeException | OutOfMemoryError e) {
                postResult(request, listener, null, false);
            }
        });
        return request;
    }

    private static void inspectAndPrepare(Context context, String srcPath,
                                          Listener listener, Request request) {
        File input = new File(srcPath);
        request.input = input;
        // No callback is needed here, because postResult would drop it for a cancelled request
        // anyway.
        if (request.cancelled) return;
        if (!GetFilePathFromUri.isReadableNonEmptyFile(input)) {
            postResult(request, listener, null, false);
            return;
        }

        pruneOldOutputs(context);
        VideoInfo info = readVideoInfo(srcPath);
        // Unreadable metadata leaves duration 0, which makes shouldCompress return false and sends
        // the file as is.
        if (!shouldCompress(input, info)) {
            postReady(request, listener, srcPath, false);
            return;
        }

        // Media3 requires a Transformer to be built and used on one looper thread, so building,
        // starting and polling all happen on the main looper.
        MAIN.post(() -> {
            try {
                startCompression(context, input, info, listener, request);
            } catch (RuntimeException | OutOfMemoryError e) {
                fallbackToInput(request, listener);
            }
        });
    }

    private static boolean shouldCompress(File input, VideoInfo info) {
        if (input.length() < MIN_COMPRESS_BYTES || info.durationMs <= 0) {
            return false;
        }
        // Bytes times 8,000 over milliseconds gives bits per second; a 30 MiB file lasting 60 s
        // gives 31,457,280 × 8,000 / 60,000 = 4,194,304, above the threshold, so it is compressed.
        long estimatedBitrate = input.length() * 8_000L / info.durationMs;
        int largestSide = Math.max(info.width, info.height);
        // Even a low-bitrate 1080x1920 clip is compressed, because 1920 exceeds 1280.
        return estimatedBitrate > MIN_SOURCE_BITRATE
            || largestSide > PORTRAIT_TARGET_HEIGHT;
    }

    private static void startCompression(Context context, File input, VideoInfo info,
                                         Listener listener, Request request) {
        if (request.cancelled) return;
        File outputDir = new File(context.getCacheDir(), "video-send");
        if (!outputDir.exists() && !outputDir.mkdirs()) {
            fallbackToInput(request, listener);
            return;
        }
        File output = new File(outputDir, UUID.randomUUID() + ".mp4");
        request.output = output;

        // Landscape or square videos are capped at 720 px height and portrait at 1280, never
        // upscaled; 1920x1080 gives 720, while 1080x1920 gives 1280.
        int targetHeight = info.width >= info.height
            ? Math.min(Math.max(2, info.height), LANDSCAPE_TARGET_HEIGHT)
            : Math.min(Math.max(2, info.height), PORTRAIT_TARGET_HEIGHT);
        // Rounds down to an even height (481 becomes 480), since H.264 encoders commonly require
        // even dimensions.
        targetHeight -= targetHeight % 2;

        EditedMediaItem editedItem = new EditedMediaItem.Builder(
            MediaItem.fromUri(Uri.fromFile(input)))
            .setEffects(new Effects(
                Collections.emptyList(),
                Collections.singletonList(Presentation.createForHeight(targetHeight))))
            .build();

        // Fallback lets the encoder factory adjust the requested settings when the device encoder
        // cannot meet them.
        VideoEncoderSettings videoSettings = new VideoEncoderSettings.Builder()
            .setBitrate(TARGET_VIDEO_BITRATE)
            .build();
        DefaultEncoderFactory encoderFactory = new DefaultEncoderFactory.Builder(context)
            .setEnableFallback(true)
            .setRequestedVideoEncoderSettings(videoSettings)
            .build();
        Transformer transformer = new Transformer.Builder(context)
            .setVideoMimeType(MimeTypes.VIDEO_H264)
            .setAudioMimeType(MimeTypes.AUDIO_AAC)
            .setEncoderFactory(encoderFactory)
            .addListener(new Transformer.Listener() {
                // The output must exist and be at least 4% smaller than the input; a 30 MiB source
                // needs an output under 28.8 MiB, or the original is sent instead.
                @Override
                public void onCompleted(Composition composition, ExportResult exportResult) {
                    request.transformer = null;
                    if (request.cancelled) {
                        deleteQuietly(output);
                        return;
                    }
                    listener.onCompressionProgress(100);
                    if (!output.isFile() || output.length() <= 0
                        || output.length() >= input.length() * 0.96) {
                        deleteQuietly(output);
                        fallbackToInput(request, listener);
                        return;
                    }
                    postReady(request, listener, output.getAbsolutePath(), true);
                }

                @Override
                public void onError(Composition composition, ExportResult exportResult,
                                    ExportException exportException) {
                    request.transformer = null;
                    fallbackToInput(request, listener);
                }
            })
            .build();

        // Stored before start so cancel and fallbackToInput can stop it; the poller also stops
        // once this field no longer holds this instance.
        request.transformer = transformer;
        listener.onCompressionStarted();
        transformer.start(editedItem, output.getAbsolutePath());
        pollProgress(transformer, request, listener);
    }

    /**
     * The runnable reschedules itself every 500 ms until the request is cancelled or its
     * transformer is cleared by completion, error or fallback.
     */
    private static void pollProgress(Transformer transformer, Request request, Listener listener) {
        ProgressHolder holder = new ProgressHolder();
        Runnable poller = new Runnable() {
            @Override
            public void run() {
                if (request.cancelled || request.transformer != transformer) {
                    return;
                }
                int state;
                try {
                    state = transformer.getProgress(holder);
                } catch (RuntimeException e) {
                    fallbackToInput(request, listener);
                    return;
                }
                if (state == Transformer.PROGRESS_STATE_AVAILABLE) {
                    listener.onCompressionProgress(
                        Math.max(0, Math.min(99, holder.progress)));
                }
                MAIN.postDelayed(this, 500);
            }
        };
        MAIN.post(poller);
    }

    /**
     * Any failure leaves fields at zero, which shouldCompress treats as a reason not to compress.
     */
    private static VideoInfo readVideoInfo(String path) {
        VideoInfo info = new VideoInfo();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            info.width = parseInt(retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            info.height = parseInt(retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            info.durationMs = parseLong(retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_DURATION));
            int rotation = parseInt(retriever.extractMetadata(
                MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            // Dimensions are swapped to display orientation: a 1920x1080 stream rotated 90 is
            // treated as 1080x1920 and takes the portrait branch.
            if (rotation == 90 || rotation == 270) {
                int swapped = info.width;
                info.width = info.height;
                info.height = swapped;
            }
        } catch (RuntimeException ignored) {
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        return info;
    }

    /**
     * Null, non-numeric and negative values all become 0.
     */
    private static int parseInt(String value) {
        if (value == null) return 0;
        try {
            return Math.max(0, Integer.parseInt(value));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    private static long parseLong(String value) {
        if (value == null) return 0;
        try {
            return Math.max(0, Long.parseLong(value));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    private static void postReady(Request request, Listener listener,
                                  String path, boolean compressed) {
        postResult(request, listener, path, compressed);
    }

    /**
     * Runs on the main thread; after stopping the export and deleting partial output, the
     * readability check moves to the inspector thread, keeping file I/O off the main thread, and a
     * missing input leads to onFailure.
     */
    private static void fallbackToInput(Request request, Listener listener) {
        if (request.transformer != null) {
            try {
                request.transformer.cancel();
            } catch (RuntimeException ignored) {
            }
            request.transformer = null;
        }
        deleteQuietly(request.output);
        INSPECTOR.execute(() -> postResult(request, listener,
            GetFilePathFromUri.isReadableNonEmptyFile(request.input)
                ? request.input.getAbsolutePath() : null, false));
    }

    private static void postResult(Request request, Listener listener,
                                   String path, boolean compressed) {
        MAIN.post(() -> {
            // compareAndSet makes the first result win; later results for the same request are
            // ignored.
            if (request.cancelled || !request.completed.compareAndSet(false, true)) {
                return;
            }
            if (path == null) {
                listener.onFailure();
            } else {
                listener.onReady(path, compressed);
            }
        });
    }

    /**
     * listFiles returns null when the folder does not exist yet, so there is nothing to prune.
     */
    private static void pruneOldOutputs(Context context) {
        File dir = new File(context.getCacheDir(), "video-send");
        File[] files = dir.listFiles();
        if (files == null) return;
        long expireBefore = System.currentTimeMillis() - MAX_CACHE_AGE_MS;
        for (File file : files) {
            if (file.isFile() && file.lastModified() < expireBefore) {
                deleteQuietly(file);
            }
        }
    }

    private static void deleteQuietly(File file) {
        if (file != null && file.isFile()) {
            file.delete();
        }
    }

    /**
     * Width and height are in display orientation; zero means the value was missing or unreadable.
     */
    private static final class VideoInfo {
        int width;
        int height;
        long durationMs;
    }
}
