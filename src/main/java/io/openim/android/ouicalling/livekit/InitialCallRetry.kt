/*
 * Grants at most one retry of an initial call setup within 20 seconds of construction. claimRetry
 * spends that retry. evaluate trusts a server status map only if it matches the room, query and
 * generation, and it can shorten the deadline. After close, remainingMs is 0 and both methods
 * refuse.
 */
package io.openim.android.ouicalling.livekit

internal class InitialCallRetry(
    private val now: () -> Long,
    private val caller: Boolean = true,
) {
    enum class Decision { RETRY, DENIED, ENDED }

    private var closed = false
    private var retries = 0
    private var serverGeneration: String? = null
    private val startedAt = now()
    private var deadline = startedAt + 20_000L
    val remainingMs get() = if (closed) 0L else (deadline - now()).coerceAtLeast(0L)
    val elapsedMs get() = (now() - startedAt).coerceAtLeast(0L)

    fun claimRetry(): Boolean {
        if (remainingMs <= 0L || retries >= 1) return false
        retries++
        return true
    }

    fun evaluate(data: Map<*, *>, room: String, query: String, startedAt: Long): Decision {
        if (remainingMs <= 0L || data["version"].number() != 1L || data["roomID"] != room ||
            data["queryID"] != query) return Decision.DENIED
        val checked = data["checkedAt"].number() ?: return Decision.DENIED
        val valid = data["validUntil"].number() ?: return Decision.DENIED
        val elapsed = now() - startedAt; val ttl = valid - checked
        // The status must be younger than its own validity window of 1 to 2000 ms. For example,
        // checkedAt 1000 and validUntil 2500 give a ttl of 1500, so 1600 ms elapsed is denied.
        if (checked <= 0L || ttl !in 1L..2000L || elapsed < 0L || elapsed >= ttl) return Decision.DENIED
        val state = data["state"] as? String ?: return Decision.DENIED
        val generation = data["generation"] as? String ?: ""
        if (generation.isEmpty()) return Decision.DENIED
        // A changed generation closes the tracker for good.
        if (serverGeneration != null && serverGeneration != generation) return close().let { Decision.DENIED }
        serverGeneration = generation
        if (state == "ended" && data["terminal"] == true) return close().let { Decision.ENDED }
        // Only the caller may retry while the call is still ringing.
        if (data["terminal"] != false || data["initialRetryAllowed"] != true || state !in setOf("ringing", "accepted") ||
            state == "ringing" && !caller) return Decision.DENIED
        val setupDeadline = data["setupDeadline"].number() ?: return Decision.DENIED
        // For example, setupDeadline 9000, checkedAt 1000 and 500 ms elapsed leave 7500 ms; minOf
        // means the deadline can only move earlier.
        val remaining = setupDeadline - checked - elapsed
        if (remaining <= 0L) return Decision.DENIED
        deadline = minOf(deadline, now() + remaining)
        return Decision.RETRY
    }

    /**
     * Accepts finite whole numbers only, so 1.5 or NaN reads as null.
     */
    private fun Any?.number() = (this as? Number)?.let {
        val value = it.toDouble()
        value.takeIf { finite -> finite.isFinite() && finite == finite.toLong().toDouble() }?.toLong()
    }

    fun close() {
        closed = true
    }
}
