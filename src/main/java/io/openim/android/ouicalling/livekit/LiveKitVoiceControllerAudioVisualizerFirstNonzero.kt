/*
 * Logs the first nonzero audio visualizer frame, labelled local or peer by the flag, under the
 * LiveKitVoiceController tag.
 */
package io.openim.android.ouicalling.livekit

import android.util.Log

internal object LiveKitVoiceControllerAudioVisualizerFirstNonzero : (Boolean) -> Unit {
    override fun invoke(local: Boolean) {
        Log.i("LiveKitVoiceController", "audio_visualizer_first_nonzero source=${if (local) "local" else "peer"}")
    }
}
