/*
 * Proves that TURN hosts present a TLS chain the Android system trust store accepts, and then
 * limits WebRTC's TURN TLS checks to those proven leaf certificates. prepare() runs a time-boxed
 * TLS handshake to port 443 on a two-thread daemon pool and caches the resulting Proof in a map
 * guarded by the class lock. verifier() reads those cached proofs when a PeerConnection
 * configuration names only secure "turns:" URLs on one or two hosts. create() then attaches a
 * verifier that accepts a leaf only if it byte-matches a proof and still passes validity and trust
 * checks, and otherwise builds the connection without one. prepare() must succeed for every host
 * within the proof lifetime before create() is called, or create() takes the plain path.
 */
package io.openim.android.ouicalling.livekit;

import android.net.http.X509TrustManagerExtensions;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import livekit.org.webrtc.PeerConnection;
import livekit.org.webrtc.PeerConnectionDependencies;
import livekit.org.webrtc.PeerConnectionFactory;
import livekit.org.webrtc.SSLCertificateVerifier;

/** Overlays the currently verified system TLS certificate chain onto TURN pins. */
public final class TurnSystemTrust {
    /**
     * Bounds the whole probe: the wait in prepare(), the TCP connect and the socket read timeout
     * all draw on one deadline derived from this value.
     */
    private static final long HANDSHAKE_TIMEOUT_MS = 3_000L;
    /**
     * Cached proofs older than this are evicted by cached(), and verifier() then refuses to build
     * a verifier for that host.
     */
    private static final long AUTHENTICATITON_TTL_MS = 5 * 60_000L;
    /**
     * The Proof constructor rejects longer chains and empty ones.
     */
    private static final int MAX_CHAIN_LENGTH = 8;
    /**
     * Lowercase only, first label exactly "turn", inner labels 1 to 63 characters that neither
     * start nor end with a hyphen, and a 2 to 63 letter final label; "turn.example.com" matches,
     * while "TURN.example.com" and "relay.example.com" do not.
     */
    private static final String HOST_PATTERN =
            "turn\\.(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z]{2,63}";
    /**
     * Host to latest proof; every read and write holds the TurnSystemTrust class lock, through
     * cached() or the synchronized block in prepare().
     */
    private static final Map<String, Proof> proofs = new HashMap<>();
    /**
     * No core threads, at most two, and a SynchronousQueue that holds no tasks, so a third
     * concurrent probe is rejected rather than queued; idle threads exit after 30 seconds, and
     * daemon threads never keep the process alive.
     */
    private static final ExecutorService workers =
            new ThreadPoolExecutor(0, 2, 30L, TimeUnit.SECONDS, new SynchronousQueue<>(),
                    work -> {
                        Thread thread = new Thread(work, "turn-system-trust");
                        thread.setDaemon(true);
                        return thread;
                    });

    private TurnSystemTrust() {
    }

    static boolean validHost(String value) {
        // 253 characters is the DNS limit on a full host name.
        return value != null && value.length() <= 253 && value.matches(HOST_PATTERN);
    }

    /**
     * Builds the auth-type string for checkServerTrusted: an EC key maps to "ECDHE_ECDSA", and any
     * other key passes its algorithm name through unchanged, such as "RSA".
     */
    private static String authType(X509Certificate leaf) {
        return ("EC".equals(leaf.getPublicKey().getAlgorithm()) ? "ECDHE_ECDSA" :
                leaf.getPublicKey().getAlgorithm());
    }

    /**
     * Removes every stale entry before the lookup, so a host whose proof has aged past the
     * lifetime reads as null here.
     */
    private static synchronized Proof cached(String host) {
        long now = System.currentTimeMillis();
        proofs.entrySet().removeIf(entry -> !entry.getValue().fresh(now));
        return proofs.get(host);
    }

