/*
 * Turns WebRTC stats reports, keyed by stat id, into bounded diagnostic strings and per-stream
 * audio samples. Both snapshot and observeAudio follow the same chain: a transport stat's
 * selectedCandidatePairId leads to a candidate-pair, whose local and remote candidate ids lead to
 * candidate stats. snapshot fills a fixed set of keys with allowed labels, capped counts and
 * summed or maximum audio RTP figures, and uses "unknown" wherever data is absent or out of range.
 * observeAudio adds the local candidate's type and transport to a copy of the caller's map and
 * hands CallEvidence one sample per audio stream side.
 */
package io.openim.android.ouicalling.livekit

import android.util.Log
import io.livekit.android.room.Room
import io.openim.android.ouicore.diagnostics.CallEvidence
import io.openim.android.sdk.OpenIMClient
import livekit.org.webrtc.RTCStats
import java.util.concurrent.Future

internal object RtcCandidateDiagnostics {
  /**
   * Serves as the allowed set for candidate-type labels and as the list of per-type count keys, so
   * each side gets four count keys.
   */
  private val candidateTypes = setOf("host", "srflx", "prflx", "relay")

  fun record(
      room: Room?,
      stage: String,
      attempt: Long,
      elapsedMs: Long,
      observe: ((String, Map<String, RTCStats>) -> Unit)? = null,
      current: () -> Boolean
  ): Future<*>? {
    return null
  }

  internal fun observeAudio(
      evidence: CallEvidence,
      stats: Map<String, RTCStats>,
      output: Map<String, Any?>
  ) {
    // Copies the caller's map so it is never changed; the same copy goes to every sample sent
    // below.
    val statistics = linkedMapOf<String, Any?>()
    output.forEach { (key, value) -> statistics[key] = value }

    // Unlike snapshot, this has no fallback to the first transport, so without a selected pair no
    // candidate fields are added.
    val selectedPair = stats.values.firstOrNull { stat ->
      stat.type == "transport" && stat.members["selectedCandidatePairId"] != null
    }
    val pair = lookup(stats, selectedPair?.members?.get("selectedCandidatePairId"))
    val local = lookup(stats, pair?.members?.get("localCandidateId"))
    local?.members?.get("candidateType")?.let { statistics["candidateType"] = it }
    // The relay protocol wins when present, so a relay candidate with relayProtocol "tls" and
    // protocol "udp" reports "tls".
    val transport = local?.members?.get("relayProtocol") ?: local?.members?.get("protocol")
    transport?.let { statistics["transport"] = it }

    // singleOrNull skips a side when there are zero or several matching audio streams; for
    // example, two inbound-rtp audio streams produce no "remote" sample.
    listOf(
        "outbound-rtp" to "local",
        "inbound-rtp" to "remote",
        "media-source" to "source",
    ).forEach { (type, side) ->
      val stream = stats.values.filter { stat ->
        stat.type == type &&
            (stat.members["kind"] == "audio" || stat.members["mediaType"] == "audio")
      }.singleOrNull() ?: return@forEach
      val sample = linkedMapOf<String, Any?>()
      listOf("packetsSent", "packetsReceived", "bytesReceived", "concealedSamples").forEach { key ->
        stream.members[key]?.let { sample[key] = it }
      }
      stream.members["totalSamplesReceived"]?.let { sample["samplesReceived"] = it }
      // The source side stores energy as sourceEnergy, while the local and remote sides use
      // receiveEnergy.
      stream.members["totalAudioEnergy"]?.let {
        sample[if (side == "source") "sourceEnergy" else "receiveEnergy"] = it
      }
      // If ssrc is missing, the string template produces a key ending in ":null".
      evidence.sample(
          side,
          "${stream.id}:${stream.members["ssrc"]}",
          sample,
          statistics,
      )
    }
  }

