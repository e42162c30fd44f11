// Stand-in for com.twilio.audioswitch.AudioDevice (audioswitch, a LiveKit Android dependency that no
// registry here serves): the kinds of audio output a call can be routed to. No device is driven.
package com.twilio.audioswitch

sealed class AudioDevice {
    abstract val name: String

    data class BluetoothHeadset(override val name: String = "Bluetooth") : AudioDevice()
    data class WiredHeadset(override val name: String = "Wired Headset") : AudioDevice()
    data class Earpiece(override val name: String = "Earpiece") : AudioDevice()
    data class Speakerphone(override val name: String = "Speakerphone") : AudioDevice()
}