    /** Validates the host's current TLS chain against system trust and caches the result. */
    public static boolean prepare(String raw) {
        String host = raw;
        if (!validHost(host))
            return false;
        // A fresh cached proof counts as success without a new handshake.
        if (cached(host) != null)
            return true;
        // The deadline is computed once, so connect, read timeout and the final check in
        // handshake() share one budget rather than three separate ones.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(HANDSHAKE_TIMEOUT_MS);
        final Future<Proof> future;
        try {
            // This throws only when both worker threads are busy, because the synchronous queue
            // cannot hold the task.
            future = workers.submit(() -> handshake(host, deadline));
        } catch (RejectedExecutionException ignored) {
            return false;
        }
        try {
            // A timeout, a failed handshake or an interrupt all raise here and lead to false; only
            // a completed proof reaches the map.
            Proof proof = future.get(HANDSHAKE_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            synchronized (TurnSystemTrust.class) {
                // Clearing before the put keeps the map at eight entries or fewer: with eight
                // present it drops to one, and below eight the put reaches at most eight.
                if (proofs.size() >= 8)
                    proofs.clear();
                proofs.put(host, proof);
            }
        } catch (Exception e) {
            if (e instanceof InterruptedException)
                Thread.currentThread().interrupt();
            return false;
        } finally {
            // This is a no-op once the task has finished; after a timeout it interrupts the
            // worker, and remaining() then turns that interrupt into a SocketTimeoutException.
            future.cancel(true);
        }
        return true;
    }

    /**
     * Returns the milliseconds left as an int, capped at the timeout so the cast cannot overflow;
     * for example, 1,200 ms left gives 1200, while a passed deadline or an interrupted thread
     * throws instead.
     */
    private static int remaining(long deadline) throws SocketTimeoutException {
        long remainingMillis =
                TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime());
        if (remainingMillis <= 0 || Thread.currentThread().isInterrupted())
            throw new SocketTimeoutException();
        return (int) Math.min(remainingMillis, HANDSHAKE_TIMEOUT_MS);
    }

