// Stand-in for the LiveKit Android SDK's signalling connection (io.livekit:livekit-android): a room's
// link to the stand-in server's room transport (rtc/join, rtc/poll, rtc/data, rtc/camera, rtc/quality,
// rtc/leave, see stubs/io/openim/stub/server/Rtc), over plain HTTP instead of the SDK's WebSocket
// protocol. Its own connection quality is how its polls fare: answered in time, slow, or failing.
package io.livekit.android.room

import android.util.Base64
import io.livekit.android.room.participant.ConnectionQuality
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

internal class RoomLink private constructor(
    private val base: String,
    private val token: String,
    val room: String,
    val identity: String,
    val first: Answer,
) {
    class Packet(val from: String, val topic: String?, val payload: ByteArray)

    /** A participant's published camera: its track sid and whether it is muted. */
    class Camera(val sid: String, val muted: Boolean)

    class Answer(
        val participants: Map<String, String>,
        val data: List<Packet>,
        val cameras: Map<String, Camera>,
        val qualities: Map<String, ConnectionQuality>,
    )

    @Volatile
    private var open = true
    private var poller: Thread? = null

    /**
     * Polls the room until leave(), handing each answer to onAnswer and each change of the link's
     * quality to onQuality (on the polling thread); the others learn that quality through the
     * server. The join was answered, so the link starts good.
     */
    fun start(onAnswer: (Answer) -> Unit, onQuality: (ConnectionQuality) -> Unit) {
        poller = Thread({
            var quality = ConnectionQuality.GOOD
            report(quality)
            while (open) {
                try {
                    Thread.sleep(POLL_MS)
                } catch (interrupted: InterruptedException) {
                    return@Thread
                }
                val sent = System.currentTimeMillis()
                // A failed poll is tried again next time; meanwhile the link counts as lost.
                val answer = runCatching { parse(post(base, "rtc/poll", JSONObject().put("token", token))) }.getOrNull()
                if (!open) return@Thread
                val now = when {
                    answer == null -> ConnectionQuality.LOST
                    System.currentTimeMillis() - sent > SLOW_MS -> ConnectionQuality.POOR
                    else -> ConnectionQuality.GOOD
                }
                if (now != quality) {
                    quality = now
                    report(now)
                    onQuality(now)
                }
                if (answer != null) onAnswer(answer)
            }
        }, "livekit-stand-in-poll").apply {
            isDaemon = true
            start()
        }
    }

    fun send(topic: String?, data: ByteArray) {
        post(base, "rtc/data", JSONObject().put("token", token).put("topic", topic ?: "")
            .put("payload", Base64.encodeToString(data, Base64.NO_WRAP)))
    }

    /** Tells the others about the local camera (sid null: not published), in the order of calls. */
    fun camera(sid: String?, muted: Boolean) {
        val body = JSONObject().put("token", token).put("published", sid != null).put("sid", sid ?: "").put("muted", muted)
        sender.execute { runCatching { post(base, "rtc/camera", body) } }
    }

    private fun report(quality: ConnectionQuality) {
        val body = JSONObject().put("token", token).put("quality", quality.name.lowercase())
        sender.execute { runCatching { post(base, "rtc/quality", body) } }
    }

    fun leave() {
        open = false
        poller?.interrupt()
        Thread({ runCatching { post(base, "rtc/leave", JSONObject().put("token", token)) } }, "livekit-stand-in-leave")
            .apply { isDaemon = true }.start()
    }

    companion object {
        private const val POLL_MS = 150L
        /** A poll answered later than this counts as a poor connection. */
        private const val SLOW_MS = 1_000L
        private val client = OkHttpClient.Builder().callTimeout(10, TimeUnit.SECONDS).build()
        private val sender = java.util.concurrent.Executors.newSingleThreadExecutor { task ->
            Thread(task, "livekit-stand-in-send").apply { isDaemon = true }
        }

        /** Joins the room the token names on the server at url (ws(s)://host/rtc or http(s)). */
        fun join(url: String, token: String): RoomLink {
            val base = url.replaceFirst(Regex("^ws"), "http").substringBeforeLast("/rtc").trimEnd('/') + "/"
            val data = post(base, "rtc/join", JSONObject().put("token", token))
            return RoomLink(base, token, data.getString("room"), data.getString("identity"), parse(data))
        }

        private fun parse(data: JSONObject): Answer {
            val participants = LinkedHashMap<String, String>()
            val cameras = HashMap<String, Camera>()
            val qualities = HashMap<String, ConnectionQuality>()
            val list = data.optJSONArray("participants")
            for (i in 0 until (list?.length() ?: 0)) {
                val item = list!!.getJSONObject(i)
                participants[item.getString("identity")] = item.getString("sid")
                item.optString("quality").takeIf { it.isNotEmpty() }?.let {
                    qualities[item.getString("identity")] = ConnectionQuality.valueOf(it.uppercase())
                }
                val camera = item.optJSONObject("camera") ?: continue
                cameras[item.getString("identity")] = Camera(camera.getString("sid"), camera.optBoolean("muted"))
            }
            val packets = ArrayList<Packet>()
            val raw = data.optJSONArray("data")
            for (i in 0 until (raw?.length() ?: 0)) {
                val item = raw!!.getJSONObject(i)
                packets.add(Packet(item.getString("from"), item.optString("topic").ifEmpty { null },
                    Base64.decode(item.optString("payload"), Base64.NO_WRAP)))
            }
            return Answer(participants, packets, cameras, qualities)
        }

        private fun post(base: String, path: String, body: JSONObject): JSONObject {
            val request = Request.Builder().url(base + path)
                .post(body.toString().toRequestBody("application/json".toMediaType())).build()
            client.newCall(request).execute().use { response ->
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) throw IOException("room server answered ${response.code}")
                val json = JSONObject(text)
                if (json.optInt("errCode", -1) != 0) throw IOException("room refused: " + json.optString("errMsg"))
                return json.optJSONObject("data") ?: JSONObject()
            }
        }
    }
}
