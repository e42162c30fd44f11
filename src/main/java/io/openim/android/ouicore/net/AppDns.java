package io.openim.android.ouicore.net;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Dns;

/**
 * The resolver of every client of the app. BuildConfig names an HTTPDNS account, but no HTTPDNS
 * client library can be had in this build, so lookups always go through the system resolver
 * (Dns.SYSTEM), whatever HTTPDNS_ENABLED says. On top of it this keeps the last good answer per
 * host for ten minutes and returns it when the system resolver fails, until the network changes
 * or a connection to that host reports the addresses as failed.
 */
public final class AppDns implements Dns {
    public static final AppDns INSTANCE = new AppDns();

    private static final long KEEP_MS = 10 * 60_000L;
    private static final Map<String, Answer> ANSWERS = new ConcurrentHashMap<>();
    /** Set by initialize(); see the class comment for why it is always the system resolver. */
    private static volatile Dns resolver;

    private static final class Answer {
        final List<InetAddress> addresses;
        final long at;

        Answer(List<InetAddress> addresses, long at) {
            this.addresses = addresses;
            this.at = at;
        }
    }

    private AppDns() {
    }

    /**
     * Idempotent. Chooses the resolver once. HTTPDNS would need BuildConfig.HTTPDNS_ENABLED, an
     * account that is not the "YOUR_" placeholder and the HTTPDNS client library; the library is
     * not available in this build, so the system resolver is chosen in every case.
     */
    public static void initialize() {
        if (resolver != null) return;
        synchronized (AppDns.class) {
            if (resolver != null) return;
            // BuildConfig.HTTPDNS_ENABLED and HTTPDNS_ACCOUNT / _ACCESS_KEY / _SECRET would select
            // HTTPDNS, but with no HTTPDNS client to hand them to the system resolver is used.
            resolver = Dns.SYSTEM;
        }
    }

    /** Answers from the old network say nothing about the new one. */
    public static void networkChanged() {
        ANSWERS.clear();
    }

    /**
     * The addresses of this endpoint failed to connect or resolve; the next lookup asks the
     * resolver again and no kept answer stands in for it. A port in the endpoint is ignored.
     */
    public static void failed(String endpoint) {
        String host = host(endpoint);
        if (host != null) ANSWERS.remove(host);
    }

    /**
     * True when the error, or one of its causes, says the host's addresses are at fault: no
     * address (UnknownHostException) or an address that refused or could not be routed to.
     * Timeouts and TLS failures are not address failures.
     */
    public static boolean addressFailure(Throwable error) {
        for (int depth = 0; error != null && depth < 8; depth++, error = error.getCause()) {
            if (error instanceof UnknownHostException
                    || error instanceof ConnectException
                    || error instanceof NoRouteToHostException) return true;
        }
        return false;
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        initialize();
        String host = host(hostname);
        if (host == null) throw new UnknownHostException("Empty host name");
        try {
            List<InetAddress> addresses = resolver.lookup(hostname);
            if (!addresses.isEmpty()) {
                ANSWERS.put(host, new Answer(
                        Collections.unmodifiableList(new ArrayList<>(addresses)), now()));
            }
            return addresses;
        } catch (UnknownHostException error) {
            Answer kept = ANSWERS.get(host);
            if (kept != null && now() - kept.at < KEEP_MS) return kept.addresses;
            ANSWERS.remove(host);
            throw error;
        }
    }

    /** Lower-case host without port or IPv6 brackets; null for an empty value. */
    private static String host(String endpoint) {
        if (endpoint == null) return null;
        String value = endpoint.trim().toLowerCase(Locale.ROOT);
        if (value.startsWith("[")) {
            int close = value.indexOf(']');
            value = close > 0 ? value.substring(1, close) : value.substring(1);
        } else if (value.indexOf(':') == value.lastIndexOf(':') && value.indexOf(':') > 0) {
            value = value.substring(0, value.indexOf(':'));
        }
        return value.isEmpty() ? null : value;
    }

    private static long now() {
        return System.nanoTime() / 1_000_000L;
    }
}
