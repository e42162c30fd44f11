// Stand-in for the LiveKit Android SDK (io.livekit:livekit-android), which no registry here serves.
// No media engine runs: tracks are inert (no capture, no frames, no sound); rooms meet in the
// stand-in server (see room/Room.kt and room/RoomLink.kt).
package io.livekit.android.audio

import com.twilio.audioswitch.AudioDevice

/** Audio routing of a room: a fixed device list (earpiece and speaker), selection remembered. */
class AudioSwitchHandler {
    private val listeners = mutableListOf<(List<AudioDevice>, AudioDevice?) -> Unit>()
    val availableAudioDevices: List<AudioDevice> = listOf(AudioDevice.Earpiece(), AudioDevice.Speakerphone())
    var selectedAudioDevice: AudioDevice? = availableAudioDevices.first()
        private set

    fun selectDevice(audioDevice: AudioDevice?) {
        selectedAudioDevice = audioDevice
        listeners.toList().forEach { it(availableAudioDevices, selectedAudioDevice) }
    }

    fun registerAudioDeviceChangeListener(listener: (List<AudioDevice>, AudioDevice?) -> Unit) {
        listeners += listener
    }

    fun unregisterAudioDeviceChangeListener(listener: (List<AudioDevice>, AudioDevice?) -> Unit) {
        listeners -= listener
    }
}
