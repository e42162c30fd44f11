// Stand-in for the LiveKit Android SDK (io.livekit:livekit-android), which no registry here serves.
// No media engine runs: tracks are inert (no capture, no frames, no sound); rooms meet in the
// stand-in server (see room/Room.kt and room/RoomLink.kt).
package io.livekit.android.audio

import java.nio.ByteBuffer

interface AudioProcessorInterface {
    val isEnabled: Boolean
    val name: String
    fun initializeAudioProcessing(sampleRateHz: Int, numChannels: Int)
    fun resetAudioProcessing(newRate: Int)
    fun processAudio(numBands: Int, numFrames: Int, buffer: ByteBuffer)
}
