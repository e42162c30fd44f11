/*
 * Re-applies the voice audio options to the published microphone track, skipping stale
 * generations, changed rooms, a closing controller or a missing local audio track.
 */
package io.openim.android.ouicalling.livekit

import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.Track
import io.openim.android.ouicore.utils.L

internal suspend fun refreshVoiceProcessingTrack(
    requestGeneration: Int,
    controller: LiveKitVoiceController,
    activeRoom: Room
) {
    if (requestGeneration != controller.generation.get() || activeRoom != controller.room || controller.closing) return
    // Also returns when the publication exists but its track is not a LocalAudioTrack.
    val audioTrack = activeRoom.localParticipant.getTrackPublication(Track.Source.MICROPHONE)
        ?.track as? LocalAudioTrack ?: return
    try {
        // getOrThrow turns a failed apply into an exception, so the catch logs it.
        audioTrack.applyOptions(LiveKitVoiceController.VOICE_AUDIO_OPTIONS).getOrThrow()
        L.i(
            "LiveKitVoiceController",
            "voice processing refreshed speaker=${controller.speakerEnabled} room=${controller.currentRoom}"
        )
    } catch (error: Throwable) {
        L.w("LiveKitVoiceController", "refresh voice processing failed: ${error.message}")
    }
}
