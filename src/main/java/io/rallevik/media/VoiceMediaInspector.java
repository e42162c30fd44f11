package io.rallevik.media;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.function.BooleanSupplier;

/**
 * Checks that a voice file holds a single readable audio track and returns
 * its duration in milliseconds.
 */
public final class VoiceMediaInspector {
  private static final long MAX_BYTES = 50L * 1024 * 1024;
  private static final long MAX_DURATION_US = 24L * 60 * 60 * 1000 * 1000;
  private static final long TIMEOUT_MS = 5L * 60 * 1000;
  private static final long TIMEOUT_US = 10_000L;

  /**
   * Returns the duration in milliseconds, rounded up. Throws IOException when the file is outside
   * 1 byte to 50 MiB, has other than one track, is not audio, uses unsupported PCM, decodes to
   * zero or over 24 hours, is cancelled through isCurrent or interruption, or takes longer than
   * five minutes to decode.
   */
  public static long inspect(String path, BooleanSupplier isCurrent) throws Exception {
    final File file = new File(path);
    if (!file.isFile() || file.length() <= 0 || file.length() > MAX_BYTES) {
      throw new IOException("Invalid audio size");
    }

    final MediaExtractor extractor = new MediaExtractor();
    MediaCodec decoder = null;
    try {
      extractor.setDataSource(path);
      if (extractor.getTrackCount() != 1) {
        throw new IOException("Expected one audio track");
      }
      final MediaFormat format = extractor.getTrackFormat(0);
      final String mime = format.getString(MediaFormat.KEY_MIME);
      if (mime == null || !mime.startsWith("audio/")) {
        throw new IOException("Not audio");
      }
      extractor.selectTrack(0);

      int sampleRate = 0;
      int channelCount = 0;
      // Assumes 16-bit samples until the format says otherwise.
      int pcmBytes = 2;
      if ("audio/raw".equals(mime)) {
        sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        final int encoding = format.containsKey(MediaFormat.KEY_PCM_ENCODING)
            ? format.getInteger(MediaFormat.KEY_PCM_ENCODING)
            : AudioFormat.ENCODING_PCM_16BIT;
        pcmBytes = encoding == AudioFormat.ENCODING_PCM_FLOAT ? 4
            : encoding == AudioFormat.ENCODING_PCM_16BIT ? 2 : 0;
        if (sampleRate <= 0 || channelCount <= 0 || pcmBytes == 0) {
          throw new IOException("Unsupported PCM");
        }
        final ByteBuffer samples = ByteBuffer.allocateDirect(1024 * 1024);
        long totalBytes = 0;
        int byteCount;
        while ((byteCount = extractor.readSampleData(samples, 0)) >= 0) {
          if (!isCurrent.getAsBoolean() || Thread.currentThread().isInterrupted()) {
            throw new IOException("Cancelled");
          }
          totalBytes += byteCount;
          ((Buffer) samples).clear();
          extractor.advance();
        }
        // The long cast keeps the product from overflowing int. For example, 48,000 Hz stereo
        // 16-bit gives 192,000 B/s, so 1,000,000 bytes becomes ceil(1e9 / 192,000) = 5209 ms.
        final long bytesPerSecond = sampleRate * (long) channelCount * pcmBytes;
        final long durationMs = (totalBytes * 1000 + bytesPerSecond - 1) / bytesPerSecond;
        if (durationMs <= 0 || durationMs > MAX_DURATION_US / 1000) {
          throw new IOException("Invalid PCM duration");
        }
        return durationMs;
      }

      decoder = MediaCodec.createDecoderByType(mime);
      decoder.configure(format, null, null, 0);
      decoder.start();
      final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
      // elapsedRealtime is monotonic, so wall-clock changes cannot stretch or cut the five-minute
      // limit.
      final long deadline = SystemClock.elapsedRealtime() + TIMEOUT_MS;
      long frames = 0;
      boolean inputEnded = false;
      boolean outputEnded = false;
      while (!outputEnded) {
        if (!isCurrent.getAsBoolean() || Thread.currentThread().isInterrupted()
            || SystemClock.elapsedRealtime() > deadline) {
          throw new IOException("Decode cancelled or timed out");
        }
        if (!inputEnded) {
          final int inputIndex = decoder.dequeueInputBuffer(TIMEOUT_US);
          if (inputIndex >= 0) {
            final ByteBuffer input = decoder.getInputBuffer(inputIndex);
            if (input == null) {
              throw new IOException();
            }
            final int byteCount = extractor.readSampleData(input, 0);
            if (byteCount < 0) {
              // An empty buffer flagged end-of-stream ends the input. The loop keeps draining
              // until the output also reports end-of-stream.
              decoder.queueInputBuffer(inputIndex, 0, 0, 0,
                  MediaCodec.BUFFER_FLAG_END_OF_STREAM);
              inputEnded = true;
            } else {
              decoder.queueInputBuffer(inputIndex, 0, byteCount,
                  Math.max(0, extractor.getSampleTime()), 0);
              extractor.advance();
            }
          }
        }
        final int outputIndex = decoder.dequeueOutputBuffer(info, TIMEOUT_US);
        // The decoded rate, channel count and encoding can differ from the container's, so
        // counting uses only the values reported here.
        if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
          final MediaFormat output = decoder.getOutputFormat();
          sampleRate = output.getInteger(MediaFormat.KEY_SAMPLE_RATE);
          channelCount = output.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
          final int encoding = output.containsKey(MediaFormat.KEY_PCM_ENCODING)
              ? output.getInteger(MediaFormat.KEY_PCM_ENCODING)
              : AudioFormat.ENCODING_PCM_16BIT;
          if (encoding == AudioFormat.ENCODING_PCM_FLOAT) {
            pcmBytes = 4;
          } else if (encoding == AudioFormat.ENCODING_PCM_16BIT) {
            pcmBytes = 2;
          } else {
            throw new IOException("Unsupported decoded PCM");
          }
        } else if (outputIndex >= 0) {
          if (info.size > 0) {
            // Output that arrives before any format change cannot be converted to frames.
            if (sampleRate <= 0 || channelCount <= 0) {
              throw new IOException("Invalid PCM format");
            }
            frames += info.size / (channelCount * pcmBytes);
            // This caps the duration at 24 hours counted in frames. At 48,000 Hz that is
            // 4,147,200,000 frames.
            if (frames > sampleRate * 24L * 60 * 60) {
              throw new IOException("Audio exceeds 24 hours");
            }
          }
          outputEnded = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
          // Every dequeued buffer must be returned, or the decoder runs out of output buffers.
          decoder.releaseOutputBuffer(outputIndex, false);
        }
      }
      if (frames <= 0 || sampleRate <= 0) {
        throw new IOException("Audio contains no decodable samples");
      }
      // Rounds up: 1 frame at 44,100 Hz gives 1 ms, and 44,100 frames gives 1000 ms.
      return (frames * 1000 + sampleRate - 1) / sampleRate;
    } finally {
      if (decoder != null) {
        try {
          // stop can throw when the decoder never started. The exception is swallowed so that
          // release still runs.
          decoder.stop();
        } catch (Exception ignored) {}
        decoder.release();
      }
      extractor.release();
    }
  }
}
