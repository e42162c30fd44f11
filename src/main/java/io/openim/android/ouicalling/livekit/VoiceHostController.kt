package io.openim.android.ouicalling.livekit

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Build
import io.livekit.android.room.Room
import io.openim.android.ouicore.base.BaseApp

/** Audio codecs a call may run with; the value is the codec's sample rate family. */
@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.LOCAL_VARIABLE, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY, AnnotationTarget.FUNCTION)
annotation class CallCodec {
    companion object {
        const val OPUS = 1
        const val PCMU = 2
    }
}

/** Opus runs at 48 kHz; G.711 at 8 kHz. */
fun audioSampleRateForCodec(@CallCodec codec: Int): Int = when (codec) {
    CallCodec.OPUS -> 48_000
    CallCodec.PCMU -> 8_000
    else -> 0
}

/** Output settings handed to the audio host for one call generation. */
data class Options(
    val forceLoudSpeaker: Boolean,
    val excludeSystemAudio: Boolean,
    val preferMediaOutput: Boolean,
    val filterLocalOutputEcho: Boolean,
    val adjustSubsystemVolume: Boolean,
)

/**
 * The call's audio host: keeps the output settings of the current call and applies the speaker
 * choice to the platform's communication route.
 */
object VoiceHostController {
    /** Route the platform reports for the call's output, and how it was judged. */
    class Stabilization(val selectedRoute: Int, val assessment: String)

    class MediaPanel internal constructor() {
        private var appliedGeneration = -1
        private var appliedSpeaker: Boolean? = null

        /** Reads the current communication device; a missing one counts as the earpiece route. */
        fun applyOutputAudioStabilization(room: Room): Stabilization {
            val manager = audioManager() ?: return Stabilization(0, "unavailable")
            val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) manager.communicationDevice else null
            return Stabilization(device?.type ?: AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, if (device == null) "default" else "device")
        }

        /** Applies the speaker setting once per call generation change or value change. */
        fun forceSpeaker(generation: Int, options: Options) {
            val manager = audioManager() ?: return
            if (appliedGeneration == generation && appliedSpeaker == options.forceLoudSpeaker) return
            appliedGeneration = generation
            appliedSpeaker = options.forceLoudSpeaker
            @Suppress("DEPRECATION")
            manager.isSpeakerphoneOn = options.forceLoudSpeaker
        }
    }

    private val panel = MediaPanel()

    @Volatile
    var forceLoudSpeaker = false
        private set

    @Volatile
    var excludeSystemAudio = false
        private set

    @Volatile
    var preferMediaAudio = false
        private set

    @Volatile
    var filterLocalPlaybackEcho = false
        private set

    fun mediaPanel(): MediaPanel = panel

    fun setOutputForceLoudSpeaker(value: Boolean) {
        forceLoudSpeaker = value
    }

    fun setOutputExcludeSystemAudio(value: Boolean) {
        excludeSystemAudio = value
    }

    fun setOutputPreferMediaAudio(value: Boolean) {
        preferMediaAudio = value
    }

    fun setOutputFilterLocalPlaybackEcho(value: Boolean) {
        filterLocalPlaybackEcho = value
    }

    private fun audioManager(): AudioManager? =
        BaseApp.inst()?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
}

/**
 * Per-device audio profile of a call: Opus with the platform's voice processing, the loudspeaker
 * only when the output already is the built-in speaker, media output and local echo filtering off
 * on a headset or Bluetooth route.
 */
object DeviceProfileCatalog {
    class Profile(
        @CallCodec val codec: Int,
        val forceLoudSpeaker: Boolean,
        val preferMediaOutput: Boolean,
        val filterLocalOutputEcho: Boolean,
        val voiceProcessing: Boolean,
    )

    fun forRoom(
        room: Room,
        roomName: String,
        outputDeviceType: Int,
        outputStabilization: VoiceHostController.Stabilization,
        diagnosticContext: Context,
    ): Profile {
        val speaker = outputDeviceType == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
        val headset = outputDeviceType == AudioDeviceInfo.TYPE_WIRED_HEADSET ||
            outputDeviceType == AudioDeviceInfo.TYPE_WIRED_HEADPHONES ||
            outputDeviceType == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
            outputDeviceType == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
        return Profile(
            codec = CallCodec.OPUS,
            forceLoudSpeaker = speaker,
            preferMediaOutput = false,
            filterLocalOutputEcho = speaker && !headset,
            voiceProcessing = true,
        )
    }
}
