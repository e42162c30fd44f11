// Stand-in for the WebRTC library bundled with the LiveKit Android SDK (package livekit.org.webrtc,
// io.github.webrtc-sdk:android-prefixed), which no registry here serves. No native media engine
// runs: the types carry configuration only, and nothing sends or receives media.
package livekit.org.webrtc;

import java.util.Map;

public class RTCStatsReport {
    private final long timestampUs;
    private final Map<String, RTCStats> stats;

    public RTCStatsReport(long timestampUs, Map<String, RTCStats> stats) {
        this.timestampUs = timestampUs;
        this.stats = stats;
    }

    public double getTimestampUs() {
        return timestampUs;
    }

    public Map<String, RTCStats> getStatsMap() {
        return stats;
    }
}
