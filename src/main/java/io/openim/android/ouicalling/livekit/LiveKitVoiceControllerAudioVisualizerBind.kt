/*
 * Logs the active sink count when the audio visualizer binds, under the LiveKitVoiceController
 * tag.
 */
package io.openim.android.ouicalling.livekit

import android.util.Log

internal object LiveKitVoiceControllerAudioVisualizerBind : (Int) -> Unit {
    override fun invoke(activeSinks: Int) {
        Log.i("LiveKitVoiceController", "audio_visualizer_bind activeSinks=$activeSinks")
    }
}
