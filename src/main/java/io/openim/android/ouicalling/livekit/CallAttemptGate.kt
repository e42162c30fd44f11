package io.openim.android.ouicalling.livekit

import java.util.concurrent.atomic.AtomicLong

/**
 * Ownership of the call's connection attempts. Exactly one attempt is current at a time; a
 * replaced or closed attempt is no longer current, so its late callbacks are ignored. Each attempt
 * may build one room (claimConnect) and report ready once (claimReady). A replacement of a joined
 * attempt, or an SDK reconnect, marks the attempt as recovering until it is ready again.
 */
class CallAttemptGate {
    class Attempt internal constructor(val id: Long) {
        internal var recovering = false
        internal var connectClaimed = false
        internal var readyClaimed = false
        internal var server: String? = null
        internal var token: String? = null
    }

    private val ids = AtomicLong(0)
    private var active: Attempt? = null

    @Synchronized
    fun begin(): Attempt = Attempt(ids.incrementAndGet()).also { active = it }

    /** A successor for the current attempt, or null when that attempt was already replaced or closed. */
    @Synchronized
    fun replace(previous: Attempt): Attempt? {
        if (active !== previous) return null
        return Attempt(ids.incrementAndGet()).also {
            it.recovering = previous.readyClaimed || previous.recovering
            it.server = previous.server
            it.token = previous.token
            active = it
        }
    }

    @Synchronized
    fun current(attempt: Attempt?): Boolean = attempt != null && active === attempt

    @Synchronized
    fun recovering(attempt: Attempt): Boolean = active === attempt && attempt.recovering

    @Synchronized
    fun sdkRecovery(attempt: Attempt, started: Boolean) {
        if (active === attempt) attempt.recovering = started
    }

    @Synchronized
    fun claimConnect(attempt: Attempt): Boolean {
        if (active !== attempt || attempt.connectClaimed) return false
        attempt.connectClaimed = true
        return true
    }

    @Synchronized
    fun claimReady(attempt: Attempt): Boolean {
        if (active !== attempt || attempt.readyClaimed) return false
        attempt.readyClaimed = true
        attempt.recovering = false
        return true
    }

    /** Records the server and token a recovery joins with; false once the attempt is stale. */
    @Synchronized
    fun swapGrant(attempt: Attempt, server: String, token: String): Boolean {
        if (active !== attempt) return false
        attempt.server = server
        attempt.token = token
        return true
    }

    @Synchronized
    fun touch(attempt: Attempt): Boolean = active === attempt

    @Synchronized
    fun close() {
        active = null
    }
}
