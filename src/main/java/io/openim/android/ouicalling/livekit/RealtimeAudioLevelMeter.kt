/*
 * Turns the float samples seen by the capture and render audio processors into a level from 0 to 1
 * and passes it to onLevel at most about once every 25 ms. Both processors feed the same offer
 * path, so their frames share one pending peak. The loudest level since the last dispatch wins,
 * and each dispatch resets the peak to zero. After close, later offers return early, and close
 * itself reports a final 0.
 */
package io.openim.android.ouicalling.livekit

import io.livekit.android.audio.AudioProcessorInterface
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

class RealtimeAudioLevelMeter(private val onLevel: (Float) -> Unit) {
    private companion object {
        const val FLOAT_BYTES = 4
        const val PCM_MAX = 32_768.0
        const val PCM_MAX_FLOAT = 32_768.0f
        const val RMS_GAIN = 4.0
        const val PEAK_GAIN = 0.70
        const val NOISE_GATE = 0.028
        const val LEVEL_RANGE = 0.62
        const val DISPATCH_INTERVAL_NANOS = 25_000_000L
    }

    private val pendingPeak = AtomicInteger(0f.toRawBits())
    private val lastDispatchNanos = AtomicLong(0L)

    @Volatile
    private var closed = false

    val captureProcessor: AudioProcessorInterface = LevelProcessor(
        name = "RallevikCaptureLevelMeter",
        onFrameLevel = ::offer,
    )
    val renderProcessor: AudioProcessorInterface = LevelProcessor(
        name = "RallevikRenderLevelMeter",
        onFrameLevel = ::offer,
    )

    fun close() {
        if (closed) return
        closed = true
        pendingPeak.set(0f.toRawBits())
        onLevel(0f)
    }

    private fun offer(level: Float) {
        if (closed) return

        // Keep the highest level seen since the last dispatch; raw bits of
        // non-negative floats order the same as the floats themselves.
        val next = level.coerceIn(0f, 1f).toRawBits()
        // The loop retries only when another thread changed the peak in between; a smaller or
        // equal level leaves it as it is.
        while (true) {
            val current = pendingPeak.get()
            if (next <= current ||
                pendingPeak.compareAndSet(current, next)
            ) {
                break
            }
        }

        val now = System.nanoTime()
        val previous = lastDispatchNanos.get()
        // Only the thread whose compare-and-set wins sends the level. Other callers leave their
        // peak in pendingPeak for the next dispatch.
        if (now - previous < DISPATCH_INTERVAL_NANOS ||
            !lastDispatchNanos.compareAndSet(previous, now)
        ) {
            return
        }

        onLevel(Float.fromBits(pendingPeak.getAndSet(0f.toRawBits())))
    }

    private class LevelProcessor(
        override val name: String,
        private val onFrameLevel: (Float) -> Unit,
    ) : AudioProcessorInterface {
        override val isEnabled: Boolean = true

        override fun initializeAudioProcessing(sampleRateHz: Int, numChannels: Int) = Unit

        override fun resetAudioProcessing(newRate: Int) = Unit

        /**
         * Reads whole 4-byte samples between position and limit with absolute gets, so the
         * buffer's position does not move. A trailing partial sample is ignored.
         */
        override fun processAudio(numBands: Int, numFrames: Int, buffer: ByteBuffer) {
            var offset = buffer.position()
            val limit = buffer.limit()
            if (limit - offset < FLOAT_BYTES) {
                onFrameLevel(0f)
                return
            }

            var sumSquares = 0.0
            var peak = 0f
            var count = 0
            while (true) {
                val next = offset + FLOAT_BYTES
                if (next > limit) break

                // Samples are little-endian 32-bit floats.
                val bits =
                    (buffer.get(offset).toInt() and 0xFF) or
                        ((buffer.get(offset + 1).toInt() and 0xFF) shl 8) or
                        ((buffer.get(offset + 2).toInt() and 0xFF) shl 16) or
                        ((buffer.get(offset + 3).toInt() and 0xFF) shl 24)
                val sample = java.lang.Float.intBitsToFloat(bits)
                // Non-finite samples are skipped, and finite ones are clamped to ±32768 before
                // use.
                if (!sample.isInfinite() && !sample.isNaN()) {
                    val pcm = sample.coerceIn(-PCM_MAX_FLOAT, PCM_MAX_FLOAT)
                    val amplitude = abs(pcm)
                    val value = pcm.toDouble()
                    sumSquares += value * value
                    peak = max(peak, amplitude)
                    count++
                }
                offset = next
            }

            if (count == 0) {
                onFrameLevel(0f)
                return
            }

            // Example: if every sample is 3276.8, rms and peak are both 0.1, so signal is max(0.4,
            // 0.07) = 0.4 and the level is (0.4 - 0.028) / 0.62 = 0.6. A signal at or below 0.028
            // reads as silence, and one at 0.648 or above reads as 1.
            val rms = sqrt(sumSquares / count) / PCM_MAX
            val signal = max(rms * RMS_GAIN, peak / PCM_MAX_FLOAT * PEAK_GAIN)
            val normalized = if (signal <= NOISE_GATE) {
                0f
            } else {
                ((signal - NOISE_GATE) / LEVEL_RANGE).toFloat().coerceIn(0f, 1f)
            }
            onFrameLevel(normalized)
        }
    }
}
