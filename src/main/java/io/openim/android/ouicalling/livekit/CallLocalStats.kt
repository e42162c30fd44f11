/*
 * Samples the publisher and subscriber WebRTC stats of a LiveKit room and logs each audio stat as
 * one JSON line. Calls to sample share two atomic flags, one per side. A flag is set before its
 * stats request and cleared when the callback ends or the request throws.
 */
package io.openim.android.ouicalling.livekit

import android.util.Log
import io.livekit.android.room.Room
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import livekit.org.webrtc.RTCStats
import livekit.org.webrtc.RTCStatsCollectorCallback
import org.json.JSONObject

internal object CallLocalStats {
    private val publisher = AtomicBoolean(false)
    private val subscriber = AtomicBoolean(false)
    private val fields = setOf("packetsSent", "packetsReceived", "bytesSent", "bytesReceived",
        "packetsLost", "jitter", "roundTripTime", "audioLevel", "totalAudioEnergy",
        "totalSamplesDuration", "totalSamplesReceived", "concealedSamples", "silentConcealedSamples")

    /**
     * Keeps at most 8 audio stats of the four listed types. Only listed fields that are finite
     * numbers under 1e16 in magnitude are copied, so a stat with none of them yields a map holding
     * only "type".
     */
    internal fun audio(stats: Map<String, RTCStats>) = stats.values.filter { stat ->
        setOf("media-source", "outbound-rtp", "inbound-rtp", "remote-inbound-rtp").contains(stat.type) &&
            (stat.members["kind"] == "audio" || stat.members["mediaType"] == "audio")
    }.take(8).map { stat ->
        buildMap<String, Any> {
            put("type", stat.type)
            fields.forEach { key -> (stat.members[key] as? Number)?.takeIf { value ->
                !value.toDouble().run { isInfinite() || isNaN() } &&
                    abs(value.toDouble()) < 10_000_000_000_000_000.0 }?.let { put(key, it) }
            }
        }
    }

    fun sample(room: Room, correlation: String, current: () -> Boolean) {
        // current() is checked again inside the callback because the call may end before the
        // report arrives.
        if (!CallLocalTrace.enabled() || !current()) return
        // Each side keeps at most one stats request in flight.
        listOf("publisher" to publisher, "subscriber" to subscriber).forEach { (side, busy) ->
            if (!busy.compareAndSet(false, true)) return@forEach
            val callback = RTCStatsCollectorCallback { report ->
                runCatching {
                    if (current()) audio(report.statsMap).forEach { event ->
                        Log.i("CallLocalQA", JSONObject(event).put("event", "audio_stats")
                            .put("room", correlation).put("side", side).toString())
                    }
                }
                // This sits outside runCatching, so a failed parse or log still frees the side for
                // the next sample.
                busy.set(false)
            }
            runCatching { if (side == "publisher") room.getPublisherRTCStats(callback) else room.getSubscriberRTCStats(callback) }
                .onFailure { busy.set(false) }
        }
    }
}