    private static Proof handshake(String host, long deadline) throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's default trust store.
        tmf.init((KeyStore) null);
        X509TrustManager trusted = Arrays.stream(tmf.getTrustManagers())
                .filter(X509TrustManager.class::isInstance)
                .map(X509TrustManager.class::cast)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("System X509 trust unavailable"));
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{trusted}, null);
        InetAddress address = InetAddress.getByName(host);
        try (Socket tcp = new Socket()) {
            tcp.connect(new InetSocketAddress(address, 443), remaining(deadline));
            try (SSLSocket tls = (SSLSocket) context.getSocketFactory()
                    .createSocket(tcp, host, 443, true)) {
                tls.setSoTimeout(remaining(deadline));
                SSLParameters parameters = tls.getSSLParameters();
                // HTTPS endpoint identification fails the handshake when the certificate does not
                // name this host, so a proof implies a hostname match.
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                tls.setSSLParameters(parameters);
                tls.startHandshake();
                Certificate[] peer = tls.getSession().getPeerCertificates();
                // A non-X.509 peer certificate throws ClassCastException here, and the probe
                // fails.
                X509Certificate[] observed =
                        Arrays.stream(peer).map(X509Certificate.class::cast).toArray(X509Certificate[]::new);
                // Rejects a handshake that completed only after the deadline passed or after the
                // task was cancelled.
                remaining(deadline);
                X509TrustManagerExtensions extended = new X509TrustManagerExtensions(trusted);
                // The stored callback runs host-aware platform trust checks through
                // X509TrustManagerExtensions on the same system trust manager whenever the proof
                // is later used.
                return new Proof(host, observed, System.currentTimeMillis(),
                        (chain, keyExchange, observedHost) ->
                                extended.checkServerTrusted(chain, keyExchange, observedHost));
            }
        }
    }

    /**
     * Returns null, meaning no custom verifier, unless every ICE server uses the secure TLS
     * policy, every "turns:" URL has a valid host with explicit port 443 and exactly the query
     * "transport=tcp", there are one or two distinct hosts, and each has a fresh proof; "turn:"
     * and "stun:" URLs are skipped.
     */
    static SSLCertificateVerifier verifier(PeerConnection.RTCConfiguration config) {
        Set<String> hosts = new HashSet<>();
        try {
            for (PeerConnection.IceServer server : config.iceServers) {
                if (server.tlsCertPolicy != PeerConnection.TlsCertPolicy.TLS_CERT_POLICY_SECURE)
                    return null;
                for (String value : server.urls) {
                    if (!value.startsWith("turns:"))
                        continue;
                    // Swapping the scheme lets URI split the parts:
                    // "turns:turn.example.com:443?transport=tcp" gives host "turn.example.com",
                    // port 443, empty path and query "transport=tcp", while an omitted port yields
                    // -1 and is rejected.
                    URI parsed = new URI("https://" + value.substring(6));
                    String host = parsed.getHost();
                    if (!validHost(host) || parsed.getPort() != 443
                            || parsed.getRawUserInfo() != null || !parsed.getRawPath().isEmpty()
                            || parsed.getRawFragment() != null
                            || !"transport=tcp".equals(parsed.getRawQuery()))
                        return null;
                    hosts.add(host);
                }
            }
            // No "turns:" host means there is nothing to pin.
            if (hosts.isEmpty() || hosts.size() > 2)
                return null;
            List<Proof> selected = new ArrayList<>();
            for (String host : hosts) {
                // The verifier holds these Proof objects directly, so later eviction from the map
                // does not remove them from it.
                Proof proof = cached(host);
                if (proof == null)
                    return null;
                selected.add(proof);
            }
            return encoded ->
                    selected.stream().anyMatch(proof -> proof.accepts(encoded, System.currentTimeMillis()));
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Keeps legacy dependency-less WebRTC on system chains until every route is pinned. */
    public static PeerConnection create(PeerConnectionFactory factory,
                                        PeerConnection.RTCConfiguration config,
                                        PeerConnection.Observer observer) {
        // With a null verifier the factory overload without dependencies is used.
        SSLCertificateVerifier verifier = verifier(config);
        if (verifier == null)
            return factory.createPeerConnection(config, observer);
        return factory.createPeerConnection(config,
                PeerConnectionDependencies.builder(observer)
                        .setSSLCertificateVerifier(verifier)
                        .createPeerConnectionDependencies());
    }

    /**
     * Snapshot of the chain seen during one handshake: the host, a copy of the chain, the
     * observation time, the trust callback and the leaf's DER bytes.
     */
    static final class Proof {
        final String host;
        final X509Certificate[] chain;
        final long observed;
        final ChainTrust trust;
        final byte[] leaf;

        Proof(String host, X509Certificate[] chain, long observed, ChainTrust trust)
                throws Exception {
            if (!validHost(host) || chain.length == 0 || chain.length > MAX_CHAIN_LENGTH)
                throw new IllegalArgumentException();
            this.host = host;
            this.chain = chain.clone();
            this.observed = observed;
            this.trust = trust;
            // The leaf's DER bytes are kept for the exact byte comparison in accepts().
            this.leaf = chain[0].getEncoded().clone();
        }

        /**
         * Accepts only the exact leaf that was observed, at a time no earlier than the
         * observation, with every chain certificate still valid at that time and the chain passing
         * the trust callback again; any exception means false.
         */
        boolean accepts(byte[] candidate, long now) {
            if (now < observed || !Arrays.equals(leaf, candidate))
                return false;
            try {
                for (X509Certificate certificate : chain)
                    certificate.checkValidity(new Date(now));
                // A clone is passed so the callback cannot alter the stored chain.
                trust.check(chain.clone(), authType(chain[0]), host);
                return true;
            } catch (Exception ignored) {
                return false;
            }
        }

        /**
         * The window is half-open: a proof observed at 1,000 ms stays fresh through 300,999 ms,
         * and a clock set earlier than the observation also makes it stale.
         */
        boolean fresh(long now) {
            return now >= observed && now - observed < AUTHENTICATITON_TTL_MS;
        }
    }

    /**
     * Separates Proof from the trust manager, so accepts() only needs a callback that throws on
     * rejection.
     */
    interface ChainTrust {
        void check(X509Certificate[] chain, String keyExchange, String host) throws Exception;
    }
}
