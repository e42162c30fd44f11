package io.openim.android.ouicalling.livekit

import com.google.gson.Gson
import io.openim.android.ouicore.api.OneselfService
import io.openim.android.ouicore.net.PlatformRtcConfig
import io.openim.android.ouicore.net.RXRetrofit.N
import io.openim.android.ouicore.net.RXRetrofit.Parameter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import retrofit2.HttpException
import java.io.IOException
import kotlin.coroutines.resume

/**
 * Fetches the call's room credentials (server URL, access token and TURN settings) from the app
 * server's RTC token endpoint. One request is in flight at a time; cancel() drops it silently.
 */
class LiveKitTokenClient {
    interface Callback {
        fun onSuccess(credentials: Credentials)

        /** The server answered with an error code. */
        fun onError(code: Int, error: String)

        /** No usable answer (network, HTTP or parse failure). */
        fun onFailure(code: Int, error: String, cause: Throwable)
    }

    class Credentials(val token: String, val serverUrl: String, val rtcConfig: PlatformRtcConfig?)

    @JvmInline
    value class Value(val value: String)

    class Grant(val server: Value, val token: Value, val rtcConfig: PlatformRtcConfig?)

    class ServerError(val code: Int, message: String) : IOException(message)

    private var pending: Disposable? = null

    fun request(room: String, identity: String, callback: Callback) {
        cancel()
        pending = call(room, identity)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ callback.onSuccess(Credentials(it.token.value, it.server.value, it.rtcConfig)) }, { error ->
                when (error) {
                    is ServerError -> callback.onError(error.code, error.message.orEmpty())
                    is HttpException -> callback.onFailure(error.code(), error.message(), error)
                    else -> callback.onFailure(-1, error.message.orEmpty(), error)
                }
            })
    }

    suspend fun fetch(generation: Int, room: String, identity: String): Result<Grant> =
        suspendCancellableCoroutine { continuation ->
            val disposable = call(room, identity).subscribe(
                { continuation.resume(Result.success(it)) },
                { continuation.resume(Result.failure(it)) })
            continuation.invokeOnCancellation { disposable.dispose() }
        }

    fun cancel() {
        pending?.dispose()
        pending = null
    }

    private fun call(room: String, identity: String) =
        N.API(OneselfService::class.java)
            .getTokenForRTC(Parameter().add("roomID", room).add("identity", identity).buildJsonBody())
            .subscribeOn(Schedulers.io())
            .map { body ->
                val json = JSONObject(body.string())
                val code = json.optInt("errCode", -1)
                if (code != 0) throw ServerError(code, json.optString("errMsg"))
                val data = json.optJSONObject("data") ?: throw ServerError(-1, "empty token response")
                val token = data.optString("token")
                val server = data.optString("serverUrl", data.optString("url"))
                if (token.isEmpty() || server.isEmpty()) throw ServerError(-1, "incomplete token response")
                // The TURN settings are validated as a plain map; an invalid block means none.
                val rtc = data.optJSONObject("rtcConfig")?.let {
                    runCatching {
                        PlatformRtcConfig.parse(Gson().fromJson(it.toString(), Map::class.java), null, System.currentTimeMillis())
                    }.getOrNull()
                }
                Grant(Value(server), Value(token), rtc)
            }
}
