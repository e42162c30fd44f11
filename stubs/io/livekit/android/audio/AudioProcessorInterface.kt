// Stand-in for the LiveKit Android SDK (io.livekit:livekit-android), which no registry here serves.
// No media engine runs: the local microphone's frames reach the capture processor (see room/Room.kt);
// no remote media is played, so the render processor gets none.
package io.livekit.android.audio

import java.nio.ByteBuffer

interface AudioProcessorInterface {
    val isEnabled: Boolean
    val name: String
    fun initializeAudioProcessing(sampleRateHz: Int, numChannels: Int)
    fun resetAudioProcessing(newRate: Int)
    fun processAudio(numBands: Int, numFrames: Int, buffer: ByteBuffer)
}

/** Processors for the microphone's audio after capture and the received audio before it plays. */
data class AudioProcessorOptions(
    val capturePostProcessor: AudioProcessorInterface? = null,
    val renderPreProcessor: AudioProcessorInterface? = null,
)