  internal fun snapshot(stats: Map<String, RTCStats>?): Map<String, String> {
    // A null report leaves values empty; count fields below then say "unknown" rather than "0", so
    // a missing report is distinguishable from zero candidates.
    val values = stats?.values.orEmpty()
    // Falls back to the first transport so that iceState and dtlsState can still be reported
    // before a pair is selected.
    val transport = values.filter { it.type == "transport" }.let { items ->
      items.firstOrNull { it.members["selectedCandidatePairId"] != null } ?: items.firstOrNull()
    }
    val pair = lookup(stats, transport?.members?.get("selectedCandidatePairId"))
    val local = lookup(stats, pair?.members?.get("localCandidateId"))
    val remote = lookup(stats, pair?.members?.get("remoteCandidateId"))
    val dataChannel = values.firstOrNull {
      it.type == "data-channel" && it.members["label"] == "_lossy"
    }
    val peer = values.firstOrNull { it.type == "peer-connection" }
    val output = linkedMapOf(
        "connectionState" to label(
            peer?.members?.get("connectionState"),
            setOf("new", "connecting", "connected", "disconnected", "failed", "closed"),
        ),
        "iceState" to label(
            transport?.members?.get("iceState"),
            setOf("new", "checking", "connected", "completed", "disconnected", "failed", "closed"),
        ),
        "dtlsState" to label(
            transport?.members?.get("dtlsState"),
            setOf("new", "connecting", "connected", "failed", "closed"),
        ),
        "lossyDataChannelState" to label(
            dataChannel?.members?.get("state"),
            setOf("connecting", "open", "closing", "closed"),
        ),
        "selectedPairState" to label(
            pair?.members?.get("state"),
            setOf("frozen", "waiting", "in-progress", "failed", "succeeded"),
        ),
        "localCandidateType" to label(local?.members?.get("candidateType"), candidateTypes),
        "remoteCandidateType" to label(remote?.members?.get("candidateType"), candidateTypes),
        "protocol" to label(local?.members?.get("protocol"), setOf("udp", "tcp")),
        "relayProtocol" to label(local?.members?.get("relayProtocol"), setOf("udp", "tcp", "tls")),
    )
    // The type becomes "local-candidate" or "remote-candidate", giving keys such as
    // local_relay_count.
    listOf("local" to "local", "remote" to "remote").forEach { (prefix, type) ->
      candidateTypes.forEach { candidateType ->
        output["${prefix}_${candidateType}_count"] =
            if (stats == null) {
              "unknown"
            } else {
              values.count {
                it.type == "$type-candidate" &&
                    it.members["candidateType"] == candidateType
              }.coerceAtMost(1000).toString()
            }
      }
    }
    output["candidatePairCount"] =
        if (stats == null) "unknown" else values.count { it.type == "candidate-pair" }.coerceAtMost(1000).toString()
    // The round-trip time is accepted only within 0 to 3600 seconds.
    output["candidatePairRttSeconds"] = number(
        pair?.members?.get("currentRoundTripTime"), 0.0, 3600.0)
    // Either kind or mediaType may mark a stat as audio.
    val audio = values.filter {
      it.members["kind"] == "audio" || it.members["mediaType"] == "audio"
    }
    listOf(
        "inbound-rtp" to "audioInbound",
        "outbound-rtp" to "audioOutbound",
        "remote-inbound-rtp" to "audioRemoteInbound",
    ).forEach { (type, prefix) ->
      val streams = audio.filter { it.type == type }
      output["${prefix}StreamCount"] =
          if (stats == null) "unknown" else streams.size.coerceAtMost(1000).toString()
      val fields =
          when (type) {
            "outbound-rtp" -> listOf("packetsSent", "bytesSent")
            "remote-inbound-rtp" -> listOf("packetsLost")
            else ->
                listOf(
                    "packetsReceived",
                    "packetsLost",
                    "bytesReceived",
                    "concealedSamples",
                    "silentConcealedSamples",
                    "jitterBufferEmittedCount",
                )
          }
      // Keys take the form prefix + capitalized field + Total, for example
      // audioInboundPacketsLostTotal. packetsLost may go down to -1e12 because WebRTC allows a
      // negative loss count when duplicates arrive.
      fields.forEach { field ->
        output["${prefix}${field.replaceFirstChar { it.uppercaseChar() }}Total"] =
            aggregate(
                streams,
                field,
                minimum = if (field == "packetsLost") -1e12 else 0.0,
                maximum = 1e15,
                sum = true,
            )
      }
      // Only inbound-rtp and remote-inbound-rtp get a jitter maximum.
      if (type != "outbound-rtp") {
        output["${prefix}JitterSecondsMax"] = aggregate(streams, "jitter", 0.0, 3600.0, false)
      }
      if (type == "inbound-rtp") {
        output["${prefix}JitterBufferDelaySecondsTotal"] =
            aggregate(streams, "jitterBufferDelay", 0.0, 1e12, true)
      }
      if (type == "remote-inbound-rtp") {
        output["${prefix}RttSecondsMax"] = aggregate(streams, "roundTripTime", 0.0, 3600.0, false)
      }
    }
    return output
  }

  /**
   * Only string ids are resolved; a null or non-string id, or a null report, yields null.
   */
  private fun lookup(stats: Map<String, RTCStats>?, id: Any?): RTCStats? =
      (id as? String)?.let { stats?.get(it) }

  // Any stream with a missing or out-of-range value makes the whole aggregate "unknown".
  private fun aggregate(
      streams: List<RTCStats>,
      name: String,
      minimum: Double,
      maximum: Double,
      sum: Boolean
  ): String {
    // With no streams the result is "unknown", not a sum of 0.
    if (streams.isEmpty()) {
      return "unknown"
    }
    val values =
        streams.map {
          // This return exits aggregate itself from inside the inline map lambda, so a single bad
          // stream discards all the others.
          val value = (it.members[name] as? Number)?.toDouble() ?: return "unknown"
          if (value.isInfinite() || value.isNaN() || value < minimum || value > maximum) {
            return "unknown"
          }
          value
        }
    // The maximum of a non-empty list is never null here; the elvis only satisfies the type.
    return format(if (sum) values.sum() else values.maxOrNull() ?: return "unknown")
  }

  private fun number(value: Any?, minimum: Double, maximum: Double): String {
    val number = (value as? Number)?.toDouble()
    return if (number == null || number.isInfinite() || number.isNaN() || number < minimum || number > maximum) {
      "unknown"
    } else {
      format(number)
    }
  }

  private fun format(value: Double): String =
      if (value == value.toLong().toDouble()) {
        value.toLong().toString()
      } else {
        value.toString()
      }

  private fun write(fields: Map<String, String>) {
    // Produces one line such as "iceState=connected dtlsState=connected".
    val message = fields.entries.joinToString(" ") { (key, value) -> "$key=$value" }
    Log.i("CallTransport", message)
    // runCatching swallows any failure from the OpenIM logger, so the Log.i line above remains the
    // only output in that case.
    runCatching {
      // Keys and values are flattened into alternating vararg entries, key first.
      OpenIMClient.getInstance().logs(
          4,
          "CallRecovery",
          0,
          "RTC transport snapshot",
          "",
          *fields.entries.flatMap { listOf(it.key, it.value) }.toTypedArray(),
      )
    }
  }

  // Only values from the allowed set are reported; anything else becomes "unknown".
  private fun label(value: Any?, allowed: Set<String>): String =
      (value as? String)?.takeIf { it in allowed } ?: "unknown"
}
