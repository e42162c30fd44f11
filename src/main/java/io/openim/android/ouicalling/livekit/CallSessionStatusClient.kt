package io.openim.android.ouicalling.livekit

import io.openim.android.ouicore.net.RXRetrofit.N
import io.openim.android.ouicore.net.RXRetrofit.Parameter
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST
import java.util.concurrent.TimeUnit

/**
 * Asks the server for a call's status snapshot (version, roomID, queryID, checkedAt, validUntil,
 * state, generation, terminal, initialRetryAllowed, setupDeadline), which decides whether an
 * initial join may be retried. The answer must arrive within the remaining retry budget;
 * otherwise, or on any failure, the status is unavailable.
 */
class CallSessionStatusClient {
    interface Callback {
        fun onSnapshot(value: HashMap<*, *>)
        fun onUnavailable()
    }

    interface Service {
        @POST("user/rtc/call/status")
        fun status(@Header("token") chatToken: String, @Body body: RequestBody): Observable<ResponseBody>
    }

    private var pending: Disposable? = null

    fun request(room: String, query: String, chatAuth: String, remainingMs: Long, callback: Callback) {
        cancel()
        if (remainingMs <= 0L) {
            callback.onUnavailable()
            return
        }
        pending = N.API(Service::class.java)
            .status(chatAuth, Parameter().add("roomID", room).add("queryID", query).buildJsonBody())
            .subscribeOn(Schedulers.io())
            .timeout(remainingMs, TimeUnit.MILLISECONDS)
            .map { body ->
                val parsed = com.google.gson.Gson().fromJson(body.string(), HashMap::class.java)
                if ((parsed["errCode"] as? Number)?.toInt() != 0) throw IllegalStateException("status refused")
                parsed["data"] as? Map<*, *> ?: throw IllegalStateException("empty status")
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ callback.onSnapshot(HashMap(it)) }, { callback.onUnavailable() })
    }

    fun cancel() {
        pending?.dispose()
        pending = null
    }
}
