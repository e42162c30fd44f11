// Stand-in for androidx.media3.transformer.Transformer (media3-transformer, not served here).
// It does a plain working pass instead of a re-encode: the item's tracks are copied as they are
// into an MP4 with android MediaExtractor + MediaMuxer on a background thread (no scaling, no
// bitrate change), and the listener hears the result on the looper the Transformer was built on.
package androidx.media3.transformer;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class Transformer {
    public static final int PROGRESS_STATE_NOT_STARTED = 0;
    public static final int PROGRESS_STATE_WAITING_FOR_AVAILABILITY = 1;
    public static final int PROGRESS_STATE_AVAILABLE = 2;
    public static final int PROGRESS_STATE_UNAVAILABLE = 3;

    private final Context context;
    private final List<Listener> listeners;
    private final Handler handler;
    private volatile Thread worker;
    private volatile boolean cancelled;
    private volatile int progress;
    private volatile int progressState = PROGRESS_STATE_NOT_STARTED;

    private Transformer(Context context, List<Listener> listeners) {
        this.context = context;
        this.listeners = listeners;
        Looper looper = Looper.myLooper();
        this.handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    /** Starts the export of item into outputPath; the listeners hear the end. */
    public void start(EditedMediaItem item, String outputPath) {
        if (worker != null) throw new IllegalStateException("export already started");
        cancelled = false;
        progress = 0;
        progressState = PROGRESS_STATE_WAITING_FOR_AVAILABILITY;
        Composition composition = new Composition(item);
        Thread thread = new Thread(() -> export(composition, item, outputPath), "transformer");
        worker = thread;
        thread.start();
    }

    public int getProgress(ProgressHolder holder) {
        if (progressState == PROGRESS_STATE_AVAILABLE) holder.progress = progress;
        return progressState;
    }

    public void cancel() {
        cancelled = true;
        Thread thread = worker;
        if (thread != null) thread.interrupt();
    }

    private void export(Composition composition, EditedMediaItem item, String outputPath) {
        ExportResult result = new ExportResult();
        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        boolean muxerStarted = false;
        try {
            String source = item.mediaItem.localConfiguration == null ? null
                    : item.mediaItem.localConfiguration.uri.toString();
            if (source == null) throw new IllegalArgumentException("media item has no uri");
            if (source.startsWith("file://")) {
                extractor.setDataSource(source.substring("file://".length()));
            } else {
                extractor.setDataSource(context, item.mediaItem.localConfiguration.uri, null);
            }
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            int trackCount = extractor.getTrackCount();
            int[] trackMap = new int[trackCount];
            long durationUs = 0;
            int maxInput = 1 << 20;
            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                trackMap[i] = -1;
                if (mime == null || !(mime.startsWith("video/") || mime.startsWith("audio/"))) {
                    continue;
                }
                if (format.containsKey(MediaFormat.KEY_DURATION)) {
                    durationUs = Math.max(durationUs, format.getLong(MediaFormat.KEY_DURATION));
                }
                if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                    maxInput = Math.max(maxInput, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                }
                extractor.selectTrack(i);
                trackMap[i] = muxer.addTrack(format);
            }
            muxer.start();
            muxerStarted = true;
            progressState = durationUs > 0 ? PROGRESS_STATE_AVAILABLE : PROGRESS_STATE_UNAVAILABLE;
            ByteBuffer buffer = ByteBuffer.allocate(maxInput);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (!cancelled) {
                int track = extractor.getSampleTrackIndex();
                if (track < 0) break;
                info.offset = 0;
                info.size = extractor.readSampleData(buffer, 0);
                if (info.size < 0) break;
                info.presentationTimeUs = extractor.getSampleTime();
                info.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0
                        ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                if (trackMap[track] >= 0) muxer.writeSampleData(trackMap[track], buffer, info);
                if (durationUs > 0) {
                    progress = (int) Math.min(100, info.presentationTimeUs * 100 / durationUs);
                }
                extractor.advance();
            }
            muxer.stop();
            muxerStarted = false;
            result.durationMs = durationUs / 1000;
            result.fileSizeBytes = new File(outputPath).length();
            if (cancelled) return;
            progress = 100;
            finish(() -> {
                for (Listener listener : listeners) listener.onCompleted(composition, result);
            });
        } catch (Exception e) {
            if (cancelled) return;
            ExportException error = new ExportException("export failed", e);
            result.exportException = error;
            finish(() -> {
                for (Listener listener : listeners) listener.onError(composition, result, error);
            });
        } finally {
            extractor.release();
            if (muxer != null) {
                try {
                    if (muxerStarted) muxer.stop();
                } catch (RuntimeException ignored) {
                }
                try {
                    muxer.release();
                } catch (RuntimeException ignored) {
                }
            }
            progressState = PROGRESS_STATE_NOT_STARTED;
        }
    }

    private void finish(Runnable report) {
        handler.post(() -> {
            worker = null;
            report.run();
        });
    }

    public interface Listener {
        default void onCompleted(Composition composition, ExportResult exportResult) {
        }

        default void onError(Composition composition, ExportResult exportResult,
                             ExportException exportException) {
        }
    }

    public static final class Builder {
        private final Context context;
        private final List<Listener> listeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context.getApplicationContext() != null
                    ? context.getApplicationContext() : context;
        }

        /** Kept for the caller; the pass copies the source tracks as they are. */
        public Builder setVideoMimeType(String mimeType) {
            return this;
        }

        public Builder setAudioMimeType(String mimeType) {
            return this;
        }

        public Builder setEncoderFactory(DefaultEncoderFactory encoderFactory) {
            return this;
        }

        public Builder addListener(Listener listener) {
            listeners.add(listener);
            return this;
        }

        public Transformer build() {
            return new Transformer(context, new ArrayList<>(listeners));
        }
    }
}
