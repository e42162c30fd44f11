/*
 * Logs the first audio visualizer frame, labelled local or peer, under the LiveKitVoiceController
 * tag.
 */
package io.openim.android.ouicalling.livekit

import android.util.Log

internal object LiveKitVoiceControllerAudioVisualizerFirstFrame : (Boolean) -> Unit {
    override fun invoke(local: Boolean) {
        Log.i("LiveKitVoiceController", "audio_visualizer_first_frame source=${if (local) "local" else "peer"}")
    }
}
