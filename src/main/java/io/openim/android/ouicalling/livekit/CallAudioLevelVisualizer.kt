package io.openim.android.ouicalling.livekit

import io.livekit.android.room.track.AudioTrack

/**
 * Drives the call screen's audio pulse from the bound local and remote microphone tracks. Each
 * sampled level goes through the peak reducer (local and remote into one value) and then the
 * attack or release curve, depending on whether the level rises or falls, before it is reported.
 */
class CallAudioLevelVisualizer(
    private val onLevelChanged: (Float) -> Unit,
    private val peakReducer: (Float, Float) -> Float,
    private val attackResponse: (Float, Float) -> Float,
    private val releaseResponse: (Float, Float) -> Float,
) {
    private var local: AudioTrack? = null
    private var remote: AudioTrack? = null
    private var level = 0f
    private var bound = false

    fun bind(local: AudioTrack?, remote: AudioTrack?) {
        if (bound && this.local === local && this.remote === remote) return
        this.local = local
        this.remote = remote
        bound = local != null || remote != null
        LiveKitVoiceControllerAudioVisualizerBind(listOfNotNull(local, remote).size)
        if (!bound) clear()
    }

    /** Feeds one sample pair (0..1 each) from the meters. */
    fun offer(localLevel: Float, remoteLevel: Float) {
        if (!bound) return
        val target = peakReducer(if (local != null) localLevel else 0f, if (remote != null) remoteLevel else 0f)
        val next = if (target >= level) attackResponse(level, target) else releaseResponse(level, target)
        level = next.coerceIn(0f, 1f)
        onLevelChanged(level)
    }

    fun clear() {
        local = null
        remote = null
        bound = false
        if (level != 0f) {
            level = 0f
            onLevelChanged(0f)
        }
    }
}
