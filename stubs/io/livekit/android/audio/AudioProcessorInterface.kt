// Stand-in for the LiveKit Android SDK (io.livekit:livekit-android), which no registry here serves.
// No media engine or signalling runs: a room "connects" to the URL and token it is given without
// opening a connection, tracks are inert (no capture, no frames, no sound), and events are emitted
// into the room's flow by the stand-in itself.
package io.livekit.android.audio

import java.nio.ByteBuffer

interface AudioProcessorInterface {
    val isEnabled: Boolean
    val name: String
    fun initializeAudioProcessing(sampleRateHz: Int, numChannels: Int)
    fun resetAudioProcessing(newRate: Int)
    fun processAudio(numBands: Int, numFrames: Int, buffer: ByteBuffer)
}
