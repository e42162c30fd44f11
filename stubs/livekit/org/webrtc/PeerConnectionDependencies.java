// Stand-in for the WebRTC library bundled with the LiveKit Android SDK (package livekit.org.webrtc,
// io.github.webrtc-sdk:android-prefixed), which no registry here serves. No native media engine
// runs: the types carry configuration only, and nothing sends or receives media.
package livekit.org.webrtc;

public final class PeerConnectionDependencies {
    private final PeerConnection.Observer observer;
    private final SSLCertificateVerifier sslCertificateVerifier;

    private PeerConnectionDependencies(PeerConnection.Observer observer, SSLCertificateVerifier verifier) {
        this.observer = observer;
        this.sslCertificateVerifier = verifier;
    }

    public static Builder builder(PeerConnection.Observer observer) {
        return new Builder(observer);
    }

    PeerConnection.Observer getObserver() {
        return observer;
    }

    SSLCertificateVerifier getSSLCertificateVerifier() {
        return sslCertificateVerifier;
    }

    public static final class Builder {
        private final PeerConnection.Observer observer;
        private SSLCertificateVerifier verifier;

        private Builder(PeerConnection.Observer observer) {
            this.observer = observer;
        }

        public Builder setSSLCertificateVerifier(SSLCertificateVerifier verifier) {
            this.verifier = verifier;
            return this;
        }

        public PeerConnectionDependencies createPeerConnectionDependencies() {
            return new PeerConnectionDependencies(observer, verifier);
        }
    }
}
