package io.openim.android.ouicalling.livekit

import com.twilio.audioswitch.AudioDevice
import io.livekit.android.room.Room
import java.util.concurrent.atomic.AtomicInteger

class LiveKitVoiceController {

    private var room: Room? = null

    private val generation = AtomicInteger()

    private var retired = false

    enum class AudioRoute { SPEAKER, BLUETOOTH, WIRED_HEADSET, EARPIECE, UNKNOWN }

    /**
     * With no room, no audio switch handler, or an unlisted device type, the route reports
     * UNKNOWN.
     */
    fun getCurrentAudioRoute(): AudioRoute =
        when (room?.audioSwitchHandler?.selectedAudioDevice) {
            is AudioDevice.Speakerphone -> AudioRoute.SPEAKER
            is AudioDevice.BluetoothHeadset -> AudioRoute.BLUETOOTH
            is AudioDevice.WiredHeadset -> AudioRoute.WIRED_HEADSET
            is AudioDevice.Earpiece -> AudioRoute.EARPIECE
            else -> AudioRoute.UNKNOWN
        }

    fun release() {
        // The flag and generation change before teardown runs, so both are already set while
        // releaseInternal executes.
        retired = true
        // Bump the generation so callbacks from the old session are ignored.
        generation.incrementAndGet()
        releaseInternal()
    }
}
