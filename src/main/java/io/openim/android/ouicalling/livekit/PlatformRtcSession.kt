/*
 * Keeps one WebRTC configuration's ICE servers in step with a relay configuration that expires and
 * must be renewed. A main-looper timer calls refresh before refreshAfter. A usable result goes to
 * update, which swaps the servers on the shared rtc object, prepares trust for the host, then
 * calls apply. Failures call onFailure and retry after 30 seconds. A mutex keeps update and
 * reapply from running together; close stops the timer and scope, and later calls return early.
 */
package io.openim.android.ouicalling.livekit

import android.os.Handler
import android.os.Looper
import io.livekit.android.ConnectOptions
import io.openim.android.ouicore.net.PlatformRtcConfig
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.PeerConnection.RTCConfiguration

internal class PlatformRtcSession(
    initial: PlatformRtcConfig?,
    private val isCurrent: () -> Boolean,
    private val apply: suspend (RTCConfiguration) -> Unit,
    private val refresh: (((PlatformRtcConfig?) -> Unit) -> Unit)? = null,
    private val onFailure: () -> Unit = {},
    private val onRenewed: () -> Unit = {},
    private val now: () -> Long = { System.currentTimeMillis() },
    private val handler: Handler = Handler(Looper.getMainLooper()),
    private val prepareTrust: suspend (String) -> Unit = {
        withContext(Dispatchers.IO) { TurnSystemTrust.prepare(it) }
    },
) {
    private val lock = Mutex()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var config = initial
    private var closed = false
    private var requesting = false
    private var pending: Runnable? = null
    private var needsApply = false
    // This single instance is changed in place, so options and every apply call share the same
    // object.
    private val rtc = initial?.let { rtcConfiguration(it) } ?: RTCConfiguration(emptyList())

    val relayHost: String? get() = config?.host

    val options: ConnectOptions
        get() {
            val current = config
            // Throws once the held configuration is no longer usable; a null configuration passes
            // with whatever servers rtc holds.
            check(current == null || current.usableAt(now())) { "Expired platform RTC configuration" }
            return ConnectOptions(rtcConfig = rtc)
        }

    fun start() = schedule(false)

    // Removes any earlier posted task first, so at most one timer is pending.
    private fun schedule(retry: Boolean) {
        pending?.let(handler::removeCallbacks)
        pending = null
        val current = config ?: return
        if (closed || !isCurrent() || refresh == null) return
        // Retries use a fixed delay; regular refreshes are clamped between one second and one day.
        val delay = if (retry) 30_000L else (current.refreshAfter - now()).coerceIn(1_000L, 86_400_000L)
        val task = Runnable {
            // requesting stops overlapping refresh requests and is cleared only when the callback
            // runs.
            if (closed || !isCurrent() || requesting) return@Runnable
            requesting = true
            refresh.invoke { next ->
                requesting = false
                if (closed || !isCurrent()) return@invoke
                // A result already due for refresh would start another request at once, so it
                // counts as a failure.
                if (next == null || !next.usableAt(now()) || next.refreshAfter <= now()) {
                    onFailure()
                    schedule(true)
                } else scope.launch {
                    // force skips the refreshAfter gate, since the timer has already decided a
                    // renewal is due.
                    if (update(next, force = true)) {
                        if (!closed && isCurrent()) onRenewed()
                    } else schedule(true)
                }
            }
        }
        pending = task
        handler.postDelayed(task, delay)
    }

    suspend fun update(next: PlatformRtcConfig?, force: Boolean = false): Boolean = lock.withLock {
        if (closed || !isCurrent() || next == null || !next.usableAt(now())) return false
        val current = config
        // Older configurations are ignored; a newer one replaces the current one only when forced,
        // pending application or due for refresh.
        if (current != null && (next.issuedAt < current.issuedAt ||
                (!force && !needsApply && now() < current.refreshAfter))) return@withLock false
        // The config and servers change before trust and apply. If either fails, needsApply stays
        // true, so a later non-forced update is not rejected for being early.
        val target = rtc
        config = next
        needsApply = true
        target.iceServers = rtcConfiguration(next).iceServers
        try {
            prepareTrust(next.host)
        } catch (error: Exception) {
            // Cancellation is rethrown so it stops the coroutine instead of being reported as a
            // failure.
            if (error is CancellationException) throw error
            onFailure()
            schedule(true)
            return@withLock false
        }
        try {
            // Checked again after the suspending trust step, because close or a session change may
            // have happened meanwhile.
            if (closed || !isCurrent()) return@withLock false
            apply(target)
            needsApply = false
            schedule(false)
            return@withLock true
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            onFailure()
            schedule(true)
            return@withLock false
        }
    }

    // Applies the current servers again; if that fails, needsApply lets the next newer
    // configuration through without force.
    suspend fun reapply(): Unit = lock.withLock {
        if (closed || !isCurrent() || config?.usableAt(now()) != true) return
        try {
            apply(rtc)
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            needsApply = true
            onFailure()
            schedule(true)
            return
        }
        needsApply = false
    }

    // Sets closed first so queued tasks and late refresh callbacks return early; it does not take
    // the mutex.
    fun close() {
        closed = true
        pending?.let(handler::removeCallbacks)
        pending = null
        config = null
        scope.cancel()
        rtc.iceServers = emptyList()
    }

    companion object {
        /**
         * Pairs a STUN server on port 3478 of the host with the TURN urls and credentials, and
         * keeps gathering candidates continually.
         */
        internal fun rtcConfiguration(config: PlatformRtcConfig) = RTCConfiguration(
            listOf(
                PeerConnection.IceServer.builder("stun:${config.host}:3478").createIceServer(),
                PeerConnection.IceServer.builder(config.urls)
                    .setUsername(config.username)
                    .setPassword(config.credential)
                    .createIceServer(),
            )
        ).apply {
            iceTransportsType = PeerConnection.IceTransportsType.ALL
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            continualGatheringPolicy =
                PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        }
    }
}
