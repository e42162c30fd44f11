// Stand-in for the WebRTC library bundled with the LiveKit Android SDK (package livekit.org.webrtc,
// io.github.webrtc-sdk:android-prefixed), which no registry here serves. No native media engine
// runs: a sink is where frames would go; none arrive.
package livekit.org.webrtc;

public interface VideoSink {
}
