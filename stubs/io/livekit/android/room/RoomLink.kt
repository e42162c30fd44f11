// Stand-in for the LiveKit Android SDK's signalling connection (io.livekit:livekit-android): a room's
// link to the stand-in server's room transport (rtc/join, rtc/poll, rtc/data, rtc/camera, rtc/leave, see
// stubs/io/openim/stub/server/Rtc), over plain HTTP instead of the SDK's WebSocket protocol.
package io.livekit.android.room

import android.util.Base64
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

    class Answer(val participants: Map<String, String>, val data: List<Packet>, val cameras: Map<String, Camera>)

    @Volatile
    private var open = true
    private var poller: Thread? = null

    /** Polls the room until leave(), handing each answer to onAnswer (on the polling thread). */
    fun start(onAnswer: (Answer) -> Unit) {
        poller = Thread({
            while (open) {
                try {
                    Thread.sleep(POLL_MS)
                    val answer = parse(post(base, "rtc/poll", JSONObject().put("token", token)))
                    if (open) onAnswer(answer)
                } catch (interrupted: InterruptedException) {
                    return@Thread
                } catch (ignored: Exception) {
                    // The next poll tries again; the server may be busy.
                }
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

    fun leave() {
        open = false
        poller?.interrupt()
        Thread({ runCatching { post(base, "rtc/leave", JSONObject().put("token", token)) } }, "livekit-stand-in-leave")
            .apply { isDaemon = true }.start()
    }

    companion object {
        private const val POLL_MS = 150L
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
            val list = data.optJSONArray("participants")
            for (i in 0 until (list?.length() ?: 0)) {
                val item = list!!.getJSONObject(i)
                participants[item.getString("identity")] = item.getString("sid")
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
            return Answer(participants, packets, cameras)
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
