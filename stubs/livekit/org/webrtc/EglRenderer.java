// Stand-in for the WebRTC library bundled with the LiveKit Android SDK (package livekit.org.webrtc,
// io.github.webrtc-sdk:android-prefixed), which no registry here serves. No native media engine
// runs: a frame listener is told of a drawn frame; none are drawn.
package livekit.org.webrtc;

import android.graphics.Bitmap;

public class EglRenderer {
    public interface FrameListener {
        void onFrame(Bitmap frame);
    }
}
